/*
 * Loads one MIDI track from the bundled resource "/music.mid" when constructed, and lets callers
 * start, loop, query and stop it by its index in a one-slot player array. Loading prefetches the
 * player and halves its volume, so a later start only has to set the loop count and begin
 * playback.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
    private Player[] players;

    public MusicPlayer() {
        players = new Player[1];
        loadPlayer(0, "/music.mid", "audio/midi");
    }

    public boolean isStarted(int index) {
        return players[index].getState() == Player.STARTED;
    }

    /**
     * Index 0 is the only valid slot, and an out-of-range index returns without loading anything.
     * On a media or I/O failure the slot stays null.
     */
    private void loadPlayer(int index, String resourcePath, String mimeType) {
        if ((index < 0) | (index >= players.length)) return;
        if (players == null) return;

        InputStream is = getClass().getResourceAsStream(resourcePath);
        try {
            players[index] = Manager.createPlayer(is, mimeType);
            players[index].prefetch();
            VolumeControl vc = (VolumeControl) players[index].getControl(
                    "javax.microedition.media.control.VolumeControl");
            // Halves the current volume using integer division, so level 75 becomes 37.
            vc.setLevel(vc.getLevel() / 2);
        } catch (MediaException ex) {
            ex.printStackTrace();
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    public void playLooped(int index, int count) {
        try {
            // MMAPI rejects a loop count of zero with IllegalArgumentException, which is caught
            // below, and a count of -1 loops until stopped. Setting the count while the player is
            // started raises IllegalStateException, which is not caught here, so callers check
            // isStarted first.
            players[index].setLoopCount(count);
            players[index].prefetch();
            players[index].start();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return;
        } catch (MediaException ex) {
            ex.printStackTrace();
            return;
        }
    }

    public void stop(int index) {
        try {
            // The null check makes stop safe to call when loading failed.
            if (players[index] != null) {
                players[index].stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
