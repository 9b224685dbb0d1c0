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
        Emulator.start();
    }

    @Test
    public void settingsSavedAreLoadedBackInRecordOrder() {
        Main.playerName = "Karel";
        Main.savedN = 4;
        Main.savedF = 15;
        Main.savedO = -1;
        Main.optionB = true;
        Main.optionD = false;
        Main.savedL = true;
        SaveStore.saveSettings();

        Main.playerName = "";
        Main.savedN = 0;
        Main.savedF = 0;
        Main.savedO = 0;
        Main.optionB = false;
        Main.optionD = true;
        SaveStore.loadSettings();

        assertEquals("Karel", Main.playerName);
        assertEquals(4, Main.savedN);
        assertEquals(3, Main.savedR);
        assertEquals(15, Main.savedF);
        assertEquals(-1, Main.savedO);
        assertTrue(Main.optionB);
        assertFalse(Main.optionD);
        assertFalse(Main.savedL);
    }
}
