/*
 * Runs the Python level server on port 80 over a temporary folder, then drives main menu entry 4
 * to download a level and entry 5 to submit a score, waiting on the fetcher's done flag before
 * checking its result, the record store and the level choice. One server process serves all tests
 * and is stopped when the class ends; the score test stops it earlier to see a submission fail.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Sablona.Main;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Levels downloaded and scores submitted from the menu, against the servers' stand-in in stubs/.
public class RemoteTest {
    static Main main;
    static Process server;
    static byte[] arena;

    @BeforeClass
    public static void start() throws Exception {
        main = Emulator.startMidlet();
        File folder = Files.createTempDirectory("levels").toFile();
        arena = Files.readAllBytes(new File("stubs/levels/arena.lvl").toPath());
        Files.write(new File(folder, "arena.lvl").toPath(), arena);
        // A 5001-byte file of zeros, which the fetch is expected to refuse, leaving levelData
        // null.
        new FileOutputStream(new File(folder, "big.lvl")).write(new byte[5001]);
        server = new ProcessBuilder("python3", "stubs/level_server.py", folder.getPath(), "80").inheritIO().start();
        // Tries up to 100 times, 50 ms apart, until the server accepts a connection; if it never
        // does the loop just ends and the tests fail later.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", 80).close();
                break;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    static Object field(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // Picks a main menu entry and waits for the fetch it starts to end.
    static RemoteFetcher menu(int entry, String level) throws Exception {
        // The fetcher is read before the entry is picked and polled afterwards; with a level name,
        // the text box is filled and its start command fired as a user would.
        RemoteFetcher fetcher = (RemoteFetcher) field(main, Main.class, "fetcher");
        ((List) Main.mainMenu).setSelectedIndex(entry, true);
        main.commandAction(List.SELECT_COMMAND, Main.mainMenu);
        if (level != null) {
            TextBox name = (TextBox) field(main, Main.class, "levelName");
            name.setString(level);
            main.commandAction((Command) field(main, Main.class, "start"), name);
        }
        Thread.sleep(100);
        // Waits up to 200 × 20 ms, 4 s, for done, then 200 ms more before the results are checked.
        for (int i = 0; i < 200 && !fetcher.done; i++) Thread.sleep(20);
        Thread.sleep(200);
        return fetcher;
    }

    @Test
    public void aDownloadedLevelIsKeptAndPlayed() throws Exception {
        assertFalse(menu(4, "arena").failed);
        assertTrue(BattleEngine.nameDefined);
        RecordStore rs = RecordStore.openRecordStore("arena", false);
        assertArrayEquals(arena, rs.getRecord(1));
        rs.closeRecordStore();
        // The stored level is expected to be the one loaded: three land areas, with 160 as the
        // first value of the second.
        BattleTest.load(1, 0, 2);
        assertEquals(3, BattleEngine.landAreas.length);
        assertEquals(160, BattleEngine.landAreas[1][0]);

        // the setup offers it after the ten levels, chosen, and a built-in one can be chosen again
        ((List) Main.mainMenu).setSelectedIndex(0, true);
        main.commandAction(List.SELECT_COMMAND, Main.mainMenu);
        ChoiceGroup levels = (ChoiceGroup) field(main, Main.class, "levelChoice");
        // Ten built-in levels take indices 0 to 9, so the downloaded one sits at 10 and is
        // preselected; choosing index 1 is expected to start level number 2 and clear both custom
        // flags.
        assertEquals(10, levels.getSelectedIndex());
        assertEquals("arena", levels.getString(10));
        levels.setSelectedIndex(1, true);
        main.commandAction((Command) field(main, Main.class, "start"), Emulator.current(Main.mainMenu));
        BattleTest.await(new BattleTest.Condition() {
            public boolean holds() {
                return GameCanvas.levelReady && GameCanvas.gameState == 1;
            }
        });
        assertFalse(BattleEngine.nameDefined || Main.savedCustomLevel);
        assertEquals(2, Main.levelNumber);
        BattleTest.quit();
    }

    @Test
    public void anUnknownOrTooLargeLevelFailsAndLeavesTheBuiltInOnes() throws Exception {
        // Downloading arena first sets nameDefined, so the failed fetch that follows is seen to
        // clear it and leave only the ten built-in levels.
        menu(4, "arena");
        RemoteFetcher fetcher = menu(4, "nothere");
        assertTrue(fetcher.failed && fetcher.levelData == null);
        assertFalse(BattleEngine.nameDefined);
        assertEquals(10, ((ChoiceGroup) field(main, Main.class, "levelChoice")).size());
        assertEquals(null, menu(4, "big").levelData);
        assertFalse(BattleEngine.nameDefined);
    }

    @Test
    public void aScoreIsSubmittedAndAnsweredThenFailsWithTheServerGone() throws Exception {
        // The space, & and = must reach the server unchanged for the response to begin with the
        // name as typed.
        Main.playerName = "Jo e&x=9";
        RemoteFetcher fetcher = menu(5, null);
        assertFalse(fetcher.failed);
        // the name arrives as typed
        assertTrue(((String) field(fetcher, RemoteFetcher.class, "response")).startsWith("Jo e&x=9: 1. of "));
        server.destroy();
        // waitFor makes sure the server is gone before the next submission, which must then fail.
        server.waitFor();
        assertTrue(menu(5, null).failed);
    }
}
