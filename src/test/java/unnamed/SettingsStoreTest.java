/*
 * Saves settings from Main's statics, overwrites them, loads them back and checks what returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Sablona.Main;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsStoreTest {

    @BeforeClass
    public static void emulator() {
        // Only the emulator is started, not the MIDlet.
        Emulator.start();
    }

    @Test
    public void settingsSavedAreLoadedBackInRecordOrder() {
        Main.playerName = "Karel";
        Main.savedPlayers = 4;
        Main.savedLimit = 15;
        Main.savedWeapon = -1;
        Main.optionMusic = true;
        Main.optionNoDrowning = false;
        Main.savedCustomLevel = true;
        SaveStore.saveSettings();

        // Each of these differs from its saved value, so the asserts show that the load restored
        // it.
        Main.playerName = "";
        Main.savedPlayers = 0;
        Main.savedLimit = 0;
        Main.savedWeapon = 0;
        Main.optionMusic = false;
        Main.optionNoDrowning = true;
        SaveStore.loadSettings();

        assertEquals("Karel", Main.playerName);
        assertEquals(4, Main.savedPlayers);
        // savedBots is never set here; four saved players are expected to load as three bots, one
        // fewer.
        assertEquals(3, Main.savedBots);
        assertEquals(15, Main.savedLimit);
        assertEquals(-1, Main.savedWeapon);
        assertTrue(Main.optionMusic);
        assertFalse(Main.optionNoDrowning);
        // savedCustomLevel is saved as true yet expected to load as false.
        assertFalse(Main.savedCustomLevel);
    }
}
