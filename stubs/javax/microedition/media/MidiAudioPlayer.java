// Stand-in for MicroEmulator 2.0.4's own MIDI player (javax.microedition.media.MidiAudioPlayer,
// which Manager.createPlayer builds for "audio/midi"). That one answers getControl only for the
// short name "VolumeControl", while MMAPI also names controls by their full class name, as the
// game does. It must come before the MicroEmulator jar on the class path. The sequencer runs even
// where the machine has no sound device, so the player's states change as on a phone.
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

class MidiAudioPlayer implements Player {
    private int state = UNREALIZED;
    private Sequencer sequencer;
    private Vector listeners = new Vector();
    private int level = 100;
    private boolean muted;

    public boolean open(InputStream is, String type) {
        try {
            sequencer = MidiSystem.getSequencer(false);
            sequencer.open();
            sequencer.setSequence(MidiSystem.getSequence(is));
            try {
                sequencer.getTransmitter().setReceiver(MidiSystem.getReceiver());
            } catch (Exception noSoundDevice) {
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void realize() {
        if (state == UNREALIZED) state = REALIZED;
    }

    public void prefetch() {
        if (state < PREFETCHED) state = PREFETCHED;
    }

    public void start() throws MediaException {
        if (sequencer == null) throw new MediaException("no sequence");
        sequencer.setTickPosition(0);
        // Always restarts from the first tick, unlike MMAPI players, whose start resumes from the
        // current media time.
        sequencer.start();
        state = STARTED;
    }

    public void stop() {
        if (state != STARTED) return;
        sequencer.stop();
        state = PREFETCHED;
    }

    public void deallocate() {
        stop();
        if (state > REALIZED) state = REALIZED;
    }

    public void close() {
        stop();
        if (sequencer != null) sequencer.close();
        state = CLOSED;
    }

    // -1 loops for ever
    public void setLoopCount(int count) {
        if (sequencer != null) sequencer.setLoopCount(count == -1 ? Sequencer.LOOP_CONTINUOUSLY : count - 1);
    }

    public int getState() {
        // a sequence that has played to its end is no longer started
        if (state == STARTED && !sequencer.isRunning()) state = PREFETCHED;
        return state;
    }

    public long setMediaTime(long now) {
        sequencer.setMicrosecondPosition(now);
        return now;
    }

    public long getMediaTime() {
        return sequencer == null ? TIME_UNKNOWN : sequencer.getMicrosecondPosition();
    }

    public long getDuration() {
        return sequencer == null ? TIME_UNKNOWN : sequencer.getMicrosecondLength();
    }

    public String getContentType() {
        return "audio/midi";
    }

    /**
     * Listeners are kept but never called, unlike MMAPI players, which report events such as
     * start, stop and end of media to them.
     */
    public void addPlayerListener(PlayerListener l) {
        listeners.addElement(l);
    }

    public void removePlayerListener(PlayerListener l) {
        listeners.removeElement(l);
    }

    public Control getControl(String name) {
        if (!name.equals("VolumeControl") && !name.equals("javax.microedition.media.control.VolumeControl")) {
            return null;
        }
        return new VolumeControl() {
            public void setMute(boolean m) {
                muted = m;
            }

            public boolean isMuted() {
                return muted;
            }

            public int setLevel(int l) {
                level = Math.max(0, Math.min(100, l));
                return level;
            }

            public int getLevel() {
                return level;
            }
        };
    }

    public Control[] getControls() {
        return new Control[] {getControl("VolumeControl")};
    }
}
