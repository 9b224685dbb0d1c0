/*
 * Keeps a fixed table of tone sequences and plays one at a time: play stops every sound before
 * starting the requested one, and does nothing in debug mode.
 */
package unnamed;

import Sablona.Main;

import com.nokia.mid.sound.Sound;

public class SoundPlayer {
	private static Sound[] sounds = {
			new Sound(new byte[] { 0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x00, (byte) 0xb4, (byte) 0xe3, (byte) 0xd4, 0x6a, (byte) 0x87, 0x28, 0x00 }, Sound.FORMAT_TONE),
			new Sound(new byte[] { 0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x00, (byte) 0x91, (byte) 0xe7, 0x28, 0x5a, (byte) 0x84, (byte) 0xe8, 0x00 }, Sound.FORMAT_TONE),
			new Sound(new byte[] { 0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x00, (byte) 0xb1, (byte) 0xe8, 0x27, 0x43, 0x14, 0x27, 0x40, 0x00 }, Sound.FORMAT_TONE),
			new Sound(new byte[] { 0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x01, 0x31, (byte) 0xf7, 0x10, 0x56, (byte) 0x84, (byte) 0xe8, (byte) 0x92, 0x74, 0x2d, 0x42, 0x74, 0x00 }, Sound.FORMAT_TONE),
			new Sound(new byte[] { 0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x01, 0x11, (byte) 0xe4, 0x60, 0x56, 0x06, 0x20, 0x72, 0x0a, 0x27, 0x02, (byte) 0xd0, 0x00 }, Sound.FORMAT_TONE),
			new Sound(new byte[] { 0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x01, 0x31, (byte) 0xea, 0x2d, 0x02, 0x70, 0x49, (byte) 0xc8, 0x18, (byte) 0x81, 0x58, 0x11, (byte) 0x80, 0x00 }, Sound.FORMAT_TONE) };

	public int play(int type, int loops) {
		if (Main.debugMode)
			return 0;
		
		for (int i = 0; i < sounds.length; i++) {
			sounds[i].stop();
		}
		
		try {
			// Loop counts of zero or below are passed on as 0.
			if(loops < 1)
			{
				loops = 0;
			}
			// An index outside the table throws and is caught, leaving every sound stopped and
			// none playing.
			sounds[type].play(loops);
		} catch (Exception ex) {
		}

		return 0;

	}

	public void stop(int whichSound) {
		try {

			// Only the upper bound is checked; a negative index throws and is caught.
			if (whichSound < sounds.length) {
				if (sounds[whichSound] != null) {
					sounds[whichSound].stop();
				}
			}
		} catch (Exception ex) {
		}
	}
}
