/*
 * Feeds packets straight to BattleEngine.handlePacket as a type, a link slot and a payload stream,
 * and reads back what the host queued in the link's output buffer. Flipping the hub's private
 * serving flag switches one engine between host and client, so the bytes it writes in one role can
 * be replayed into it in the other. Engine, hub and Main's statics are shared by all tests, so
 * tests put back what they change and @After empties the link.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Sablona.Main;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The Bluetooth packets, with the bytes their senders write: the host's link to one client is
// slot 0 of the hub, and its engine holds a level loaded as the host's.
public class NetworkTest {
    static BattleEngine engine;
    static BluetoothHub hub;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startMidlet();
        engine = Main.battle;
        hub = Main.hub;
    }

    @After
    public void leave() throws Exception {
        // The four vectors run in parallel, one element per link, so all are emptied together; a
        // leftover buffer would hand stale bytes to the next test's sent().
        serving(false);
        hub.connections.removeAllElements();
        hub.outBuffers.removeAllElements();
        hub.sendLimits.removeAllElements();
        hub.slots.removeAllElements();
    }

    static void serving(boolean on) throws Exception {
        Field f = BluetoothHub.class.getDeclaredField("serving");
        f.setAccessible(true);
        f.set(hub, Boolean.valueOf(on));
    }

    // A host's game with bots, and a client's link in slot 0 that plays unit 1.
    static void host(int mode, int players) throws Exception {
        serving(true);
        BattleTest.load(1, mode, players);
        Main.offline = false;
        hub.connections.addElement("link");
        // The connection is only a string; what the host writes for this link lands in this
        // ByteArrayOutputStream, where sent() picks it up.
        hub.outBuffers.addElement(new ByteArrayOutputStream());
        hub.sendLimits.addElement(new short[] {150});
        hub.slots.addElement(new byte[] {1, 1, 0});
    }

    static DataInputStream bytes(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    // What the host queued for the client, read as the client's readMessage reads it.
    static DataInputStream sent() {
        ByteArrayOutputStream out = (ByteArrayOutputStream) hub.outBuffers.elementAt(0);
        DataInputStream in = bytes(out.toByteArray());
        // Reset after copying, so each call returns only what was queued since the previous one,
        // as the two replies in the join test need.
        out.reset();
        return in;
    }

    static void read(DataInputStream in) throws Exception {
        // Each packet is a type byte and its payload; the loop works only if handlePacket reads
        // exactly its payload, or the next byte taken as a type would be wrong.
        for (int type = in.read(); type != -1; type = in.read()) {
            engine.handlePacket(type, 0, in);
        }
    }

    @Test
    public void aJoinTakesABotsPlaceAndIsRefusedWhenNoBotIsLeft() throws Exception {
        host(0, 3);
        ByteArrayOutputStream join = new ByteArrayOutputStream();
        new DataOutputStream(join).writeUTF("Joe");
        // Type 0 carries the joining name as UTF; with bots in all three seats the reply accepts
        // it with 0 and gives unit 1, whose name becomes Joe.
        engine.handlePacket(0, 0, bytes(join.toByteArray()));
        DataInputStream reply = sent();
        assertEquals(0, reply.read());
        assertEquals(0, reply.readByte());
        assertEquals(1, reply.readByte());
        assertEquals("Joe", BattleEngine.playerNames[1]);
        reply.skip(6);
        // the others are told who joined
        assertEquals(12, reply.read());
        assertEquals(0, reply.read());
        assertEquals("Joe", reply.readUTF());

        // With no bot left the reply is just type 0 and code 2, and the stream ends there, so
        // nothing is announced.
        for (int p = 0; p < 3; p++) BattleEngine.players[p].isBot = false;
        engine.handlePacket(0, 0, bytes(join.toByteArray()));
        reply = sent();
        assertEquals(0, reply.read());
        assertEquals(2, reply.readByte());
        assertEquals(-1, reply.read());
    }

    @Test
    public void theHostsNewNameIsListedAndSent() throws Exception {
        host(0, 3);
        // Main.screen is 2 only while the form's back command runs; the new name should reach
        // playerNames[0] and be queued as packet 22.
        Main.screen = 2;
        SettingsForm form = new SettingsForm(Main.instance);
        ((TextField) form.get(1)).setString("Ace");
        form.commandAction((Command) MainTest.field(null, SettingsForm.class, "backCommand"), form);
        Main.screen = 0;
        assertEquals("Ace", BattleEngine.playerNames[0]);
        engine.handlePacket(16, 0, bytes(new byte[0]));
        DataInputStream sent = sent();
        assertEquals(22, sent.read());
        assertEquals("Ace", sent.readUTF());
        assertEquals(16, sent.read());
        assertEquals("Ace", sent.readUTF());
        Main.playerName = "Player";
    }

    @Test
    public void aClientsNextRoundKeepsTheNamesAndItsTeam() throws Exception {
        host(1, 4);
        // From here the engine acts as a client playing unit 1 in team 0, and packet 17 is
        // expected to set exitCode 2 for the next round.
        serving(false);
        engine.localPlayerIndex = 1;
        BattleEngine.players[1].team = 0;
        BattleEngine.playerNames[3] = "Joe";
        BattleEngine.exitCode = -1;
        engine.handlePacket(17, 0, bytes(new byte[] {-1, 0, 1, 1, 4, 10}));
        assertEquals(2, BattleEngine.exitCode);
        engine.loadLevel();
        assertEquals("Joe", BattleEngine.playerNames[3]);
        assertEquals(0, BattleEngine.players[1].team);
        // the unit announced to the host is in its team
        DataInputStream unit = sent();
        assertEquals(1, unit.read());
        unit.skip(12);
        assertEquals(0, unit.read());
        engine.localPlayerIndex = 0;
    }

    @Test
    public void theConsoleOpensAndClosesOnline() throws Exception {
        host(0, 3);
        // Online, the pound key toggles consoleState between 0 and -1; offline it stays at -1.
        Main.canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals(0, GameCanvas.consoleState);
        Main.canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals(-1, GameCanvas.consoleState);
        Main.offline = true;
        Main.canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals(-1, GameCanvas.consoleState);
    }

    @Test
    public void aFramesUnitStatesReachTheClientAndConsumeExactlyWhatWasSent() throws Exception {
        host(0, 3);
        Turret mine = BattleEngine.players[1], other = BattleEngine.players[2];
        mine.posX = 123;
        other.posY = 321;
        BattleEngine.jumpEnergy[1] = 77;
        // Both states go into one buffer as the host's frame; the fields are then zeroed so the
        // values seen after read can only come from these bytes.
        engine.sendUnitState(mine, 2, 0, true);
        engine.sendUnitState(other, 2, 0, true);
        DataInputStream in = sent();
        serving(false);
        engine.localPlayerIndex = 1;
        mine.posX = other.posY = 0;
        BattleEngine.jumpEnergy[1] = 0;
        read(in);
        assertEquals(123, mine.posX);
        assertEquals(321, other.posY);
        assertEquals(77, BattleEngine.jumpEnergy[1]);
        engine.localPlayerIndex = 0;
    }

    @Test
    public void theJoinStateGivesTheClientTheShotsWhereTheHostHasThem() throws Exception {
        host(0, 3);
        serving(false);
        // A shot exists on this side before unit 1's state is sent; the type byte is read off next
        // so handlePacket gets only the payload.
        BattleEngine.projectiles[0] = new Projectile(300, 300, 50, 90, 0, 2, 5);
        BattleEngine.projectileCount = 1;
        engine.sendUnitState(BattleEngine.players[1], 1, 0, false);
        DataInputStream unit = sent();
        unit.read();
        serving(true);
        engine.handlePacket(1, 0, unit);
        assertEquals(-1, unit.read());
        DataInputStream state = sent();
        serving(false);
        // Clearing the slot shows the shot read back comes from the host's state; the expected 290
        // and 15 differ from the constructor's 300 and 50.
        BattleEngine.projectiles[0] = null;
        read(state);
        Projectile shot = BattleEngine.projectiles[0];
        assertEquals(1, BattleEngine.projectileCount);
        assertEquals(290, shot.posX);
        assertEquals(15, shot.speed);
    }

    @Test
    public void aClientsKeysDriveItsUnitOnTheHost() throws Exception {
        host(0, 3);
        // Types 3 and 4 press and release keys for the link's unit 1; a 100 byte is followed by a
        // weapon number, and both bytes must be consumed.
        engine.handlePacket(3, 0, bytes(new byte[] {Canvas.LEFT}));
        assertTrue(Main.turnLeft[1]);
        engine.handlePacket(4, 0, bytes(new byte[] {Canvas.LEFT}));
        assertFalse(Main.turnLeft[1]);
        DataInputStream weapon = bytes(new byte[] {100, 2});
        engine.handlePacket(3, 0, weapon);
        assertEquals(2, BattleEngine.players[1].weapon);
        assertEquals(-1, weapon.read());
        BattleEngine.players[1].speed = 0;
        engine.handlePacket(3, 0, bytes(new byte[] {Canvas.UP}));
        assertEquals(1, BattleEngine.players[1].speed);
    }

    @Test
    public void aClientLeavingBecomesABotAndTheHostLeavingEndsTheClientsGame() throws Exception {
        host(0, 3);
        BattleEngine.players[1].isBot = false;
        BattleEngine.playerNames[1] = "Joe";
        // Type 19 on the host is a client leaving: its unit turns back into a bot, loses the name
        // and the link is dropped.
        engine.handlePacket(19, 0, bytes(new byte[0]));
        assertTrue(BattleEngine.players[1].isBot);
        assertFalse("Joe".equals(BattleEngine.playerNames[1]));
        assertEquals(0, hub.connections.size());

        serving(false);
        Main.screen = 2;
        GameCanvas.gameState = 1;
        BattleEngine.exitCode = -1;
        // As a client during a game, the same type ends the game with exitCode 0.
        engine.handlePacket(19, 0, bytes(new byte[0]));
        assertEquals(0, BattleEngine.exitCode);
        BattleEngine.halted = false;
        Main.instance.returnToMenu();
    }

    @Test
    public void theScoreTableAndTheGameOverWorkInTeamModesWithFourPlayers() throws Exception {
        host(1, 4);
        BattleEngine.scores[0] = 3;
        BattleEngine.scores[1] = 5;
        // As host, type 15 queues a score table; replayed as a client it must restore both scores,
        // raise scoreTable and consume exactly its bytes.
        engine.handlePacket(15, 0, bytes(new byte[0]));
        DataInputStream table = sent();
        assertEquals(15, table.read());
        serving(false);
        BattleEngine.scores[0] = BattleEngine.scores[1] = 0;
        engine.handlePacket(15, 0, table);
        assertEquals(-1, table.read());
        assertEquals(3, BattleEngine.scores[0]);
        assertEquals(5, BattleEngine.scores[1]);
        assertTrue(GameCanvas.scoreTable);
        GameCanvas.scoreTable = false;
        engine.inMenu = false;
    }
}
