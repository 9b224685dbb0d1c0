/*
 * Drives the MIDlet's menus through the emulator: select makes a list current, waits for it, picks
 * an entry and fires the list's SELECT_COMMAND, returning the screen that follows, and field reads
 * private Command fields so tests can fire them directly. Main is started once for the class, so
 * its static state carries over from test to test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Sablona.Main;
import java.lang.reflect.Field;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainTest {
    static Main main;

    @BeforeClass
    public static void startToTheMenu() throws Exception {
        main = Emulator.startMidlet();
        assertTrue(Main.display.getCurrent() == Main.mainMenu);
    }

    static Displayable current(Displayable old) throws Exception {
        return Emulator.current(old);
    }

    // Picks an entry of a list on screen and returns the screen it leads to.
    static Displayable select(Displayable list, int index) throws Exception {
        // Polls every 20 ms until the list is really on screen, so the selection and the command
        // reach it and not the previous screen.
        Main.display.setCurrent(list);
        while (current(null) != list) Thread.sleep(20);
        ((List) list).setSelectedIndex(index, true);
        main.commandAction(List.SELECT_COMMAND, list);
        return current(list);
    }

    /**
     * getDeclaredField looks only in c itself, so c must be the declaring class; o is null for a
     * static field.
     */
    static Object field(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void helpShowsTheModeDescription() throws Exception {
        Displayable help = select(Main.mainMenu, 7);
        Form ctf = (Form) select(help, 4);
        assertTrue(((StringItem) ctf.get(0)).getText().startsWith("Capture the flag"));
        main.commandAction((Command) field(main, Main.class, "back"), ctf);
        assertTrue(current(ctf) == help);
    }

    @Test
    public void errorLogShowsAndClears() throws Exception {
        // Clearing first makes the count exact: two saved errors give a form of two items, the
        // newest last with a newline added.
        SaveStore.clearErrorStore();
        SaveStore.saveError("first");
        SaveStore.saveError("second");
        Form log = (Form) select(Main.mainMenu, 8);
        assertEquals(2, log.size());
        assertEquals("second\n", ((StringItem) log.get(1)).getText());
        main.commandAction((Command) field(main, Main.class, "clear"), log);
        assertEquals("Empty", ((StringItem) log.get(0)).getText());
    }

    @Test
    public void settingsBackSavesAppliesAndSwitchesTheMusic() throws Exception {
        SettingsForm form = (SettingsForm) select(Main.mainMenu, 6);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(2, !Main.effectsEnabled);
        // Taken after the toggle, while effectsEnabled still holds its old value, so the assert
        // checks that the back command applied the flipped value.
        boolean effects = !Main.effectsEnabled;
        form.commandAction((Command) field(null, SettingsForm.class, "backCommand"), form);
        assertTrue(Main.musicPlayer.isStarted(0));
        assertEquals(effects, Main.effectsEnabled);
        // Clearing optionMusic and reloading shows that the back command also saved the settings,
        // not only applied them.
        Main.optionMusic = false;
        SaveStore.loadSettings();
        assertTrue(Main.optionMusic);
        assertFalse(Main.optionSound);

        form = (SettingsForm) select(Main.mainMenu, 6);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, false);
        form.commandAction((Command) field(null, SettingsForm.class, "backCommand"), form);
        assertFalse(Main.musicPlayer.isStarted(0));
    }
}
