// Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, which no package registry
// serves. Only the members the game calls: the phone's tone chip, without real audio; it keeps
// whether it is playing.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    /**
     * This plays nothing and ignores loops, unlike the Nokia class, which plays the tone.
     */
    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
