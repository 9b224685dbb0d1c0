/*
 * Tests for bot battles, run in MicroEmulator. Some tests start a real game from the menu with
 * play() and then poll, through await(), for states that the engine's own thread reaches. Others
 * load a level directly with load() and call the engine's rules (applyExplosion, updateUnit,
 * updatePlayer, collectBonus) on the test thread, then check the static fields of BattleEngine.
 * All tests share one MIDlet, engine and canvas, captured once. Each menu-started test needs the
 * main menu current when it begins, so most end with quit(); the results-screen test instead
 * reaches the menu with a key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Sablona.Main;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

// Battles against bots: started from the menu and played by the engine's own thread, and the rules
// they rest on, called on a level loaded by the engine.
public class BattleTest {
    static Main main;
    static BattleEngine engine;
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // startMidlet creates the MIDlet only while Main.instance is null, so every test in the
        // JVM reuses the same MIDlet and main menu.
        main = Emulator.startMidlet();
        engine = Main.battle;
        canvas = Main.canvas;
    }

    // Polls until the condition holds, for at most 10 s.
    interface Condition {
        boolean holds();
    }

    static void await(Condition c) throws Exception {
        // 500 tries of 20 ms give the 10 s limit; the final assertTrue checks again, so a timeout
        // fails the test rather than returning quietly.
        for (int i = 0; i < 500 && !c.holds(); i++) Thread.sleep(20);
        assertTrue(c.holds());
    }

    static Command command(String name) throws Exception {
        // The commands are private fields of Main, read by reflection under their field names; a
        // renamed field fails with NoSuchFieldException.
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(main);
    }

    // Starts a game from the menu's game setup, with the given saved settings.
    static void play(int level, int mode, int players, int limit) throws Exception {
        Main.savedLevel = level;
        Main.savedMode = mode;
        Main.savedPlayers = players;
        Main.savedLimit = limit;
        ((List) Main.mainMenu).setSelectedIndex(0, true);
        main.commandAction(List.SELECT_COMMAND, Main.mainMenu);
        // Selecting index 0 of the main menu opens the setup form, which is private and so is read
        // through RemoteTest.field.
        Form setup = (Form) RemoteTest.field(main, Main.class, "setup");
        // no weapon choice: it is for a hosted game only
        assertEquals(4, setup.size());
        main.commandAction(command("start"), setup);
        await(new Condition() {
            public boolean holds() {
                // All three must hold at the same poll: the level is loaded, the canvas is in
                // state 1, and exitCode is -1.
                return GameCanvas.levelReady && GameCanvas.gameState == 1 && BattleEngine.exitCode == -1;
            }
        });
    }

    // Quits with the key that leaves the game, back to the menu.
    static void quit() throws Exception {
        // The wait ends only when the engine is idle and the main menu is current, so a following
        // play() can select from the menu.
        canvas.keyPressed(Canvas.KEY_NUM0);
        await(new Condition() {
            public boolean holds() {
                return BattleEngine.idle && Main.display.getCurrent() == Main.mainMenu;
            }
        });
    }

    // An offline level loaded on this thread, with no engine loop running.
    static void load(int level, int mode, int players) {
        // These are the settings a game started from the menu would use, set directly; one player
        // plus players - 1 bots, with unit 0 as the local one.
        Main.levelNumber = level;
        Main.gameMode = mode;
        Main.playerCount = players;
        Main.botCount = players - 1;
        Main.fragLimit = 50;
        Main.fixedWeapon = -1;
        Main.offline = true;
        Main.tutorial = false;
        Main.friendlyFire = Main.damageDisabled = Main.noDrowning = false;
        Main.battle.localPlayerIndex = 0;
        Main.battle.loadLevel();
        for (int p = 0; p < players; p++) {
            // Units stand 60 apart on y 560; for three players that is x 100, 160 and 220.
            place(p, 100 + 60 * p, 560);
        }
    }

    // Puts a unit somewhere, standing still and no longer spawn-protected.
    static Turret place(int p, int x, int y) {
        // Returns the live Turret from BattleEngine.players, so callers go on editing it, as with
        // health below.
        Turret u = BattleEngine.players[p];
        u.posX = (short) x;
        u.posY = (short) y;
        u.shielded = false;
        u.speed = 0;
        u.throttle = 0;
        // Every motion value is cleared, so a later update starts from the placed spot at rest.
        u.driftTicks = -1;
        u.lastOffsetX = u.lastOffsetY = 0;
        return u;
    }

    static void rocket(int shooter, int target) {
        Turret t = BattleEngine.players[target];
        // An explosion centred on the target, credited to the shooter; the asserts below show
        // three such hits take a unit from 100 to 25, so each takes 25.
        engine.applyExplosion(t.posX, t.posY, 21, 21, 50, shooter, 2, null, false);
    }

    @Test
    public void botsDriveAndFireTheLocalUnitShootsAndQuittingAllowsASecondGame() throws Exception {
        play(1, 0, 4, 50);
        // The local unit's stock of weapon 0 before firing; the wait passes only once the engine
        // thread has lowered it.
        final int rockets = BattleEngine.ammo[0][0];
        // Bot 1's starting spot; the second wait passes once the engine thread has moved it.
        final short x1 = BattleEngine.players[1].posX, y1 = BattleEngine.players[1].posY;
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        await(new Condition() {
            public boolean holds() {
                return BattleEngine.ammo[0][0] < rockets;
            }
        });
        // Released before the bot wait, so the key is not left held into the later games.
        canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
        await(new Condition() {
            public boolean holds() {
                Turret bot = BattleEngine.players[1];
                return bot.posX != x1 || bot.posY != y1;
            }
        });
        quit();
        // A second game started after quit shows the returned menu can start another one.
        play(2, 0, 2, 50);
        quit();
    }

    @Test
    public void aBotLeftOnlyWithItsRunningStunWeaponPlaysOn() throws Exception {
        play(1, 0, 2, 50);
        final Turret bot = BattleEngine.players[1];
        bot.startTime = System.currentTimeMillis();
        bot.timerStarted = true;
        // Bot 1 keeps stock only in weapon 6.
        BattleEngine.ammo[1] = new byte[] {0, 0, 0, 0, 0, 0, 1};
        // the bot's spawn protection lapses later in the same frame as its weapon choice
        bot.shieldTime = 0;
        // The shield drops only if the engine loop gets through that frame, so the wait shows the
        // game went on with the bot holding only that weapon.
        bot.shielded = true;
        await(new Condition() {
            public boolean holds() {
                return !bot.shielded;
            }
        });
        quit();
    }

    @Test
    public void theGameEndsAtTheLimitWithTheResultsThenTheMenu() throws Exception {
        play(1, 1, 4, 3);
        // Bot 1 is given the limit of 3 directly; the engine thread must end the game, reaching
        // gameState 2 and idle.
        BattleEngine.scores[1] = 3;
        await(new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 2 && BattleEngine.idle;
            }
        });
        // Slept past a second before the key; after it the main menu is expected at once.
        Thread.sleep(1100);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertTrue(Emulator.current(canvas) == Main.mainMenu);
    }

    @Test
    public void aTutorialMissionShowsItsInfoUntilAKeyAndLimitsTheWeapons() throws Exception {
        ((List) Main.mainMenu).setSelectedIndex(1, true);
        // Main menu index 1 opens the missions list, and mission index 2 is started from it.
        main.commandAction(List.SELECT_COMMAND, Main.mainMenu);
        Displayable missions = Emulator.current(Main.mainMenu);
        ((List) missions).setSelectedIndex(2, true);
        main.commandAction(List.SELECT_COMMAND, missions);
        await(new Condition() {
            public boolean holds() {
                return BattleEngine.infoShown && BattleEngine.missionInfo != null;
            }
        });
        assertEquals(4, BattleEngine.missionInfo.length);
        // The key clears missionInfo and lets the game run in state 1.
        canvas.keyPressed(Canvas.KEY_NUM5);
        await(new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 1 && BattleEngine.missionInfo == null;
            }
        });
        byte[] stock = BattleEngine.ammo[0];
        assertTrue(stock[0] > 0 && stock[2] > 0);
        // Weapons 0 and 2 have stock and weapons 3 to 6 have none; weapon 1 is not checked.
        assertEquals(0, stock[3] + stock[4] + stock[5] + stock[6]);
        // only the kept weapons' bonuses and health spawn
        assertTrue(engine.isBonusAllowed(1001) && engine.isBonusAllowed(1004));
        assertFalse(engine.isBonusAllowed(1005));
        quit();
    }

    @Test
    public void aSinglePlayerGameHasNoWeaponRestriction() throws Exception {
        Main.savedWeapon = 3;
        play(1, 0, 2, 50);
        // With savedWeapon 3, fixedWeapon stays -1, and quitting leaves savedWeapon at 3.
        assertEquals(-1, Main.fixedWeapon);
        quit();
        assertEquals(3, Main.savedWeapon);
    }

    @Test
    public void rocketsDamageAndAKillScoresForThePlayerOrTheTeam() {
        load(1, 0, 3);
        for (int i = 0; i < 3; i++) rocket(0, 1);
        assertEquals(25, BattleEngine.players[1].health);
        rocket(0, 1);
        assertTrue(BattleEngine.players[1].dead);
        assertEquals(1, BattleEngine.scores[0]);
        // a death with no killer costs a point in mode 0
        place(0, 100, 560).health = 0;
        // Killer -1 takes player 0 from 1 point back to 0.
        engine.updateUnit(BattleEngine.players[0], -1);
        assertEquals(0, BattleEngine.scores[0]);

        load(1, 1, 3);
        for (int i = 0; i < 4; i++) rocket(0, 2);
        // In mode 1, four rockets from unit 0 leave unit 2 at full health, while four on unit 1
        // kill it for a point.
        assertEquals(100, BattleEngine.players[2].health);
        for (int i = 0; i < 4; i++) rocket(0, 1);
        assertEquals(1, BattleEngine.scores[0]);
        // a bot's hits do half the damage
        rocket(1, 0);
        // 100 - 88 = 12, about half of the 25 a hit from unit 0 does.
        assertEquals(88, BattleEngine.players[0].health);
    }

    @Test
    public void aBonusIsTakenAndLeaves() {
        load(1, 0, 2);
        Turret u = place(0, 300, 300);
        u.health = 50;
        // Both bonuses sit at 305,305, near the unit at 300,300; after the two calls health goes
        // 50 to 80, rocket stock is 30 and both are gone.
        BattleEngine.bonuses[0] = new Sprite(305, 305, 1001);
        BattleEngine.bonuses[0].frameA = 30;
        BattleEngine.bonuses[1] = new Sprite(305, 305, 1000);
        BattleEngine.bonuses[1].frameA = 20;
        BattleEngine.bonusCount = 2;
        engine.collectBonus(u);
        engine.collectBonus(u);
        assertEquals(80, u.health);
        assertEquals(30, BattleEngine.ammo[0][0]);
        assertEquals(0, BattleEngine.bonusCount);
    }

    @Test
    public void aFlagIsTakenDroppedReturnedAndCaptured() {
        load(1, 3, 2);
        // Here the first waypoint is flag 0's base and the last is where blue captures it.
        short[][] wp = BattleEngine.waypoints;
        Turret red = BattleEngine.players[0], blue = BattleEngine.players[1];
        place(1, wp[0][0] - 10, wp[0][1] - 10);
        // Blue, placed 10 short of that base, picks up flag 0 and becomes its carrier.
        engine.updatePlayer(blue);
        assertEquals(1, BattleEngine.flagCarriers[0]);
        // dropped level with its base: still to be returned
        place(1, wp[0][0] + 30, wp[0][1] - 10);
        blue.health = 0;
        // Killed by unit 0 while carrying, blue drops the flag and flagCarriers[0] goes back to
        // -1.
        engine.updateUnit(blue, 0);
        assertEquals(-1, BattleEngine.flagCarriers[0]);
        place(0, BattleEngine.flagX[0] - 10, BattleEngine.flagY[0] - 10);
        // Red touching the dropped flag sends it back to its base x.
        engine.updatePlayer(red);
        assertEquals(wp[0][0], BattleEngine.flagX[0]);

        // Blue is made carrier again by hand and revived; reaching the last waypoint scores 1 and
        // frees the flag.
        BattleEngine.flagCarriers[0] = 1;
        blue.dead = false;
        place(1, wp[wp.length - 1][0] - 10, wp[wp.length - 1][1] - 10);
        engine.updatePlayer(blue);
        assertEquals(1, BattleEngine.scores[1]);
        assertEquals(-1, BattleEngine.flagCarriers[0]);
    }

    @Test
    public void theItemIsPickedUpAndPassesToTheCarriersKiller() {
        load(1, 4, 2);
        Turret u = place(0, BattleEngine.item.posX, BattleEngine.item.posY);
        // Standing on the item takes it, and item.kind becomes -1.
        engine.updatePlayer(u);
        assertTrue(u.hasItem);
        assertEquals(-1, BattleEngine.item.kind);
        u.health = 0;
        // Killed by unit 1, the carrier passes the item to unit 1, which scores.
        engine.updateUnit(u, 1);
        assertTrue(BattleEngine.players[1].hasItem);
        assertFalse(u.hasItem);
        assertEquals(1, BattleEngine.scores[1]);
    }

    @Test
    public void aUnitOffTheLandDrowns() {
        load(1, 0, 2);
        // 700,700 is off the land in level 1; one update gives jumpHeight -1 and a dead, dying
        // unit.
        Turret u = place(0, 700, 700);
        engine.updatePlayer(u);
        assertEquals(-1, u.jumpHeight);
        assertTrue(u.dead && u.dying);
    }

    @Test
    public void aClanWarRoundEndsWhenATeamHasNoUnitLeft() throws Exception {
        play(1, 2, 2, 50);
        Turret blue = BattleEngine.players[1];
        blue.health = 0;
        // The engine thread must score the round for team 0 and revive blue.
        engine.updateUnit(blue, 0);
        await(new Condition() {
            public boolean holds() {
                return BattleEngine.scores[0] == 1 && !BattleEngine.players[1].dead;
            }
        });
        quit();
    }

    @Test
    public void aJumpThatLandsOnAnObstacleKills() throws Exception {
        play(1, 0, 2, 50);
        Sprite rock = BattleEngine.obstacles[0];
        Turret u = BattleEngine.players[0];
        u.speed = 0;
        // The unit is put 5 into the first obstacle mid-jump, at height 4; the engine thread kills
        // it on landing.
        u.posX = (short) (rock.posX + 5);
        u.posY = (short) (rock.posY + 5);
        u.jumpHeight = 4;
        await(new Condition() {
            public boolean holds() {
                return BattleEngine.players[0].dead;
            }
        });
        quit();
    }
}
