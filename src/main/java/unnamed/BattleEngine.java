/*
 * Runs one match of a top-down battle between units, offline or over Bluetooth L2CAP links, on its
 * own thread: run() loads a level file into the shared static arrays and then steps the simulation
 * every 80 ms until exitCode leaves -1. The host, or the offline game, owns the real state. It
 * moves units and shots, applies damage, spawns bonuses and keeps score, and sends each change to
 * clients as a command byte followed by fields. handlePacket applies those changes on the
 * receiving side, so both sides must write and read every field in the same order and remove array
 * entries in the same sequence. Most state is static and shared with Main and the canvas. The
 * volatile idle and infoShown flags hand control between the engine thread and the threads that
 * start or display it.
 */
package unnamed;

import Sablona.Main;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.bluetooth.L2CAPConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;


// Battle engine: holds the shared game state and applies unit updates read from a stream.
public class BattleEngine implements Runnable {
    /**
     * Read only in loadLevel during a rematch. The host keeps the previous teams only when both
     * this mode and the new gameMode are team modes.
     */
    public int lastGameMode;
    /**
     * Set when the score table or player list opens (commands 15 and 16) and cleared by loadLevel.
     * While it is set, run() draws nothing, and on the host the local unit is handled like a
     * lagging remote one that only turns in place.
     */
    public boolean inMenu;
    /**
     * Set by command 17. loadLevel then saves names and teams from the old players array, puts
     * them back once the new array is built, and clears the flag.
     */
    public boolean rematch;
    /**
     * Capacity of projectiles, set by loadLevel to 15 per player. Units fire only while
     * projectileCount stays below it, and a client that reaches it through command 6 reports a
     * desync.
     */
    public static int maxProjectiles;
    public static short defaultSpeed;
    public static short tileSize;
    public static short unitSize;
    /**
     * The single carried object of mode 4. Kind 0 means it lies at posX/posY, and kind -1 means a
     * unit with hasItem holds it. Its box is itemWidth by itemHeight.
     */
    public static Sprite item;
    /**
     * Live bonuses occupy the first bonusCount entries. The array length comes from the level file
     * and equals the number of spawn points, and the frameA of each bonus holds the amount
     * applyBonus adds.
     */
    public static Sprite[] bonuses;
    /**
     * One centre point per bonus slot, read from the level. A bonus is spawned with its box
     * centred on a point, and a point is passed over while a live bonus already sits exactly
     * there.
     */
    public static short[][] spawnPoints;
    /**
     * Copy of playerNames taken at the end of loadLevel. disconnect puts a slot's copy back when a
     * bot takes over the unit of a departed player.
     */
    public String[] originalNames;
    /**
     * For each team, the index of the unit carrying that team's flag, or -1 when the flag lies on
     * the map. loadLevel creates it with two entries, and only in mode 3.
     */
    public static int[] flagCarriers;
    /**
     * Flag x position per team, with flagY beside it. While a flag is home its position equals the
     * team's base waypoint exactly, which is how isFlagHome recognises it.
     */
    public static int[] flagX;
    public static int[] flagY;
    /**
     * Path points for mode 3, read from the level. The first is team 0's base and the last is team
     * 1's base, and bots walk back and forth along them. loadLevel sets the array to null in every
     * other mode.
     */
    public static short[][] waypoints;
    /**
     * Two entries, one per team, in modes 1, 2 and 3, and one per player in modes 0 and 4.
     * isTeamMode picks the index that a player's score uses when scores are sent.
     */
    public static int[] scores;
    public static int blinkPhase;
    /**
     * One unit per player index, created by loadLevel and replaced by a new object on every
     * respawnUnit. A reference kept across a respawn therefore points at the old object.
     */
    public static Turret[] players;
    /**
     * Index of the unit this device controls. A joining client receives it from the host in the
     * command 0 reply.
     */
    public int localPlayerIndex;
    public static String[] playerNames;
    /**
     * -1 while a match runs. Any other value ends the loops in run(), whose final switch acts on
     * it: 0 and 5 return to the menu, 1 shows the end of the game, and 2 starts a fresh load on a
     * new thread.
     */
    public static int exitCode;
    /**
     * When true the level comes from a record store named customLevelName. When false it comes
     * from a bundled /levelN.lvl resource.
     */
    public static boolean nameDefined;
    /**
     * Top-left corner of the view in world coordinates, with cameraY beside it. centerView sets
     * it, and a dead local player in mode 2 moves it by 5 per frame with the turn and up/down
     * keys.
     */
    public static int cameraX;
    public static int cameraY;
    private static Main game;
    /**
     * Obstacle sprites from the level. collidesWithAnything treats each one as a circle of
     * diameter frameA, 15 smaller for kind 100, and run() advances one random obstacle per frame
     * through frameB 0 to 3.
     */
    public static Sprite[] obstacles;
    /**
     * Wall rectangles from the level. Units touch them only when not jumping, they stop
     * projectiles in hitsWall, and spawned bonuses, items and flags must avoid them.
     */
    public static Sprite[] walls;
    public static Sprite[] scenery;
    /**
     * Read from the level file as layers of x, y pairs, each layer preceded by its own count byte;
     * the code here only stores them.
     */
    public static short[][][] tileLayers;
    /**
     * Rectangles of {left, top, right, bottom} read from the level. Units, items and flags spawn
     * inside them, a unit outside all of them drowns, and a shot more than 64 beyond every one of
     * them is removed.
     */
    public static short[][] landAreas;
    /**
     * While it is set, run() skips each frame's work. reportError on a client sets it, and so does
     * the host-ended message (command 19).
     */
    public static boolean halted;
    /**
     * Number of live entries at the front of bonuses. applyBonus keeps them packed by moving the
     * last one into the freed slot.
     */
    public static int bonusCount;
    /**
     * Number of live entries at the front of projectiles. removeProjectile keeps them packed by
     * moving the last entry into the freed slot, so host and client indices agree only while
     * removals arrive in the same order.
     */
    public static int projectileCount;
    /**
     * Per player, whether a jump is still held. readPlayer derives it from a nonzero jumpHeight,
     * and the jump code in run() clears it once the unit starts to come down.
     */
    public static boolean[] jumpHeld;
    /**
     * Jump energy per player. It starts at 100, refills by one every third frame up to 168, and
     * each frame of a rising jump costs 3.
     */
    public static short[] jumpEnergy;
    /**
     * Trail left by the local unit. Each element is either a short[4] holding two points or a
     * one-element {-1} break, and updatePlayer keeps at most 7 elements.
     */
    public static Vector trail;
    /**
     * Live shots, packed at the front up to projectileCount. removeProjectile rewrites the slot
     * field of a moved entry to its new index, and updateProjectile removes shots by that field.
     */
    public static Projectile[] projectiles;
    public static long lastBlinkTime;
    /**
     * Every spawn attempt and every pickup in collectBonus resets this time, so the next bonus
     * appears no sooner than 5 s after the latest of them.
     */
    public static long lastBonusSpawnTime;
    /**
     * Per player, the time of the last turn step. A human unit turns again only after
     * getTurnDelay() milliseconds have passed.
     */
    public static long[] lastTurnTimes;
    /**
     * Turbo energy per player. It starts at 166, refills by one every third frame up to 280, and
     * throttle 2 drains 3 per frame.
     */
    public static short[] turboEnergy;
    public static boolean[] turboHeld;
    /**
     * Tutorial only: the four lines built by buildGameInfo, kept while loadLevel waits on
     * infoShown and cleared afterwards.
     */
    public static String[] missionInfo;
    /**
     * Handshake between threads. It is false from the end of loading until run() has passed its
     * final switch. loadLevel waits until it is true, so a new load starts only after the previous
     * loop has finished.
     */
    public static volatile boolean idle;
    /**
     * Shots that ended with a hit, kept for a six-frame animation after they have left
     * projectiles.
     */
    public static Vector hitEffects;
    /**
     * Each element is a byte[21][7]. Rows 0 to 19 are particles {x high, x low, y high, y low, dx,
     * dy, frame}, and row 20 holds the burst's age in frames; run() drops a burst at age 12.
     */
    public static Vector bursts;
    /**
     * Set by loadLevel in the tutorial, which then blocks until another thread clears it.
     */
    public static volatile boolean infoShown;
    /**
     * Ammo per player for 7 weapon slots, stored as bytes. loadLevel, respawnUnit and applyBonus
     * fill it, and a client lowers its own count whenever command 6 brings one of its shots.
     */
    public static byte[][] ammo;

    /**
     * Because game and nameDefined are static, every engine instance shares them. idle starts true
     * so the first loadLevel does not wait.
     */
    public BattleEngine(Main game, boolean nameDefined) {
        BattleEngine.game = game;
        BattleEngine.nameDefined = nameDefined;
        idle = true;
    }

    // Applies one player-update packet from a stream to the unit list.
    public void readPlayer(DataInputStream ds, int slot, int command) {
        // Fields are read in exactly the order sendUnitState writes them. A packet that is shorter
        // or in a different order leaves the stream misaligned for every field after it.
        try {

            // pno indexes players directly, so a value outside 0 to playerCount - 1 throws and the
            // catch below reports it.
            byte pno = ds.readByte();
            players[pno].hasItem = ds.readBoolean();
            players[pno].jumpHeight = ds.readByte();
            players[pno].throttle = ds.readByte();
            players[pno].shielded = ds.readBoolean();
            players[pno].posX = ds.readShort();
            players[pno].posY = ds.readShort();
            players[pno].stunned = ds.readBoolean();
            players[pno].timerStarted = ds.readBoolean();
            players[pno].direction = ds.readByte();
            players[pno].team = ds.readByte();
            playerUpdate: {
                // The extended block is present only for the unit this device controls, which
                // mirrors the test in sendUnitState, and a spectator reads none. For every other
                // unit only command 1 carries a trailing baseAngle.
                if (!Main.spectator && pno == localPlayerIndex) {

                    // Each old value is compared with the new one, so the health display and the
                    // energy bars are redrawn only when something changed.
                    short oldHealth = players[pno].health;
                    players[pno].health = ds.readByte();
                    if (oldHealth != players[pno].health) {
                        Main.canvas.setHealth(players[pno].health);
                    }

                    // The sender writes the score found at the unit's team index, and it is stored
                    // back at that same index.
                    scores[players[pno].team] = ds.readByte();
                    short oldJumpEnergy = jumpEnergy[pno];
                    jumpEnergy[pno] = ds.readShort();
                    if (oldJumpEnergy != jumpEnergy[pno]) {
                        Main.canvas.updateJumpBar();
                    }

                    short oldTurboEnergy = turboEnergy[pno];
                    turboEnergy[pno] = ds.readShort();
                    if (oldTurboEnergy != turboEnergy[pno]) {
                        Main.canvas.updateTurboBar();
                    }

                    // throttle arrives a second time here. The sender writes turret.throttle in
                    // both places, so the two values are the same.
                    players[pno].speed = ds.readShort();
                    players[pno].throttle = ds.readByte();
                    players[pno].baseAngle = ds.readShort();
                    ammo[pno][6] = ds.readByte();

                    // Advance to the next usable weapon; keep the first one found.
                    byte storedWeapon = players[pno].weapon;
                    // Example: weapon 5 with ammo[5] at 0 and ammo[6] at 2 moves to 6 and stops
                    // there. Weapon 1 is passed over even when it has ammo, and a full circle
                    // without a match ends at weapon 0.
                    do {
                        if (!(BattleEngine.ammo[players[pno].index][players[pno].weapon] == 0 | players[pno].weapon == 1)) {
                            break playerUpdate;
                        }
                        players[pno].weapon++;
                        if (players[pno].weapon >= 7) {
                            players[pno].weapon = 0;
                        }
                    } while (players[pno].weapon != storedWeapon);
                    players[pno].weapon = 0;
                } else if (command == 1) {
                    players[pno].baseAngle = ds.readShort();
                }
            }
            // This runs for every unit, not only the local one, so a remote unit whose selected
            // slot is empty here shows weapon 0. The ammo row is picked by players[pno].index.
            if (BattleEngine.ammo[players[pno].index][players[pno].weapon] == 0) {
                players[pno].weapon = 0;
            }

            // Any state packet marks the unit alive again; destruction arrives separately as
            // command 5.
            players[pno].dead = false;
            // A nonzero height means the unit is in the air, which sets jumpHeld here.
            if (players[pno].jumpHeight == 0) {
                jumpHeld[pno] = false;
            } else {
                jumpHeld[pno] = true;
            }

        } catch (Exception e) {
            // On the host this disconnects the sending slot. On a client it shows a dialog and
            // halts the game.
            reportError(e, " cought in ReadPlayer ", slot);

        }
    }

    /**
     * Each branch reads its command's payload in the order the sender wrote it. Branches used on
     * both sides check game.hub.isServing() to tell a host handling a request from a client
     * handling the reply. Any exception, such as a short stream or a bad index, goes to
     * reportError with the command code.
     */
    public void handlePacket(int command, int slot, DataInputStream in) {
        try {
            if (command == 0) {
                // Host side of a join: the requested name is read and answered with command 0 and
                // a status byte.
                if (game.hub.isServing()) {
                    // Element 1 of a slot's info is the player index that slot controls. run(),
                    // the key commands and the team and rename commands rely on the same entry.
                    byte playerIdx = game.hub.getSlotInfo(slot)[1];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeByte(0);
                    String name = in.readUTF();
                    boolean duplicate = false;
                    if (!duplicate) {
                        // The join succeeds only while some unit is still a bot, whose place the
                        // new player takes. With no bot left, the reply carries status 2.
                        for (int i = 0; i < game.playerCount; i++) {
                            if (players[i].isBot) {
                                duplicate = true;
                                break;
                            }
                        }
                        if (!duplicate) {
                            duplicate = true;
                            dos.writeByte(2);
                        } else {
                            duplicate = false;
                            // Status 0 is followed by the client's player index, fixed weapon,
                            // level identity, mode, player count and frag limit, in the order the
                            // client reads them below.
                            playerNames[playerIdx] = name;
                            dos.writeByte(0);
                            dos.writeByte(playerIdx);
                            dos.writeByte((byte) game.fixedWeapon);
                            dos.writeBoolean(nameDefined);
                            if (nameDefined) {
                                dos.writeUTF(game.customLevelName);
                            } else {
                                dos.writeByte((byte) game.levelNumber);
                            }
                            dos.writeByte((byte) game.gameMode);
                            dos.writeByte((byte) game.playerCount);
                            dos.writeByte((byte) game.fragLimit);
                        }
                    } else {
                        dos.writeByte(1);
                    }
                    dos.flush();
                    game.hub.sendBufferTo(baos, slot);
                    // Only a successful join is broadcast, as a type 12, subtype 0 notice, and
                    // shown on the host.
                    if (!duplicate) {
                        game.hub.sendTyped(12, 0, playerNames[playerIdx]);
                        game.canvas.showNotice(playerNames[playerIdx] + " " + TextResources.textJoined);
                    }
                    return;
                }

                // Client side: the host's status byte decides whether this device enters the game.
                byte response = in.readByte();

                if (response == 0) {
                    // Accepted
                    this.localPlayerIndex = in.readByte();
                    game.fixedWeapon = in.readByte();
                    game.hasName = in.readBoolean();
                    this.nameDefined = game.hasName;

                    if (game.hasName) {
                        game.customLevelName = in.readUTF();
                    } else {
                        game.levelNumber = in.readByte();
                    }

                    game.gameMode = in.readByte();
                    game.playerCount = in.readByte();
                    game.fragLimit = in.readByte();

                    // Any exitCode other than -1 ends a loop of run() that may still be going.
                    // Code 3 reaches the default branch of its final switch, which does nothing
                    // more.
                    this.exitCode = 3;
                    game.levelReady = true;
                    game.loading = false;
                    game.pendingAction = 0;
                    game.pendingLevel = null;

                    System.gc();

                    game.screen = 2;
                    game.startGame();
                    return;
                }
                // Status 1 or 2 ends the attempt. The user is told why, leave byte 19 is sent, and
                // slot 0, the link to the host, is closed.
                if (response == 1) {
                    game.showDialog(TextResources.textInfo, TextResources.textNameUsed, 1, 1);
                    game.hub.sendByte(19);
                    this.disconnect(0);
                    return;
                }
                if (response == 2) {
                    game.showDialog(TextResources.textInfo, TextResources.textGameFull, 1, 1);
                    game.hub.sendByte(19);
                    this.disconnect(0);
                }

                return;
            }

            // Full-state sync after a client has loaded its level. The host resets the client's
            // unit and answers with flag or item data, every projectile and every bonus, and the
            // client replaces its own copies with them.
            if (command == 1) {
                if (game.hub.isServing()) {
                    // Send full state to new/reconnecting player
                    byte[] info = game.hub.getSlotInfo(slot);

                    // The host first gives the unit a fresh spawn. The client's state, read a few
                    // lines below, then overwrites its fields.
                    this.respawnUnit(info[1], false);

                    if (game.gameMode == 0 || game.gameMode == 4) {
                        this.scores[info[1]] = 0;
                    }

                    this.jumpEnergy[info[1]] = 100;
                    this.turboEnergy[info[1]] = 166;

                    // removeProjectile moves the last entry into slot i, so i is decremented to
                    // test the moved entry as well. Example: with three shots and entry 0 removed,
                    // entry 2 becomes entry 0 and is checked next.
                    for (int i = 0; i < this.projectileCount; i++) {
                        if (this.projectiles[i].owner == info[1]
                            && this.projectiles[i].kind != 53
                            && this.projectiles[i].kind != 55) {
                            this.removeProjectile(i, true, false);
                            i--;
                        }
                    }

                    this.readPlayer(in, slot, command);
                    // Marks the slot as in play. run() exchanges frame data only with slots whose
                    // element 0 is 1, and for the other slots only reads incoming join data.
                    info[0] = 1;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeByte(1);

                    if (game.gameMode == 3) {
                        for (int j = 0; j < 2; j++) {
                            dos.writeByte(this.flagCarriers[j]);
                            dos.writeShort(this.flagX[j]);
                            dos.writeShort(this.flagY[j]);
                        }
                    } else if (game.gameMode == 4) {
                        dos.writeByte(this.item.kind);
                        dos.writeShort(this.item.posX);
                        dos.writeShort(this.item.posY);
                    }

                    dos.writeShort(this.projectileCount);
                    for (int j = 0; j < this.projectileCount; j++) {
                        // Each projectile is sent as its centre point, kind, angle and speed minus
                        // 10. The client passes these five values, in the same order, to the
                        // Projectile constructor.
                        dos.writeShort(this.projectiles[j].posX + this.projectiles[j].frameA / 2);
                        dos.writeShort(this.projectiles[j].posY + this.projectiles[j].frameB / 2);
                        dos.writeShort(this.projectiles[j].kind);
                        dos.writeShort(this.projectiles[j].angle);
                        dos.writeShort(this.projectiles[j].speed - 10);
                    }

                    dos.writeByte(this.bonusCount);
                    for (int j = 0; j < this.bonusCount; j++) {
                        dos.writeShort(this.bonuses[j].posX);
                        dos.writeShort(this.bonuses[j].posY);
                        dos.writeShort(this.bonuses[j].kind);
                        // A bonus's frameA is its amount, written as a single byte.
                        dos.writeByte(this.bonuses[j].frameA);
                    }

                    dos.flush();
                    game.hub.sendBufferTo(baos, slot);
                } else {
                    // Client: receive full state
                    if (game.gameMode == 3) {
                        // Client side: the reads follow the host's write order exactly, and the
                        // same mode checks decide whether flag or item data is present.
                        for (int i = 0; i < 2; i++) {
                            this.flagCarriers[i] = in.readByte();
                            this.flagX[i] = in.readShort();
                            this.flagY[i] = in.readShort();
                        }
                    } else if (game.gameMode == 4) {
                        this.item.kind = in.readByte();
                        this.item.posX = in.readShort();
                        this.item.posY = in.readShort();
                    }

                    short projectileCount = in.readShort();
                    // A count outside the array means the two sides disagree. The sync is
                    // abandoned through reportError, which halts a client.
                    if (projectileCount < 0 || projectileCount > this.projectiles.length) {
                        this.reportError(null, "OutOfSynch in StateStrela ", slot);
                        return;
                    }
                    this.projectileCount = projectileCount;
                    for (int i = 0; i < this.projectileCount; i++) {
                        // Java evaluates arguments left to right, so the five reads take x, y,
                        // kind, angle and speed in the order they were written.
                        this.projectiles[i] = new Projectile(
                            in.readShort(), in.readShort(), in.readShort(),
                            in.readShort(), i, 0, in.readShort()
                        );

                        // Kind 55 uses spawnTime as a call counter in updateProjectile, so the
                        // counter and the frame restart at 0. Kind 53 gets the current time, as
                        // command 6 gives every kind other than 55.
                        if (this.projectiles[i].kind == 55) {
                            this.projectiles[i].frame = 0;
                            this.projectiles[i].spawnTime = 0L;
                        } else if (this.projectiles[i].kind == 53) {
                            this.projectiles[i].spawnTime = System.currentTimeMillis();
                        }
                    }

                    byte bonusCount = in.readByte();
                    // The same size check for bonuses, against the array the level file sized.
                    if (bonusCount < 0 || bonusCount > this.bonuses.length) {
                        this.reportError(null, "OutOfSynch in StateBonus ", slot);
                        return;
                    }
                    this.bonusCount = bonusCount;
                    for (int i = 0; i < this.bonusCount; i++) {
                        this.bonuses[i] = new Sprite(in.readShort(), in.readShort(), in.readShort());
                        this.bonuses[i].frameA = in.readByte();
                    }
                }

                return;
            }

            // Per-frame state of one unit, which the host sends with command 2 for each live unit.
            if (command == 2) {
                this.readPlayer(in, slot, command);
                return;
            }

            // A key press relayed from the client in that slot and applied to the unit that slot
            // controls. Codes 100 and 101 are followed by a weapon byte that is stored on that
            // unit.
            if (command == 3) {
                byte effectType = in.readByte();
                game.canvas.pressKey(effectType, game.hub.getSlotInfo(slot)[1]);

                if (effectType == 100 || effectType == 101) {
                    this.players[game.hub.getSlotInfo(slot)[1]].weapon = in.readByte();
                }

                return;
            }

            // The matching key release, applied to the unit of the sending slot.
            if (command == 4) {
                game.canvas.releaseKey(
                    in.readByte(),
                    game.hub.getSlotInfo(slot)[1]
                );
                return;
            }

            // Destruction sent by the host's updateUnit as index and jumpHeight. On a client
            // updateUnit skips its health test, so the destruction effects always run here.
            if (command == 5) {
                byte playerIdx = in.readByte();
                this.players[playerIdx].jumpHeight = in.readByte();
                this.updateUnit(this.players[playerIdx], -1);
                return;
            }

            // A new shot goes into the next free slot. Java's left-to-right argument order makes
            // the reads follow the wire order, and the sixth value is read as a byte.
            if (command == 6) {
                this.projectiles[this.projectileCount] = new Projectile(
                    in.readShort(), in.readShort(), in.readShort(), in.readShort(),
                    this.projectileCount, in.readByte(), in.readShort()
                );

                // Kind 55 counts calls in spawnTime and so starts at 0. Every other kind gets the
                // current time.
                if (this.projectiles[this.projectileCount].kind == 55) {
                    this.projectiles[this.projectileCount].spawnTime = 0L;
                    this.projectiles[this.projectileCount].frame = 0;
                } else {
                    this.projectiles[this.projectileCount].spawnTime = System.currentTimeMillis();
                }

                // A client lowers its own ammo when one of its shots appears here and then moves
                // to the next usable weapon.
                if (this.projectiles[this.projectileCount].owner == this.localPlayerIndex) {
                    selectWeapon: {
                        if (!game.spectator) {
                            // Use up one shot of the current weapon, then move on to the next
                            // weapon that still has ammo (weapon 1 is skipped); if none is
                            // found, fall back to weapon 0
                            this.ammo[this.localPlayerIndex][this.players[this.localPlayerIndex].weapon]--;
                            byte startWeapon = this.players[this.localPlayerIndex].weapon;
                            do {
                                if (this.ammo[this.localPlayerIndex][this.players[this.localPlayerIndex].weapon] != 0
                                    && this.players[this.localPlayerIndex].weapon != 1) {
                                    break selectWeapon;
                                }
                                this.players[this.localPlayerIndex].weapon++;
                                if (this.players[this.localPlayerIndex].weapon >= 7) {
                                    this.players[this.localPlayerIndex].weapon = 0;
                                }
                            } while (this.players[this.localPlayerIndex].weapon != startWeapon);
                            this.players[this.localPlayerIndex].weapon = 0;
                        }
                    }
                    // The sound is chosen from the weapon selected after the reselection above.
                    if (game.soundOn) {
                        if (this.players[this.localPlayerIndex].weapon == 5) {
                            game.sounds.play(2, 1);
                        } else {
                            game.sounds.play(1, 1);
                        }
                    }
                }

                // The slot is filled before this check, so a write when projectileCount already
                // equals the array length throws instead. Reaching maxProjectiles after the
                // increment is reported as a desync.
                this.projectileCount++;
                if (this.projectileCount >= this.maxProjectiles) {
                    this.reportError(null, "OutOfSynch in CreateStrela ", slot);
                }

                return;
            }

            // Removal by index works only while both sides apply removals in the same order,
            // because each one moves the last entry into the freed slot.
            if (command == 7) {
                short idx = in.readShort();

                // An index outside the live range means the two sides disagree.
                if (idx < 0 || idx >= this.projectileCount) {
                    this.reportError(null, "OutOfSynch in ZrusStrela ", slot);
                    return;
                }

                boolean hit = in.readBoolean();
                this.removeProjectile(idx, hit, false);
                return;
            }

            // Bonus spawn from the host: position, kind and amount, written by run() as command 8.
            if (command == 8) {
                if (this.bonusCount < this.bonuses.length) {
                    this.bonuses[this.bonusCount] = null;
                    this.bonuses[this.bonusCount] = new Sprite(in.readShort(), in.readShort(), in.readShort());
                    this.bonuses[this.bonusCount].frameA = in.readByte();
                    this.bonusCount++;
                    return;
                }
                this.reportError(null, "OutOfSynch in BonusSpawn", slot);
                return;
            }

            // Pickup by the host: the player index and then the bonus index, read in that order
            // because Java evaluates the arguments left to right. applyBonus then removes the
            // bonus the same way the host did.
            if (command == 9) {
                this.applyBonus(this.players[in.readByte()], in.readByte());
                return;
            }

            // Flag events for mode 3. Event 0 returns a flag home, 1 gives it to the unit read
            // next, 2 sends it home after a capture, and 3 drops it at the position read next.
            if (command == 10) {
                byte eventType = in.readByte();

                if (eventType == 0) {
                    byte team = in.readByte();
                    this.flagCarriers[team] = -1;

                    // Team 0's home is the first waypoint and team 1's is the last, as in
                    // loadLevel.
                    if (team == 0) {
                        this.flagX[0] = this.waypoints[0][0];
                        this.flagY[0] = this.waypoints[0][1];
                        game.canvas.showNotice(TextResources.textRedFlag + TextResources.textReturned);
                    } else {
                        this.flagX[1] = this.waypoints[this.waypoints.length - 1][0];
                        this.flagY[1] = this.waypoints[this.waypoints.length - 1][1];
                        game.canvas.showNotice(TextResources.textBlueFlag + TextResources.textReturned);
                    }
                } else if (eventType == 1) {
                    byte team = in.readByte();
                    this.flagCarriers[team] = in.readByte();

                    if (team == 0) {
                        game.canvas.showNotice(TextResources.textRedFlag + TextResources.textTaken);
                    } else {
                        game.canvas.showNotice(TextResources.textBlueFlag + TextResources.textTaken);
                    }
                } else if (eventType == 2) {
                    byte team = in.readByte();
                    this.flagCarriers[team] = -1;

                    if (team == 0) {
                        this.flagX[0] = this.waypoints[0][0];
                        this.flagY[0] = this.waypoints[0][1];
                        game.canvas.showNotice(TextResources.textRedScores);
                    } else {
                        this.flagX[1] = this.waypoints[this.waypoints.length - 1][0];
                        this.flagY[1] = this.waypoints[this.waypoints.length - 1][1];
                        game.canvas.showNotice(TextResources.textBlueScores);
                    }
                } else if (eventType == 3) {
                    // The host sends this from updateUnit when a carrier dies, with the spot where
                    // the flag now lies.
                    byte team = in.readByte();
                    this.flagCarriers[team] = -1;
                    this.flagX[team] = in.readShort();
                    this.flagY[team] = in.readShort();
                }

                return;
            }

            // Item events for mode 4. A leading 0 means the unit read next now carries the item.
            // Any other value means that unit lost it and the item lies at the position that
            // follows.
            if (command == 11) {
                if (in.readByte() == 0) {
                    this.item.kind = -1;
                    this.players[in.readByte()].hasItem = true;
                } else {
                    this.item.kind = 0;
                    this.players[in.readByte()].hasItem = false;
                    this.item.posX = in.readShort();
                    this.item.posY = in.readShort();
                }

                return;
            }

            // Notices: 0 (joined) and 1 (left) carry a name, 2 carries nothing, and 3 and 4 carry
            // the name of a player moved to the red or the blue team.
            if (command == 12) {
                switch (in.readByte()) {
                    case 0:
                        game.canvas.showNotice(in.readUTF() + " " + TextResources.textJoined);
                        break;
                    case 1:
                        game.canvas.showNotice(in.readUTF() + " " + TextResources.textLeft);
                        break;
                    case 2:
                        game.canvas.showNotice(TextResources.textNoTeamChange);
                        break;
                    case 3:
                        game.canvas.showNotice(in.readUTF() + TextResources.textMovedTo + TextResources.textRedTeam);
                        break;
                    case 4:
                        game.canvas.showNotice(in.readUTF() + TextResources.textMovedTo + TextResources.textBlueTeam);
                        break;
                    default:
                        break;
                }

                this.game.canvas.repaint();
                return;
            }

            // A team scored in mode 2; run() on the host sends this when one side has no live unit
            // left.
            if (command == 13) {
                if (in.readByte() == 0) {
                    game.canvas.showNotice(TextResources.textRedScores);
                } else {
                    game.canvas.showNotice(TextResources.textBlueScores);
                }

                // The host also empties projectiles when a round is scored, so both sides clear
                // their shots together.
                this.projectileCount = 0;
                return;
            }

            // Element 2 of a slot's info is the lag flag that run() checks. Clients send 1 here
            // after opening the score table or the player list.
            if (command == 14) {
                game.hub.getSlotInfo(slot)[2] = in.readByte();
                return;
            }

            // On the host the request is answered with names (modes 0 and 4 only) and one score
            // byte per player. On a client the same fields are read and the table is shown.
            if (command == 15) {
                if (game.hub.isServing()) {
                    ByteArrayOutputStream baosRelay = new ByteArrayOutputStream();
                    DataOutputStream dosRelay = new DataOutputStream(baosRelay);
                    dosRelay.writeByte(15);

                    if (game.gameMode == 0 || game.gameMode == 4) {
                        for (int g = 0; g < game.playerCount; g++) {
                            dosRelay.writeUTF(this.playerNames[g]);
                        }
                    }

                    for (int g = 0; g < game.playerCount; g++) {
                        // In team modes each player's entry is his team's score, so members of a
                        // team repeat the same value.
                        dosRelay.writeByte(scores[isTeamMode(game.gameMode) ? players[g].team : g]);
                    }

                    dosRelay.flush();
                    game.hub.sendBufferTo(baosRelay, slot);
                    return;
                }

                if (game.gameMode == 0 || game.gameMode == 4) {
                    for (int k = 0; k < game.playerCount; k++) {
                        this.playerNames[k] = in.readUTF();
                    }
                }

                for (int k = 0; k < game.playerCount; k++) {
                    // The reads mirror the host's writes above, under the same mode checks.
                    this.scores[isTeamMode(game.gameMode) ? players[k].team : k] = in.readByte();
                }

                this.game.canvas.scoreTable = true;
                this.inMenu = true;

                this.game.canvas.repaint();
                game.hub.sendToAll(14, 1);
                return;
            }

            // The same exchange for the player list, with names only.
            if (command == 16) {
                if (game.hub.isServing()) {
                    ByteArrayOutputStream baosRelay = new ByteArrayOutputStream();
                    DataOutputStream dosRelay = new DataOutputStream(baosRelay);
                    dosRelay.writeByte(16);

                    for (int g = 0; g < game.playerCount; g++) {
                        dosRelay.writeUTF(this.playerNames[g]);
                    }

                    dosRelay.flush();
                    game.hub.sendBufferTo(baosRelay, slot);
                    return;
                }

                for (int k = 0; k < game.playerCount; k++) {
                    this.playerNames[k] = in.readUTF();
                }

                this.game.canvas.playerList = true;
                this.inMenu = true;

                this.game.hub.sendToAll(14, 1);
                this.game.canvas.repaint();
                return;
            }

            // New round from the host. The level settings follow, with a level number only when
            // the next byte is 0.
            if (command == 17) {
                // the client's next round keeps the names and teams, as the host's does
                this.rematch = true;
                game.fixedWeapon = in.readByte();

                if (in.readByte() == 0) {
                    game.levelNumber = in.readByte();
                }

                game.gameMode = in.readByte();
                game.playerCount = in.readByte();
                game.fragLimit = in.readByte();

                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}

                // While a loop of run() is still going, exitCode 2 ends it and its final switch
                // starts the load on a new thread. Otherwise the load thread starts here. Either
                // way loadLevel waits for idle before it begins.
                if (this.exitCode == -1) {
                    this.exitCode = 2;
                } else {
                    Thread loader = new Thread(this);
                    loader.setPriority(Thread.MAX_PRIORITY);
                    loader.start();
                }

                game.canvas.showNotice(TextResources.textNewRound);
                return;
            }

            // New frag limit from the host, shown to the user.
            if (command == 18) {
                game.fragLimit = in.readByte();
                game.canvas.showNotice(TextResources.textFragLimit + game.fragLimit);
                return;
            }

            // Leave message. The host drops only that client, while a client treats it as the end
            // of the hosted game and halts.
            if (command == 19) {
                if (game.hub.isServing()) {
                    this.disconnect(slot);
                    return;
                }

                game.hub.disconnectAll();
                game.showDialog(TextResources.textInfo, TextResources.textHostEnded, 1, 8);
                this.halted = true;
                return;
            }

            // Game over from the host with names and final scores. exitCode 1 then ends the loop
            // and shows the end screen.
            if (command == 20) {
                for (int k = 0; k < game.playerCount; k++) {
                    this.playerNames[k] = in.readUTF();
                    this.scores[isTeamMode(game.gameMode) ? players[k].team : k] = in.readByte();
                }

                this.exitCode = 1;
                return;
            }

            // Rename of the player on the sending slot.
            if (command == 22) {
                this.playerNames[game.hub.getSlotInfo(slot)[1]] = in.readUTF();
                return;
            }

            // Switches this device between spectating and playing.
            if (command == 23) {
                if (in.readByte() == 1) {
                    game.spectator = true;
                } else {
                    game.spectator = false;
                }

                return;
            }

            // Team change request from a client; changeTeam answers with a notice.
            if (command == 24) {
                this.changeTeam(
                    game.hub.getSlotInfo(slot)[1],
                    slot
                );
                return;
            }

            // Command 21 carries no payload and is accepted silently. Each side sends it when
            // nothing else is queued, so the other side always finds data to read in run().
            if (command != 21) {
                SaveStore.saveError("Unknown command " + command);
                return;
            }

            return;

        } catch (Exception ex) {
            this.reportError(ex, " cought in BTReaded (code=" + command + ")", slot);
        }
    }

    /**
     * Writes one unit in the layout readPlayer expects. The host calls this with command 2 for
     * every live unit each frame, and a client calls it with command 1 after loading to start the
     * full-state exchange.
     */
    public void sendUnitState(Turret turret, int command, int slot, boolean event) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            // command is written as the leading byte, and slot selects the receiving client. slot
            // is also passed to reportError, so a failed send disconnects that client on the server.
            dout.writeByte(command);
            dout.writeByte(turret.index);
            dout.writeBoolean(turret.hasItem);
            dout.writeByte(turret.jumpHeight);
            dout.writeByte(turret.throttle);
            dout.writeBoolean(turret.shielded);
            dout.writeShort(turret.posX);
            dout.writeShort(turret.posY);
            dout.writeBoolean(turret.stunned);
            dout.writeBoolean(turret.timerStarted);
            dout.writeByte(turret.direction);
            dout.writeByte(turret.team);

            // The extended block is sent only by the server, and only for the unit the receiving
            // client controls (element 1 of its client info). Other receivers get baseAngle only when
            // command is 1.
            if (Main.hub.isServing() &&
                    (turret.index == Main.hub.getSlotInfo(slot)[1])) {

                // Written in the order of readPlayer's extended block: health, team score, jump
                // and turbo energy, speed, throttle, baseAngle and the ammo of slot 6.
                dout.writeByte(turret.health);
                dout.writeByte(scores[players[turret.index].team]);
                dout.writeShort(jumpEnergy[turret.index]);
                dout.writeShort(turboEnergy[turret.index]);
                dout.writeShort(turret.speed);
                dout.writeByte(turret.throttle);
                dout.writeShort(turret.baseAngle);
                dout.writeByte(ammo[turret.index][6]);
            } else if (command == 1) {
                dout.writeShort(turret.baseAngle);
            }

            dout.flush();

            Main.hub.sendBufferTo(bout, slot);
        } catch (Exception ex) {
            reportError(ex, " cought in SentPlayer ", slot);
        }
    }

    /**
     * Builds a one-line report, prints and saves it, then recovers. The host drops the slot
     * (disconnect ignores -1), and a client shows the text and halts.
     */
    public void reportError(Throwable ex, String s, int slot) {
        if (ex != null) {
            // The class name is cut after the last dot of the Class text. Example: an IOException
            // with message "closed", s " cought in X " and slot 2 give "IOException cought in X :
            // closed(2)".
            String name = ex.getClass() + "";
            name = name.substring(name.lastIndexOf('.') + 1, name.length());
            s = name + s;
            String message = ex.getMessage();
            if ((message != null) && (message.length() > 0)) {
                s = s + ": " + message;
            }

        }
        // A negative slot adds no "(slot)" suffix.
        if (slot > -1) {
            s = s + "(" + slot + ")";
        }
        System.out.println(s);
        SaveStore.saveError(s);

        // On the host a report with slot -1 is only logged, since disconnect returns at once for a
        // negative slot.
        if (Main.hub.isServing()) {
            disconnect(slot);
        } else {
            game.showDialog(TextResources.textInfo, s, 1, 7);
            halted = true;
        }
    }

    /**
     * Any team other than 0 or 1 yields false.
     */
    public boolean isFlagHome(int team) {
        // side 0 starts at the first path point, side 1 at the last one
        boolean home = (flagCarriers[team] == -1)
                && ((((team == 0) && (flagX[0] == waypoints[0][0]) && (flagY[0] == waypoints[0][1])) ? 1 : 0) |
                (((team == 1) && (flagX[1] == waypoints[(waypoints.length - 1)][0]) && (flagY[1] == waypoints[(waypoints.length - 1)][1])) ? 1 : 0)) != 0;

        // A flag counts as home only when no unit carries it and it sits exactly on its base
        // waypoint. A dropped flag anywhere else is away.
        return home;
    }

    /**
     * Rebuilds a value that the burst code stored as two signed bytes. Example: 200 is stored as 0
     * and (byte) 200, which is -56. Adding 256 turns the low byte back into 200, and 0 * 256 + 200
     * gives 200.
     */
    public short combineBytes(int high, int low) {
        if (high < 0) {
            high += 256;
        }
        if (low < 0) {
            low += 256;
        }

        // The short cast keeps the result in 16 bits. Example: high 1 and low 44 give 300.
        return (short) (high * 256 + low);
    }

    /**
     * True when the line a*x + b*y + c = 0 crosses the box along either of its diagonals, and
     * checkSegment does not find the scaled end point and the scaled box centre on or across the
     * line.
     */
    public boolean checkShot(int lineA,
            int lineB, int lineC,
            int dx, int dy,
            int fromX, int fromY,
            int toX, int toY,
            int left, int top,
            int right, int bottom) {

        // Centre coordinates are multiplied by 10 before halving, so left=3 and right=4 give 35 and
        // keep the half unit.
        return
                (!checkSegment(lineA, lineB, lineC,
                toX * 10, toY * 10,
                10 * (left + right) / 2, 10 * (top + bottom) / 2))

                &&
                (checkSegment(lineA, lineB, lineC,
                left, top,
                right, bottom) ||
                checkSegment(lineA, lineB, lineC,
                right, top,
                left, bottom));
    }

    // Picks the nearest enemy unit and leaves the offset to it in Main.aimDx / Main.aimDy.
    public int findClosestOpponent(int unit) {
        // Unit 0 is the starting candidate. If the unit is dead or no enemy is found, 0 is returned
        // with offsets to unit 0.
        int index = 0;

        Main.aimDx = 0;
        Main.aimDy = 0;

        // The loop starts at 1, so unit 0 is never tested as a candidate and only serves as the
        // start. A candidate must not be the unit itself, must be on another team, and the
        // searching unit must be alive.
        for (int i = 1; i < Main.playerCount; i++) {
            if ((i != players[unit].index) && (players[unit].team != players[i].team)
                    &&
                    (!players[unit].dead)) {

                // aimDx and aimDy are recomputed for the current candidate on each pass, so s2
                // below is always that candidate's squared distance.
                Main.aimDx = (short)
                        (players[index].posX + players[index].frameA / 2
                        - (players[unit].posX + players[unit].frameA / 2));
                Main.aimDy = (short)
                        (players[index].posY + players[index].frameB / 2
                        - (players[unit].posY + players[unit].frameB / 2));

                // This offset runs from the candidate to the unit, the reverse of aimDx; the
                // squares below make the sign irrelevant.
                int dx = players[unit].posX + players[unit].frameA / 2
                        - (players[i].posX + players[i].frameA / 2);
                int dy = players[unit].posY + players[unit].frameB / 2
                        - (players[i].posY + players[i].frameB / 2);

                int s1 = dx * dx + dy * dy;

                int s2 = Main.aimDx * Main.aimDx + Main.aimDy * Main.aimDy;
                // A candidate on the unit's own team is always replaced. s2 is the squared distance
                // to the current candidate.
                if ((players[unit].team == players[index].team) | (s1 < s2)) {
                    index = i;
                }
            }

        }

        // Recomputed because the last loop step may have changed index. The offset is the target
        // centre minus the centre of the unit.
        Main.aimDx = (short)
                (players[index].posX + players[index].frameA / 2 - (players[unit].posX + players[unit].frameA / 2));
        Main.aimDy = (short)
                (players[index].posY + players[index].frameB / 2 - (players[unit].posY + players[unit].frameB / 2));

        // Callers detect "no enemy" from the result. The mode 3 AI checks whether its team equals
        // the unit's own, and the general AI checks whether it is 0.
        return index;
    }


	/**
	 * Reads the level file, rebuilds all per-match state and places every unit. The calling thread
	 * blocks until the engine is idle, and in the tutorial until infoShown is cleared.
	 */
	public void loadLevel() {
		System.gc();
		// First start of a session: reset the connection and log the device limit
		if (game.needsSetup) {
			game.canvas.detach(game.canvas);
			game.selectedIndex = -1;
			game.menuOpen = false;
			game.connecting = false;
			game.resetConnection();
			SaveStore.clearErrorStore();
			try {
				SaveStore.saveError("MAX_DEVICES="
						+ game.hub.localDevice
								.getProperty("bluetooth.connected.devices.max"));
			} catch (Exception e) {
				SaveStore.saveError("error in getProperty");
			}
		}
		// Marked not ready while shared state is rebuilt; set ready again near the end, before the
		// rematch handling.
		GameCanvas.levelReady = false;
		GameCanvas.active = false;
		inMenu = false;

		// Names and teams are saved before players is replaced, because a rematch keeps them from
		// the previous match.
		byte[] oldTeams = null;
		String[] oldNames = null;
		if (rematch) {
			oldTeams = new byte[players.length];
			oldNames = new String[players.length];
			for (int i = 0; i < players.length; i++) {
				oldTeams[i] = players[i].team;
				oldNames[i] = playerNames[i];
			}
			// On a rematch the host makes every slot but its own a bot, and a client adds none.
			if (game.hub.isServing()) {
				game.botCount = game.playerCount - 1;
			} else {
				game.botCount = 0;
			}
		}
		if (!game.offline) {
			game.canvas.consoleState = -1;
			// Console input and every console line start empty.
			GameCanvas.consoleInput = new String();
			// One console line per small-font line height within half the screen.
			GameCanvas.consoleLines = new String[game
					.divide(game.screenHeight / 2,
							Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight())];
			for (int i = 0; i < GameCanvas.consoleLines.length; i++) {
				GameCanvas.consoleLines[i] = new String();
			}

			String levelName;
			if (nameDefined) {
				levelName = game.customLevelName;
			} else {
				// levelNumber is 1-based, so level 1 reads levelNames[0].
				levelName = "'"
						+ TextResources.levelNames[game.levelNumber - 1]
						+ "'";
			}
			game.canvas.addMessage("Graphics loaded; Sounds loaded; Map "
					+ levelName + " loaded;");

			// modes is indexed by gameMode, 0 to 4.
			String[] modes = new String[] { TextResources.textDeathmatch,
					TextResources.textTeamDeathmatch, TextResources.textClanWar,
					TextResources.textCaptureFlag, TextResources.textTag };
			game.canvas.addMessage("" + modes[game.gameMode] + " mode set; "
					+ game.playerCount + " player count set; " + game.fragLimit
					+ " frag limit set; Game cycle initiated;");

			// The canvas's pending choices override the settings after the console lines above
			// were written, so those lines show the earlier values. A new player count also makes
			// all but one player a bot.
			if (GameCanvas.pendingPlayerCount > -1) {
				game.playerCount = GameCanvas.pendingPlayerCount;
				game.botCount = game.playerCount - 1;
			}
			if (GameCanvas.pendingGameMode > -1) {
				game.gameMode = GameCanvas.pendingGameMode;
			}
		}

		// Busy-waits with 1 ms sleeps until idle is set by another thread.
		while (!idle) {
			try {
				Thread.sleep(1);
			} catch (Exception ignored) {
			}
		}
		try {
			// Waits a further 160 ms, two 80 ms steps, after idle is seen.
			Thread.sleep(80 * 2);
		} catch (Exception ignored) {
		}

		GameCanvas.barLength = 0;
		if (!game.offline) {
			game.menuOpen = false;
			// Online, game.localPlayer follows the index the host assigned.
			game.localPlayer = localPlayerIndex;
		}
		game.showScores = false;
		game.showChat = false;
		game.showMenu = false;

		RecordStore rs = null;
		DataInputStream dis = null;
		try {
			// Custom maps come from a record store, built-in ones from a resource
			if (nameDefined) {
				// If the store cannot be opened, dis stays null and the first read below throws,
				// which leads to the main menu.
				try {
					rs = RecordStore.openRecordStore(game.customLevelName, false);
					ByteArrayInputStream bais = new ByteArrayInputStream(
							rs.getRecord(1));
					dis = new DataInputStream(bais);
				} catch (RecordStoreNotFoundException ignored) {
				} catch (RecordStoreException ignored) {
				}
			} else {
				// Built-in levels are resources named /level1.lvl, /level2.lvl and so on, by
				// levelNumber.
				dis = new DataInputStream(
						getClass().getResourceAsStream(
								"/level" + game.levelNumber + ".lvl"));
			}

			// The file holds, in order: the bonus slot count and their centres, the counts of
			// walls, obstacles and scenery, then their sprites, land areas, tile layers and
			// waypoints. Every count is one signed byte.
			bonuses = new Sprite[dis.readByte()];
			spawnPoints = new short[bonuses.length][2];
			for (int i = 0; i < bonuses.length; i++) {
				spawnPoints[i][0] = dis.readShort();
				spawnPoints[i][1] = dis.readShort();
			}

			byte allyCount = dis.readByte();
			byte enemyCount = dis.readByte();
			byte hazardCount = dis.readByte();
			walls = new Sprite[allyCount];
			obstacles = new Sprite[enemyCount];
			scenery = new Sprite[hazardCount];
			for (int i = 0; i < allyCount; i++) {
				// Each sprite is x, y and a kind byte stored 100 below its kind, so a file value
				// of 0 becomes kind 100.
				walls[i] = new Sprite(dis.readShort(), dis.readShort(),
						dis.readByte() + 100);
			}
			for (int i = 0; i < enemyCount; i++) {
				obstacles[i] = new Sprite(dis.readShort(), dis.readShort(),
						dis.readByte() + 100);
				// Kind 100 obstacles start at frame 0; run() later cycles frameB of random
				// obstacles from 0 to 3.
				if (obstacles[i].kind == 100) {
					obstacles[i].frameB = 0;
				}
			}
			for (int i = 0; i < hazardCount; i++) {
				scenery[i] = new Sprite(dis.readShort(), dis.readShort(),
						dis.readByte() + 100);
			}

			// Each land area is four shorts, left, top, right and bottom, the order every range
			// check in this class uses.
			landAreas = new short[dis.readByte()][4];
			for (int i = 0; i < landAreas.length; i++) {
				for (int j = 0; j < 4; j++) {
					landAreas[i][j] = dis.readShort();
				}
			}

			tileLayers = new short[dis.readByte()][][];
			for (int i = 0; i < tileLayers.length; i++) {
				// Each layer starts with its own count byte, followed by that many x, y pairs.
				tileLayers[i] = new short[dis.readByte()][2];
				for (int j = 0; j < tileLayers[i].length; j++) {
					for (int k = 0; k < 2; k++) {
						tileLayers[i][j][k] = dis.readShort();
					}
				}
			}

			waypoints = new short[dis.readByte()][2];
			for (int i = 0; i < waypoints.length; i++) {
				waypoints[i][0] = dis.readShort();
				waypoints[i][1] = dis.readShort();
			}
			// Mode 3 places its two bases at the first and last waypoint
			if (game.gameMode == 3) {
				flagCarriers = new int[] { -1, -1 };
				flagX = new int[2];
				flagY = new int[2];
				// Host and offline games put the flags at the bases. A client holds zeros until
				// the command 1 reply brings the real positions.
				if (game.offline | game.hub.isServing()) {
					flagX[0] = waypoints[0][0];
					flagY[0] = waypoints[0][1];
					flagX[1] = waypoints[waypoints.length - 1][0];
					flagY[1] = waypoints[waypoints.length - 1][1];
				} else {
					flagX[0] = 0;
					flagY[0] = 0;
					flagX[1] = 0;
					flagY[1] = 0;
				}
			} else {
				waypoints = null;
			}
		} catch (Exception e) {
			// A failed read prints the trace and shows the main menu, and the rest of the setup is
			// not done.
			e.printStackTrace();
			game.display.setCurrent(game.mainMenu);
			return;
		} finally {
			if (nameDefined) {
				try {
					// Only the custom-level path opens a record store.
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException ignored) {
				} catch (RecordStoreException ignored) {
				} catch (NullPointerException ignored) {
				}
			}
			// The NullPointerException catch covers dis still being null after a failed open.
			try {
				dis.close();
			} catch (IOException ignored) {
			} catch (NullPointerException ignored) {
			}
		}

		System.gc();
		// Key and jump/turbo flags are sized for the new player count and start cleared.
		game.turnRight = new boolean[game.playerCount];
		game.turnLeft = new boolean[game.playerCount];
		game.autoFire = new boolean[game.playerCount];
		jumpHeld = new boolean[game.playerCount];
		turboHeld = new boolean[game.playerCount];
		for (int i = 0; i < game.playerCount; i++) {
			game.turnRight[i] = false;
			game.turnLeft[i] = false;
			game.autoFire[i] = false;
			jumpHeld[i] = false;
			turboHeld[i] = false;
		}
		System.gc();

		// Mode 2 turns pickups off.
		if (game.gameMode == 2) {
			game.pickupsEnabled = false;
		}

		hitEffects = new Vector();
		bursts = new Vector();
		trail = new Vector();

		bonusCount = 0;
		blinkPhase = 0;
		projectileCount = 0;
		// Example: 4 players allow 60 shots at once.
		maxProjectiles = game.playerCount * 15;
		projectiles = new Projectile[maxProjectiles];
		players = new Turret[game.playerCount];
		// Modes 1, 2 and 3 keep one score per team and the others one per player, the same split
		// isTeamMode makes.
		if (game.gameMode == 3 | game.gameMode == 1 | game.gameMode == 2) {
			scores = new int[] { 0, 0 };
		} else {
			scores = new int[game.playerCount];
		}
		game.canvas.reset(0);
		playerNames = new String[game.playerCount];
		ammo = new byte[game.playerCount][];
		turboEnergy = new short[game.playerCount];
		jumpEnergy = new short[game.playerCount];
		// Every player starts with 166 turbo and 100 jump energy. Outside mode 2 the slots get 10,
		// 3, 10, 10, 1, 50 and 2 shots. Mode 2 raises slots 0, 2, 3 and 5 to 99 and leaves one in
		// slot 6.
		for (int i = 0; i < ammo.length; i++) {
			turboEnergy[i] = 166;
			jumpEnergy[i] = 100;
			ammo[i] = new byte[7];
			if (game.gameMode != 2) {
				ammo[i][0] = 10;
				ammo[i][1] = 3;
				ammo[i][2] = 10;
				ammo[i][3] = 10;
				ammo[i][4] = 1;
				ammo[i][5] = 50;
				ammo[i][6] = 2;
			} else {
				ammo[i][0] = 99;
				ammo[i][1] = 3;
				ammo[i][2] = 99;
				ammo[i][3] = 99;
				ammo[i][4] = 1;
				ammo[i][5] = 99;
				ammo[i][6] = 1;
			}
			// Only the fixed weapon keeps its stock
			if (!game.offline) {
				if (game.fixedWeapon != -1) {
					for (int j = 0; j < 7; j++) {
						if (j != game.fixedWeapon) {
							ammo[i][j] = 0;
						}
					}
				}
			}
			if (game.tutorial) {
				// Example: tutorial level 3 keeps weapons 0 to 2 and empties 3 to 6. Levels 1 and
				// 2 then also get 60 shots for weapon 0.
				for (int j = game.levelNumber; j < 7; j++) {
					ammo[i][j] = 0;
				}
				if (game.levelNumber <= 2) {
					ammo[i][0] = 60;
				}
			}
		}
		// Placeholders start dead, and respawnUnit reads the weapon and team of the object it
		// replaces from them.
		for (int i = 0; i < game.playerCount; i++) {
			players[i] = new Turret(0, 0, 0, false, i, game);
			players[i].dead = true;
		}
		if (!game.hub.isServing()) {
			// A client spawns every unit locally so that each has a real object, then zeroes the
			// positions of all but its own until state packets from the host arrive.
			for (int i = 0; i < game.playerCount; i++) {
				respawnUnit(i, false);
				if (i != localPlayerIndex) {
					players[i].posX = 0;
					players[i].posY = 0;
				}
			}
		}
		for (int i = 0; i < game.playerCount; i++) {
			if (game.offline | game.hub.isServing()) {
				System.gc();
				// The last botCount indices are bots. Example: 4 players with 3 bots make indices
				// 1 to 3 bots and leave index 0 human.
				respawnUnit(i, i >= (game.playerCount - game.botCount));
				players[i].weapon = 0;

				if (game.gameMode != 3 && game.gameMode != 1
						&& game.gameMode != 2) {
					scores[i] = 0;
				}

				// Bots get a random name not taken by an earlier player
				if (i >= (game.playerCount - game.botCount)) {
					// Names are compared with ==, which matches here because every bot name is an
					// element of the same botNames array. The loop needs at least as many bot
					// names as bots, or it repeats without end.
					do {
						playerNames[i] = TextResources.botNames[game.nextRandom()
								% TextResources.botNames.length];
						boolean match = false;
						for (int k = 0; k < i; k++) {
							if (playerNames[i] == playerNames[k]) {
								match = true;
							}
						}
						if (!match) {
							break;
						}
					} while (true);
				} else {
					// Human slots on the host start with the host's own name; commands 0 and 22
					// later set a joining player's name.
					playerNames[i] = game.playerName;
				}

				if (!game.offline) {
					if (game.fixedWeapon != -1) {
						players[i].weapon = (byte) game.fixedWeapon;
					}
				}
			} else {
				// A client selects the fixed weapon only for its own unit; the others take theirs
				// from state packets.
				if (i == localPlayerIndex) {
					if (game.fixedWeapon != -1) {
						players[i].weapon = (byte) game.fixedWeapon;
					}
				}
			}
		}

		// The original names start as a copy of the player names.
		this.originalNames = new String[game.playerCount];
		System.arraycopy(playerNames, 0, this.originalNames, 0, game.playerCount);

		System.gc();
		game.canvas.layout();
		game.canvas.prepare();
		// The view starts centred on the local unit.
		centerView(players[localPlayerIndex].posX,
				players[localPlayerIndex].posY,
				players[localPlayerIndex].frameA,
				players[localPlayerIndex].frameB);

		// Mode 4: place the item at a random free spot inside a random area
		if (game.gameMode == 4) {
			// The item's box, of the item size, is kept inside the chosen area. Each area
			// must be larger than the item on both axes, or the modulo fails. The draw repeats
			// until the box hits no obstacle.
			do {
				int block = game.nextRandom() % landAreas.length;
				// Example: for a non-negative random value r, area {0, 0, 200, 100} and an item of
				// 20 by 10 place its corner at x = r % 180 and y = r % 90, so the whole box stays
				// inside.
				item = new Sprite(
						landAreas[block][0]
								+ (game.nextRandom() % (landAreas[block][2] - landAreas[block][0] - GameCanvas.itemWidth)),
						landAreas[block][1]
								+ (game.nextRandom() % (landAreas[block][3] - landAreas[block][1] - GameCanvas.itemHeight)),
						0);
				if (!game.offline) {
					// Clients park the item at 0, 0 until the host's state arrives.
					if (!game.hub.isServing()) {
						item.posX = 0;
						item.posY = 0;
					}
				}
				item.frameA = (short) GameCanvas.itemWidth;
				item.frameB = (short) GameCanvas.itemHeight;
			} while (hitsObstacle(item));
		}

		// -1 marks a running match for run() and the packet handlers.
		exitCode = -1;
		halted = false;
		GameCanvas.playerList = false;
		GameCanvas.altKeyHeld = false;
		// The turn times start at 0, so the first turn is not delayed.
		lastTurnTimes = new long[game.playerCount];
		lastBlinkTime = System.currentTimeMillis();
		lastBonusSpawnTime = System.currentTimeMillis();
		if (game.tutorial) {
			missionInfo = buildGameInfo();
		}
		GameCanvas.gameState = 1;
		GameCanvas.font = null;

		GameCanvas.levelReady = true;
		if (game.needsSetup) {
			game.canvas.attach(game.canvas);
			game.needsSetup = false;
		}

		if (rematch) {
			rematch = false;

			// Example: 4 old players and a new count of 2 restore the first two names and, where
			// allowed, the first two teams.
			int count = Math.min(oldTeams.length, game.playerCount);
			for (int i = 0; i < count; i++) {
				playerNames[i] = oldNames[i];
			}
			boolean isClient = !game.hub.isServing();
			boolean bothTeamModes;
			if (isTeamMode(lastGameMode)) {
				if (isTeamMode(game.gameMode)) {
					bothTeamModes = true;
				} else {
					bothTeamModes = false;
				}
			} else {
				bothTeamModes = false;
			}
			// Clients always restore the teams. The host restores them only when isTeamMode holds for
			// both lastGameMode and the current mode.
			if (isClient | bothTeamModes) {
				for (int i = 0; i < count; i++) {
					players[i].team = oldTeams[i];
				}
			}
		}

		if (!game.offline) {
			if (!game.hub.isServing()) {
				// The client reports its fresh spawn with command 1, and the host answers with the
				// full state.
				sendUnitState(players[localPlayerIndex], 1, 0, false);
			}
		}

		if (game.tutorial) {
			// In the tutorial one frame is drawn and flushed before loading blocks on infoShown.
			game.canvas.repaint();
			game.canvas.serviceRepaints();
		}

		if (game.tutorial) {
			infoShown = true;
			// Blocks until infoShown is cleared elsewhere. The tutorial status text is then
			// dropped.
			while (infoShown) {
				try {
					Thread.sleep(1);
				} catch (Exception ignored) {
				}
			}
			missionInfo = null;
		}

		System.gc();
	}

    /**
     * Circle test between two boxes. The radius is half of each width plus offset, and heights
     * only move the centres. Example: widths 20 and 30 with offset 0 give 25; centres 24 apart on
     * x give 576 < 625, which is a hit. Offset -15 shrinks that radius to 10.
     */
    public boolean circleHit(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2, int offset) {
        int radius1 = (width1 / 2) + (width2 / 2) + offset;
        int distanceX = (x1 + width1 / 2) - (x2 + width2 / 2);
        int distanceY = (y1 + height1 / 2) - (y2 + height2 / 2);

        return (distanceX * distanceX + distanceY * distanceY < radius1 * radius1);
    }

    /**
     * owner is the firing unit's index: it is skipped as a target, and its team and
     * name are used for the hit.
     */
    public boolean fireLaser(int x1, int y1, int rangeX, int rangeY, int owner) {
        int deltaX = rangeX - x1, deltaY = rangeY - y1;

        // line through both points as a * x + b * y + c = 0
        int a, b;
        // The coefficients are scaled by 100 to stay integers. Example: deltaX 10 and deltaY 20
        // give a = 100 and b = 100 * 10 / -20 = -50; the direction (10, 20) then gives 100 * 10 -
        // 50 * 20 = 0, so it runs along the line.
        if (deltaX == 0) {
            a = 100;
            b = 0;
        } else if (deltaY == 0) {
            a = 0;
            b = 100;
        } else {
            a = 100;
            b = 100 * deltaX / (y1 - rangeY);
        }

        // c puts the end point (rangeX, rangeY) exactly on the line.
        int c = -a * rangeX - b * rangeY;
        boolean victory = false;

        for (int i = 0; i < Main.playerCount; i++) {
            // Targets must be alive, not the shooter, unshielded and on the ground.
            if (!players[i].dead && i != owner && !players[i].shielded && players[i].jumpHeight == 0) {
                if (Main.friendlyFire | players[owner].team != players[i].team) {
                    if (!Main.damageDisabled && checkShot(a, b, c, deltaX, deltaY, x1, y1, rangeX, rangeY, players[i].posX, players[i].posY, players[i].posX + players[i].frameA, players[i].posY + players[i].frameB)) {

                        // A hit takes 100 health. updateUnit then destroys the unit with the
                        // shooter credited if health has reached zero or below.
                        players[i].health -= 100;

                        // Kill messages are posted only where Main.offline is false.
                        if (!Main.offline) {
                            Main.canvas.addMessage("'" + playerNames[i] + "' was killed by '" + playerNames[owner] + "' with LASER.");
                        }

                        updateUnit(players[i], owner);

                        if (i == localPlayerIndex) {
                            Main.canvas.setHealth(players[i].health);
                        }

                        victory = true;
                    }
                }
            }
        }

        return victory;
    }

    public boolean rectOverlap(int rectAX, int rectAY, int rectAWidth, int rectAHeight, int rectBX, int rectBY, int rectBWidth, int rectBHeight) {
        // Touching edges count as overlap, since only strict < and > separate the boxes. Example:
        // A at x 0 with width 10 overlaps B at x 10, but not B at x 11.
        if (!(rectAX + rectAWidth < rectBX | rectAX > rectBX + rectBWidth | rectAY + rectAHeight < rectBY | rectAY > rectBY + rectBHeight)) {
            return true;
        }
        return false;
    }

    public void collectBonus(Turret unit) {
        bonusLoop:
        for (int i = 0; i < bonusCount; i++) {
            // Bonus boxes use the shared bonusWidth and bonusHeight, since a bonus's frameA holds
            // its amount.
            if (rectOverlap(unit.posX, unit.posY, unit.frameA, unit.frameB, bonuses[i].posX, bonuses[i].posY, GameCanvas.bonusWidth, GameCanvas.bonusHeight)) {

                // Only the online host broadcasts the pickup: message 9,
                // then player index, then bonus index. writeByte keeps only the low 8 bits of
                // each.
                if (!Main.offline && Main.hub.isServing()) {
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(stream);
                        dos.writeByte(9);
                        dos.writeByte(unit.index);
                        dos.writeByte(i);
                        dos.flush();
                        Main.hub.sendBuffer(stream);
                    } catch (Exception err) {
                        reportError(err, " cought in WriteBonusZrus", -1);
                    }
                }

                // applyBonus moves the last bonus into slot i, and the loop then goes on to i + 1,
                // so the moved bonus is tested on a later call.
                applyBonus(unit, i);

                // Resetting the timer delays the next spawn to at least 5 s after this pickup.
                lastBonusSpawnTime = System.currentTimeMillis();
                // move the local player's selection past empty slots and slot 1
                if (unit.index == localPlayerIndex && unit.weapon == 0) {
                    // The label is needed. A plain continue would jump to the while test without
                    // changing weapon, and the loop would never end. Reaching weapon 7 with no
                    // usable slot resets the selection to 0.
                    do {
                        if (!(ammo[localPlayerIndex][unit.weapon] == 0 | unit.weapon == 1)) {
                            continue bonusLoop;
                        }
                        unit.weapon++;
                    } while (unit.weapon < 7);
                    unit.weapon = 0;
                }

            }
        }
    }

    /**
     * One overlap test serves both shots and contacts. The box is tested against every live unit
     * on the ground, with unitSlot as the owner. The result is true if any unit overlapped, even
     * when none was damaged.
     */
    public boolean applyExplosion(int blastX, int blastY, int blastWidth, int blastHeight, int projectileClass, int unitSlot, int cannonType, Turret mover, boolean damaging) {
        boolean unitHit = false;

        for (int u = 0; u < Main.playerCount; u++) {
            // The owner is skipped, except for classes 51 and 54, which can touch their own owner.
            if ((u != unitSlot | projectileClass == 51 | projectileClass == 54) && !players[u].dead && players[u].jumpHeight == 0
                    && rectOverlap(blastX, blastY, blastWidth, blastHeight, players[u].posX, players[u].posY, players[u].frameA, players[u].frameB)) {

                // Any cannonType other than 2 is a contact with mover. It returns on the first
                // unit found, so at most one unit is affected.
                if (cannonType != 2) {
                    if (mover != null) {
                        // The target loses mover's speed/4 and mover loses its speed/8.
                        // Example: speed 40 gives 10 and 5. Class -1 kills the target
                        // outright, or kills mover itself if the target cannot be damaged.
                        if (damaging) {
                            if (!players[u].shielded && !Main.damageDisabled) {
                                if (projectileClass != -1) {
                                    if (Main.friendlyFire | mover.team != players[u].team) {
                                        players[u].health -= mover.speed / 4;
                                    }
                                } else {
                                    players[u].health = 0;
                                }
                            } else if (projectileClass == -1) {
                                mover.health = 0;
                            }

                            // mover takes its share of the contact damage when unshielded, under
                            // the same team rule.
                            if (!mover.shielded && !Main.damageDisabled) {
                                if (Main.friendlyFire | mover.team != players[u].team) {
                                    mover.health -= mover.speed / 8;
                                }
                            }

                            // The target is credited to unitSlot and mover gets no killer. On the
                            // host updateUnit acts only when health has reached zero.
                            updateUnit(players[u], unitSlot);
                            updateUnit(mover, -1);

                            if (u == localPlayerIndex) {
                                Main.canvas.setHealth(players[u].health);
                            }
                        }

                        // Stunning is applied even when damaging is false.
                        if (mover.timerStarted) {
                            if ((Main.friendlyFire | mover.team != players[u].team) && !players[u].shielded) {
                                players[u].stunned = true;
                                players[u].throttle = 0;
                                players[u].stunTime = System.currentTimeMillis();
                            }
                        }
                    }

                    return true;
                }

                // Class 54 applies even to shielded units or with damage off, because it deals no
                // damage.
                if (projectileClass == 54 | (!Main.damageDisabled && !players[u].shielded)) {
                    if (Main.friendlyFire | players[unitSlot].team != players[u].team) {
                        int damage = 0;

                        switch (projectileClass) {
                            case 50:
                                damage = 25;
                                break;

                            case 51:
                                damage = 100;
                                break;

                            case 52:
                                damage = 50;
                                break;

                            case 53:
                                damage = 100;
                                break;

                            case 54:
                                // Below throttle 2, class 54 starts the drift that updatePlayer
                                // counts for 20 ticks, using the current move angle as reference.
                                if (players[u].throttle < 2) {
                                    players[u].driftTicks = 0;
                                    players[u].driftAngle = players[u].getMoveAngle();
                                }
                                break;

                            case 55:
                                damage = 2;
                                break;

                            default:
                                break;
                        }

                        // A bot's shot does half the damage, or a quarter to a bot, with a floor
                        // of 1. Example: 25 becomes 6, and 2 quartered becomes 1.
                        if (damage > 0 && players[unitSlot].isBot) {
                            if (players[u].isBot) {
                                damage /= 4;
                            } else {
                                damage /= 2;
                            }

                            if (damage == 0) {
                                damage = 1;
                            }
                        }

                        // Health is clamped at 0.
                        players[u].health -= damage;

                        if (players[u].health < 0) {
                            players[u].health = 0;
                        }

                        // A unit caught in its own class 51 blast gets no killer, so in mode 0
                        // updateUnit takes a point from it.
                        if (projectileClass == 51 && u == unitSlot) {
                            updateUnit(players[u], -1);
                        } else {
                            if (!Main.offline && players[u].health <= 0) {
                                // Indexed by class minus 50, so classes 50 to 55 map to entries 0
                                // to 5.
                                String[] weaponNames = new String[]{"ROCKET", "MINE", "HOMING_MISILE", "LASER", "", "FLAMETHROWER"};
                                Main.canvas.addMessage("'" + playerNames[u] + "' was killed by '" + playerNames[unitSlot] + "' with " + weaponNames[projectileClass - 50] + ".");
                            }

                            updateUnit(players[u], unitSlot);
                        }

                        if (u == localPlayerIndex) {
                            Main.canvas.setHealth(players[u].health);
                        }
                    }
                }

                // Set for every overlapping unit, whether or not it was damaged.
                unitHit = true;
            }
        }

        return unitHit;
    }

    public boolean hitsObstacle(Sprite bonus) {
        // The tested box is always bonusWidth by bonusHeight at the sprite's position, whatever
        // frame size the sprite carries; callers pass bonuses, the item and flags.
        boolean blocked = false;
        for (int i = 0; i < obstacles.length; i++) {
            // Obstacles are treated as squares of side frameA, the same as in
            // collidesWithAnything.
            if (rectOverlap(bonus.posX, bonus.posY, GameCanvas.bonusWidth, GameCanvas.bonusHeight, obstacles[i].posX, obstacles[i].posY, obstacles[i].frameA, obstacles[i].frameA)) {
                blocked = true;
                break;
            }
        }
        // Walls are tested with their own width and height.
        for (int i = 0; i < walls.length; i++) {
            if (rectOverlap(bonus.posX, bonus.posY, GameCanvas.bonusWidth, GameCanvas.bonusHeight, walls[i].posX, walls[i].posY, walls[i].frameA, walls[i].frameB)) {
                blocked = true;
                break;
            }
        }
        return blocked;
    }

    public boolean hitsWall(Projectile projectile) {
        boolean hit = false;
        // The first wall overlap ends the search.
        for (int i = 0; i < walls.length; i++) {
            if (rectOverlap(projectile.posX, projectile.posY, projectile.frameA, projectile.frameB, walls[i].posX, walls[i].posY, walls[i].frameA, walls[i].frameB)) {
                hit = true;
                break;
            }
        }
        return hit;
    }

    public boolean collidesWithAnything(Turret unit) {
        boolean collided = false;
        for (int i = 0; i < obstacles.length; i++) {
            int offset = 0;
            // Kind 100 obstacles get a radius 15 smaller, so units can come closer to them before
            // colliding.
            if (obstacles[i].kind == 100) {
                offset = -15;
            }
            if (circleHit(unit.posX, unit.posY, unit.frameA, unit.frameB, obstacles[i].posX, obstacles[i].posY, obstacles[i].frameA, obstacles[i].frameA, offset)) {
                collided = true;
                break;
            }
        }
        // Walls are checked only while jumpHeight is 0. Jumping units pass over walls but not through
        // obstacles.
        if (!collided && unit.jumpHeight == 0) {
            for (int i = 0; i < walls.length; i++) {
                if (circleHit(unit.posX, unit.posY, unit.frameA, unit.frameB, walls[i].posX, walls[i].posY, walls[i].frameA, walls[i].frameB, 0)) {
                    return true;
                }
            }
        }
        return collided;
    }

    public String[] buildGameInfo() {
        String mapName;
        if (nameDefined) {
            mapName = Main.customLevelName;
        } else {
            // levelNumber is 1-based. Custom names are shown without the added quotes.
            mapName = "'" + TextResources.levelNames[Main.levelNumber - 1] + "'";
        }

        // Four lines: map, mode, player count and frag limit. The switch below adds the mode name,
        // and an unknown mode leaves the label alone.
        String[] lines = new String[4];
        lines[0] = TextResources.textMap + ": " + mapName;
        lines[1] = TextResources.textGameMode + ": ";
        lines[2] = TextResources.textPlayerCount + ": " + Main.playerCount;
        lines[3] = TextResources.textLimit + ": " + Main.fragLimit;

        switch (Main.gameMode) {
            case 0:
                lines[1] = lines[1] + TextResources.textDeathmatch;
                break;
            case 1:
                lines[1] = lines[1] + TextResources.textTeamDeathmatch;
                break;
            case 2:
                lines[1] = lines[1] + TextResources.textClanWar;
                break;
            case 3:
                lines[1] = lines[1] + TextResources.textCaptureFlag;
                break;
            case 4:
                lines[1] = lines[1] + TextResources.textTag;
                break;
            default:
                break;
        }
        return lines;
    }

    // --- Zničení jednotky ---
    /** Zpracuje zničení jednotky: skóre, částice výbuchu, upuštěné vlajky a zvuk. */
    public void updateUnit(Turret unit, int killerIndex) {
        // Destruction is ignored while health is above zero, but only on the side that owns
        // game state; clients always run the rest.
        if ((Main.offline | Main.hub.isServing()) && unit.health > 0) {
            return;
        }
        // The host forwards every destruction as command 5, so clients run the same effects.
        if (!Main.offline && Main.hub.isServing()) {
            Main.hub.sendIntArray(5, new int[]{unit.index, unit.jumpHeight});
        }
        if (Main.offline | Main.hub.isServing()) {
            // No kill score in modes 2 and 3. In mode 4 a point counts only when the killer or the
            // victim carries the item.
            if (killerIndex > -1 && Main.gameMode != 3 && Main.gameMode != 2
                    && (Main.gameMode != 4 | players[killerIndex].hasItem | unit.hasItem)) {
                int scorer = killerIndex;
                if (Main.gameMode == 1) {
                    // In mode 1 the point goes to the killer's team slot, not the
                    // killer's own slot.
                    scorer = players[scorer].team;
                }
                // Example: in mode 1 a kill by unit 3 on team 1 adds to scores[1]; in modes 0 and
                // 4 the killer's own entry grows.
                scores[scorer]++;
                if (scorer == localPlayerIndex) {
                    Main.canvas.updateScore(scores[localPlayerIndex]);
                }
            } else if (killerIndex < 0 && Main.gameMode == 0 && scores[unit.index] > 0) {
                // Mode 0 only: a death without a killer costs one point, never going below 0.
                // Drowning passes -10, while stuck bots, bad landings and contact damage pass -1.
                scores[unit.index]--;
            }
        }
        // A unit that was laying a trail ends it with a break marker.
        if (unit.marking) {
            unit.marking = false;
            trail.addElement(new short[]{-1});
        }
        unit.dead = true;
        unit.dying = true;
        // lastTick becomes a time stamp. run() keeps refreshing it while the unit is dying and
        // later waits 5 s from it before some respawns.
        unit.lastTick = System.currentTimeMillis();
        unit.animFrame = 0;
        if (Main.effectsEnabled && unit.jumpHeight == 0) {
            // 20 particle rows plus one row whose first byte counts the burst's age; run() moves
            // the particles and drops the burst after 12 frames.
            byte[][] particles = new byte[20 + 1][7];
            int centerX = unit.posX + (unit.frameA / 2);
            int centerY = unit.posY + (unit.frameB / 2);
            for (int i = 0; i < 20; ++i) {
                // Positions are split into high and low bytes for combineBytes, and each velocity
                // is stored in a single byte.
                particles[i][0] = (byte) (centerX / 256);
                particles[i][1] = (byte) (centerX % 256);
                particles[i][2] = (byte) (centerY / 256);
                particles[i][3] = (byte) (centerY % 256);
                int angle = Main.nextRandom() % 360;
                Main.computeVector(angle, 20);
                // This reads Main.aimDx and aimDy, which are filled by the computeVector call
                // just above. The unit's last movement offset is added to each.
                particles[i][4] = (byte) (Main.aimDx + unit.lastOffsetX);
                particles[i][5] = (byte) (Main.aimDy + unit.lastOffsetY);
                particles[i][6] = 0;
            }
            particles[20][0] = 0;
            bursts.addElement(particles);
        }
        if ((Main.offline | Main.hub.isServing()) && Main.gameMode == 3) {
            for (int team = 0; team < 2; ++team) {
                // Each flag this unit carried is dropped at the unit's centre.
                if (flagCarriers[team] == unit.index) {
                    flagCarriers[team] = -1;
                    flagX[team] = unit.posX + (unit.frameA / 2);
                    flagY[team] = unit.posY + (unit.frameB / 2);
                    boolean blocked = false;
                    Sprite flag;
                    int inArea = 0;
                    for (int area = 0; area < landAreas.length; ++area) {
                        // A unit box that touches an area, with the unit's size as margin, counts
                        // as inside it.
                        if (unit.posX >= landAreas[area][0] - unit.frameA && unit.posX <= landAreas[area][2] && unit.posY >= landAreas[area][1] - unit.frameB && unit.posY <= landAreas[area][3]) {
                            inArea = 1;
                        }
                    }
                    // vlajka mimo všechny oblasti se přesune na náhodné volné místo
                    if (inArea == 0) {
                        // This retries until the flag rectangle hits no obstacle and never ends if
                        // no free spot exists. Each area must be wider and taller than the flag
                        // size, or the modulo divides by zero or goes negative.
                        do {
                            blocked = false;
                            int area = Main.nextRandom() % landAreas.length;
                            flagX[team] = Main.nextRandom() % (landAreas[area][2] - landAreas[area][0] - Main.canvas.flagWidth) + landAreas[area][0];
                            flagY[team] = Main.nextRandom() % (landAreas[area][3] - landAreas[area][1] - Main.canvas.flagHeight) + landAreas[area][1];
                            flag = new Sprite(flagX[team], flagY[team], Main.canvas.flagWidth, Main.canvas.flagHeight, 0);
                            if (hitsObstacle(flag)) {
                                blocked = true;
                            }
                        } while (blocked);
                    }
                    if (!Main.offline && Main.hub.isServing()) {
                        // Event 3 gives clients the flag's new position.
                        Main.hub.sendIntArrays(10, new int[]{3, team}, new int[]{flagX[team], flagY[team]});
                    }
                }
            }
        } else if ((Main.offline | Main.hub.isServing()) && Main.gameMode == 4 && unit.hasItem) {
            // With no killer, or a dead killer, the carried item respawns at random. Otherwise
            // it passes straight to the killer.
            if (killerIndex <= -1 || players[killerIndex].dead) {
                unit.hasItem = false;
                do {
                    int area = Main.nextRandom() % landAreas.length;
                    // The same free-spot retry and area-size rule apply here, using the item
                    // size.
                    item = new Sprite(Main.nextRandom() % (landAreas[area][2] - landAreas[area][0] - Main.canvas.itemWidth) + landAreas[area][0], Main.nextRandom() % (landAreas[area][3] - landAreas[area][1] - Main.canvas.itemHeight) + landAreas[area][1], Main.canvas.itemWidth, Main.canvas.itemHeight, 0);
                } while (hitsObstacle(item));
                if (!Main.offline && Main.hub.isServing()) {
                    // Event 1 with the position tells clients the item is back on the ground.
                    Main.hub.sendIntArrays(11, new int[]{1, unit.index}, new int[]{item.posX, item.posY});
                }
            } else {
                if (!Main.offline && Main.hub.isServing()) {
                    // Event 0 hands the item to the killer on clients.
                    Main.hub.sendIntArray(11, new int[]{0, killerIndex});
                }
                players[killerIndex].hasItem = true;
                unit.hasItem = false;
            }
        }
        // The sound plays only when the destroyed unit is on screen.
        if (Main.canvas.isOnScreen(unit.posX - cameraX, unit.posY - cameraY, unit.frameA, unit.frameB) && Main.soundOn) {
            Main.sounds.play(3, 1);
        }
    }

    /** Vycentruje kameru (cameraX/cameraY) na zadaný obdélník. */
    public void centerView(int x, int y, int width, int height) {
        // Example: x 400, width 20 and screenWidth 240 give cameraX = 400 + 10 - 120 = 290.
        cameraX = x + width / 2 - Main.screenWidth / 2;
        cameraY = y + height / 2 - Main.screenHeight / 2;
        if (Main.canvas.consoleState == 0) {
            // With consoleState 0 the target sits at three quarters of the screen height. With
            // screenHeight 320 and a centre y of 500, cameraY is 500 - 240 = 260.
            cameraY = y + height / 2 - Main.screenHeight * 3 / 4;
        }
        // Only negative values are clamped, to 0, so near the top and left edges the target is
        // off-centre.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /** Znovu vytvoří jednotku na náhodné volné pozici a obnoví její příznaky. */
    public void respawnUnit(int index, boolean isBot) {
        byte savedState = 0;
        if (players[index] != null) {
            savedState = players[index].weapon;
        }
        // x % 1 is 0 for every int, so unitType is 1 unless this is the local unit.
        int unitType = Main.nextRandom() % 1 + 1;
        if (index == localPlayerIndex) {
            unitType = Main.playerUnitType;
        }
        byte savedParity = -1;
        if (players[index] != null) {
            savedParity = players[index].team;
        }
        players[index] = null;

        // A unit at 0, 0 is built first only to learn frameA and frameB, which the random range
        // below needs.
        players[index] = new Turret(0, 0, unitType, isBot, index, game);
        boolean blocked;
        // Retries until the spot is free: no bonus within reach, inside the base box in mode 3, no
        // obstacle or wall, and no other unit overlapping as tested through applyExplosion with
        // damaging false. If no spot exists the loop does not end.
        do {
            int area = Main.nextRandom() % landAreas.length;
            // Example: for a non-negative random value r, area {100, 50, 300, 150} and a unit 20
            // wide give x = r % 180 + 100.
            int spawnX = Main.nextRandom() % (landAreas[area][2] - landAreas[area][0] - players[index].frameA) + landAreas[area][0];
            players[index] = new Turret(spawnX, Main.nextRandom() % (landAreas[area][3] - landAreas[area][1] - players[index].frameB) + landAreas[area][1], unitType, isBot, index, game);
            blocked = false;
            for (int i = 0; i < bonusCount; ++i) {
                if (circleHit(players[index].posX, players[index].posY, players[index].frameA, players[index].frameB, bonuses[i].posX, bonuses[i].posY, Main.canvas.bonusWidth, Main.canvas.bonusHeight, 0)) {
                    blocked = true;
                    break;
                }
            }
            // v režimu 3 se jednotka musí objevit u základny svého týmu
            if (!blocked && Main.gameMode == 3) {
                if (players[index].team == 0) {
                    // A spawn is valid only inside a 100x100 box centred on the first waypoint for
                    // team 0, or on the last waypoint for the other team.
                    if (rectOverlap(players[index].posX, players[index].posY, players[index].frameA, players[index].frameB, waypoints[0][0] - 50, waypoints[0][1] - 50, 100, 100)) {
                        blocked = false;
                    } else {
                        blocked = true;
                    }
                } else if (rectOverlap(players[index].posX, players[index].posY, players[index].frameA, players[index].frameB, waypoints[waypoints.length - 1][0] - 50, waypoints[waypoints.length - 1][1] - 50, 100, 100)) {
                    blocked = false;
                } else {
                    blocked = true;
                }
            }
        } while (collidesWithAnything(players[index]) | applyExplosion(players[index].posX, players[index].posY, players[index].frameA, players[index].frameB, 0, index, 1, players[index], false) | blocked);
        // Weapon and team survive the respawn, because the Turret was rebuilt several times
        // above.
        players[index].weapon = savedState;
        if (savedParity != -1) {
            players[index].team = savedParity;
        }

        Main.turnRight[index] = false;
        Main.turnLeft[index] = false;
        Main.autoFire[index] = false;
        jumpHeld[index] = false;
        turboHeld[index] = false;
        // Without a fixed weapon, bots also get 33 jump and 100 turbo energy.
        if (Main.fixedWeapon == -1 && players[index].isBot) {
            for (int stat = 0; stat < 7; ++stat) {
                // Weapons 1, 4 and 6 keep their ammo; every other weapon is filled to 99.
                if (stat != 1 && stat != 4 && stat != 6) {
                    ammo[index][stat] = 99;
                }
            }
            jumpEnergy[index] = 33;
            turboEnergy[index] = 100;
        }
        if (Main.gameMode == 2) {
            for (int stat = 0; stat < 7; ++stat) {
                if (stat != 1 && stat != 4) {
                    ammo[index][stat] = 99;
                }
            }
        }
        if (Main.tutorial) {
            // Campaign zeroes the ammo of every weapon from levelNumber up to 6. With levelNumber 7
            // or more, nothing is zeroed.
            for (int stat = Main.levelNumber; stat < 7; ++stat) {
                ammo[index][stat] = 0;
            }
            if (Main.levelNumber <= 2) {
                ammo[index][0] = 60;
            }
        }
        players[index].shielded = true;
        // This sets shieldTime seven seconds in the past, so 3 s of the 10 s shield are left at
        // spawn.
        players[index].shieldTime = System.currentTimeMillis() - 7000L;
        // Offline, unit 0 starts moving forward at throttle 1.
        if (index == 0 && Main.offline) {
            players[0].throttle = 1;
        }
    }

    /** Určí, zda je dané id povoleno podle režimu kampaně nebo úrovně odemčení. */
    public boolean isBonusAllowed(int id) {
        boolean allowed = false;
        if (Main.tutorial) {
            switch (Main.levelNumber) {
                case 1:
                    // Each mission allows only ids up to its threshold. Mission 6 allows all but
                    // 1007, and any other levelNumber allows nothing.
                    if (id <= 1001) {
                        allowed = true;
                    }
                    break;
                case 2:
                    if (id <= 1002) {
                        allowed = true;
                    }
                    break;
                case 3:
                    if (id <= 1004) {
                        allowed = true;
                    }
                    break;
                case 4:
                    if (id <= 1005) {
                        allowed = true;
                    }
                    break;
                case 5:
                    if (id <= 1006) {
                        allowed = true;
                    }
                    break;
                case 6:
                    if (id != 1007) {
                        allowed = true;
                    }
                    break;
            }
        } else if (Main.fixedWeapon == -1) {
            allowed = true;
        } else {
            // Ids not listed here, such as 1006 and 1007, stay disallowed unless fixedWeapon is
            // -1.
            switch (id) {
                // Example: fixedWeapon 2 allows only 1001, 1003 and 1004.
                case 1000:
                    allowed = Main.fixedWeapon == 0;
                    break;
                case 1001:
                    allowed = true;
                    break;
                case 1002:
                    allowed = Main.fixedWeapon == 1;
                    break;
                case 1003:
                    allowed = true;
                    break;
                case 1004:
                    allowed = Main.fixedWeapon == 2;
                    break;
                case 1005:
                    allowed = Main.fixedWeapon == 3;
                    break;
                case 1008:
                    allowed = Main.fixedWeapon == 5;
                    break;
            }
        }
        return allowed;
    }

    // --- Pohyb a chování projektilù ---
    public void updateProjectile(Projectile shot) {
        long now = System.currentTimeMillis();
        // naváděná střela se natáčí k nejbližší nepřátelské jednotce
        if (shot.kind == 52 && now - shot.spawnTime > 80 * 3) {
            // Homing shots re-aim at most every 240 ms, turning 44 degrees toward the nearest live
            // unit of another team.
            shot.spawnTime = now;
            int target = -1;
            for (int i = 0; i < Main.playerCount; ++i) {
                // Candidates are units of another team that are not dead.
                if (!(players[i].team == players[shot.owner].team | players[i].dead)) {
                    if (target == -1) {
                        target = i;
                    } else {
                        // dx runs from the shot to the target and candidateDx the other way; the
                        // squares make the direction irrelevant.
                        int dx = players[target].posX - shot.posX;
                        int dy = players[target].posY - shot.posY;
                        int candidateDx = shot.posX - players[i].posX;
                        int candidateDy = shot.posY - players[i].posY;
                        if (candidateDx * candidateDx + candidateDy * candidateDy < dx * dx + dy * dy) {
                            target = i;
                        }
                    }
                }
            }
            if (target != -1) {
                int turn = computeHeading(players[target].posX - shot.posX, players[target].posY - shot.posY);
                // The shot turns toward the shorter side. Example: heading 90 and angle 30 give
                // 60, so +44 makes 74. Heading 10 and angle 300 give -290, which is below -180, so
                // +44 makes 344.
                if (((turn -= shot.angle) <= 180 && turn >= 0) | turn < -180) {
                    shot.angle += 44;
                    if (shot.angle >= 360) {
                        shot.angle -= 360;
                    }
                } else {
                    shot.angle -= 44;
                    if (shot.angle < 0) {
                        shot.angle += 360;
                    }
                }
            }
        }
        // Kinds 51 and 54 never move; 50, 52 and 55 step by their offset on each call.
        if (shot.kind == 50 | shot.kind == 52 | shot.kind == 55) {
            // Speed grows by 3 per call until it reaches 40 or more, topping out at 42.
            if (shot.speed < 20 * 2) {
                shot.speed = (short) (shot.speed + 3);
                // Non-homing shots refresh their offset only while their speed changes. Homing
                // shots refresh it on every call, because their angle changes too.
                if (shot.kind != 52) {
                    shot.updateOffset();
                }
            }
            if (shot.kind == 52) {
                shot.updateOffset();
                shot.frame = Turret.angleToIndex(shot.angle);
            }
            shot.posX += shot.offsetX;
            shot.posY += shot.offsetY;
        }
        // Kind 51 is harmless for 500 ms after spawning. On the host or offline it is then removed
        // with a hit effect as soon as a unit overlaps it.
        if (shot.kind == 51) {
            if (now - shot.spawnTime < 500) return;
            if ((Main.offline | Main.hub.isServing()) && applyExplosion(shot.posX, shot.posY, shot.frameA, shot.frameB, shot.kind, shot.owner, 2, null, false)) {
                removeProjectile(shot.slot, true, false);
            }
            return;
        } else if (shot.kind == 54) {
            // Kind 54 waits 500 ms and then affects overlapping units on each call without being
            // removed here.
            if (now - shot.spawnTime < 500) return;
            if ((Main.offline | Main.hub.isServing())) {
                applyExplosion(shot.posX, shot.posY, shot.frameA, shot.frameB, shot.kind, shot.owner, 2, null, false);
            }
            return;
        } else if (shot.kind == 55) {
            // Kind 55 applies on each call, and its frame advances on every third call. Example:
            // counter values 1, 2 and 3 reset it to 0 and add a frame, so frame 4 comes after 12
            // calls. The host then removes it, while clients hold frame 3 until command 7 arrives.
            if ((Main.offline | Main.hub.isServing())) {
                applyExplosion(shot.posX, shot.posY, shot.frameA, shot.frameB, shot.kind, shot.owner, 2, null, false);
            }
            if (++shot.spawnTime > 2) {
                shot.spawnTime = 0L;
                ++shot.frame;
                if (shot.frame >= 4) {
                    if ((Main.offline | Main.hub.isServing())) {
                        removeProjectile(shot.slot, false, false);
                    } else {
                        shot.frame = 4 - 1;
                    }
                }
            }
            return;
        } else if (Main.offline | Main.hub.isServing()) {
            if (applyExplosion(shot.posX, shot.posY, shot.frameA, shot.frameB, shot.kind, shot.owner, 2, null, false)) {
                removeProjectile(shot.slot, true, false);
            } else {
                if (!hitsWall(shot)) {
                    // střela, která opustí všechny oblasti (s okrajem 64), zaniká
                    boolean inArea = false;
                    for (int area = 0; area < landAreas.length; ++area) {
                        if (shot.posX >= landAreas[area][0] - 64 && shot.posX <= landAreas[area][2] + 64 && shot.posY >= landAreas[area][1] - 64 && shot.posY <= landAreas[area][3] + 64) {
                            inArea = true;
                        }
                    }
                    if (!inArea) {
                        removeProjectile(shot.slot, false, true);
                    }
                    return;
                }
                removeProjectile(shot.slot, true, false);
            }
        }
    }

    // Per-player update: movement, trail events, collisions, flag capture and return, drowning.
    public void updatePlayer(Turret unit)
    {
        // Host or offline only: speed and position follow the throttle here, and clients take
        // positions from state packets.
        if(Main.offline | Main.hub.isServing()) {
            // driftTicks is -1 when idle. Otherwise it counts ticks, and after 20 it compares
            // driftAngle with baseAngle. A gap over 45 up to 135 halves speed, never below 1:
            // driftAngle 10 and baseAngle 100 give 90, which halves 7 to 3. A gap over 135 drops
            // it to 1.
            if(unit.driftTicks != -1) {
                if(unit.throttle == 2) {
                    // aimDx and aimDy are read right after computeVector, so this call must stay directly
                    // before them.
                    Main.computeVector(unit.baseAngle, unit.speed / 2);
                    unit.posX += Main.aimDx;
                    unit.posY += Main.aimDy;
                }
                unit.driftTicks++;
                if(unit.driftTicks > 20) {
                    unit.driftTicks = -1;
                    int targetDif = Math.abs(unit.driftAngle - unit.baseAngle);
                    if(targetDif > 45 && targetDif <= 135) {
                        unit.speed /= 2;
                        if(unit.speed == 0)
                            unit.speed = 1;
                    } else
                    if(targetDif > 135)
                        unit.speed = 1;
                }
            }
            // In throttle -2 speed runs down by one per tick, and updateStep is skipped until mode
            // passes 6.
            if(unit.throttle == -2) {
                unit.speed--;
                unit.mode++;
                if(unit.mode > 6)
                    unit.updateStep();
            } else {
                // Each case changes speed by one tick according to throttle.
                switch(unit.throttle)
                {
                // Coasting: positive speed drops by 2 and negative rises by 1, so an odd positive
                // value swings to -1 before settling at 0.
                case 0:
                    if(unit.speed > 0)
                        unit.speed -= 2;
                    else
                    if(unit.speed < 0)
                        unit.speed++;
                    break;

                // Negative speed recovers 4 per tick and skips zero to 1. Otherwise it grows by 4
                // up to 20, except for a human unit that is turning, which loses 1 every third
                // tick.
                case 1:
                    if(unit.speed < 0)
                    {
                        unit.speed += 4;
                        if(unit.speed == 0)
                            unit.speed = 1;
                    } else
                    if(unit.isBot || !(Main.turnLeft[unit.index] | Main.turnRight[unit.index]))
                    {
                        unit.speed += 4;
                        if(unit.speed > 20)
                            unit.speed = 20;
                    } else
                    {
                        unit.phase++;
                        if(unit.phase > 2)
                        {
                            unit.speed--;
                            unit.phase = 0;
                        }
                    }
                    break;

                // Positive speed falls by 6 and lands on -1 instead of zero. Negative speed drops
                // by 2 while above -15, so -14 ends at -16 and -13 at -15.
                case -1:
                    if(unit.speed > 0)
                    {
                        unit.speed -= 6;
                        if(unit.speed == 0)
                            unit.speed = -1;
                    } else
                    if(unit.speed > -20 * 3 / 4)
                        unit.speed -= 2;
                    break;

                // Speed grows by 6 while below 40, so it can overshoot to 45 (39 + 6).
                case 2:
                    if(unit.speed < 20 * 2)
                    {
                        unit.speed += 6;
                        if(unit.speed == 0)
                            unit.speed = 1;
                    }
                    break;

                default:
                    break;
                }
                unit.updateStep();
            }
            unit.pushAngle(unit.baseAngle);
        }
        // Only the local unit on the ground leaves trail marks on this device.
        if(unit.jumpHeight == 0 && unit.index == localPlayerIndex)
        {
            // Trail marks are laid while coasting, while turning, or while speed and throttle have
            // opposite signs.
            if(unit.throttle == 0 | ((unit.index == localPlayerIndex) & ((Main.turnLeft[localPlayerIndex] | Main.turnRight[localPlayerIndex]) | unit.speed * unit.throttle < 0)))
            {
                unit.marking = true;
                // A mark is added on every third qualifying call.
                unit.count++;
                if(unit.count > 2)
                {
                    unit.count = 0;
                    // Each mark holds two points 20 px to either side of the unit's centre, across
                    // its heading, taken before the latest offset.
                    short mark[] = new short[4];
                    // Same ordering rule: each computeVector must come just before the aimDx and aimDy
                    // reads it feeds.
                    Main.computeVector(unit.baseAngle - 90, 20);
                    mark[0] = (short)((unit.posX + unit.frameA / 2 - unit.lastOffsetX) + Main.aimDx);
                    mark[1] = (short)((unit.posY + unit.frameB / 2 - unit.lastOffsetY) + Main.aimDy);
                    Main.computeVector(unit.baseAngle + 90, 20);
                    mark[2] = (short)((unit.posX + unit.frameA / 2 - unit.lastOffsetX) + Main.aimDx);
                    mark[3] = (short)((unit.posY + unit.frameB / 2 - unit.lastOffsetY) + Main.aimDy);
                    trail.addElement(mark);
                    int maxMarks = 7;
                    // Beyond 7 elements the oldest one goes, and a break marker left at the front
                    // goes too.
                    if(trail.size() > maxMarks)
                    {
                        trail.removeElementAt(0);
                        if(((short[])trail.elementAt(0))[0] == -1)
                            trail.removeElementAt(0);
                    }
                }
            } else
            if(unit.marking)
            {
                unit.marking = false;
                trail.addElement(new short[] {
                    -1
                });
            }
        }
        if(Main.offline | Main.hub.isServing())
        {
            // Collision on the host or offline: the unit moves by its last offset and is put back
            // if it hits something.
            boolean bounce = false;
            short fallbackX = unit.posX;
            short fallbackY = unit.posY;
            unit.posX += unit.lastOffsetX;
            unit.posY += unit.lastOffsetY;
            // A unit in the air skips every check in this block, including pickups, flags and
            // drowning.
            if(unit.jumpHeight == 0) {
                if(collidesWithAnything(unit)) {
                    unit.posX = fallbackX;
                    unit.posY = fallbackY;
                    bounce = true;
                } else if(applyExplosion(unit.posX, unit.posY, unit.frameA, unit.frameB, unit.kind, unit.index, 1, unit, true))
                {
                    // A bot with jump energy left restarts instead of being pushed back when
                    // nextRandom() % 3 gives 2.
                    if(unit.isBot && jumpEnergy[unit.index] > 0 && Main.nextRandom() % 3 == 2)
                        startJump(unit.index);
                    else {
                        unit.posX = fallbackX;
                        unit.posY = fallbackY;
                        // A hit during throttle -2 ends it with zero speed instead of a bounce.
                        if(unit.throttle == -2) {
                            unit.throttle = 0;
                            unit.speed = 0;
                        } else {
                            bounce = true;
                        }
                    }
                }
                if(bounce) {
                    // Bounce: speed flips sign and keeps two thirds, truncated toward zero, so 9
                    // becomes -6 and 1 becomes 0.
                    unit.speed = (short)(2 * unit.speed / -3);
                    if(unit.throttle == -2)
                        unit.throttle = 0;
                }
                collectBonus(unit);
                // Bots patrol the waypoints back and forth, touching a 20x20 box around
                // each. Past the last index they turn to length - 2, below 0 to 1, so waypoints
                // needs at least two entries.
                if(unit.isBot && Main.gameMode == 3 && rectOverlap(unit.posX, unit.posY, unit.frameA, unit.frameB, waypoints[unit.waypoint][0] - 10, waypoints[unit.waypoint][1] - 10, 20, 20)) {
                    if(unit.forward) {
                        unit.waypoint++;
                        if(unit.waypoint > waypoints.length - 1) {
                            unit.forward = false;
                            unit.waypoint -= 2;
                        }
                    } else {
                        unit.waypoint--;
                        if(unit.waypoint < 0) {
                            unit.forward = true;
                            unit.waypoint += 2;
                        }
                    }
                }
                if(Main.gameMode == 3) {
                    for(int i = 0; i < 2; i++) {
                        // Touching a flag on the ground returns the unit's own flag when it is
                        // away and takes an enemy flag.
                        if(flagCarriers[i] == -1 && rectOverlap(unit.posX, unit.posY, unit.frameA, unit.frameB, flagX[i] - Main.canvas.flagWidth / 2, flagY[i] - Main.canvas.flagHeight / 2, Main.canvas.flagWidth, Main.canvas.flagHeight))
                            if(unit.team == i) {
                                if(i == 0) {
                                    // A flag already at home needs no return.
                                    if(flagX[0] == waypoints[0][0] && flagY[0] == waypoints[0][1])
                                        continue;
                                    if(!Main.offline && Main.hub.isServing()) {
                                        int eventData[] = new int[2];
                                        eventData[0] = 0;
                                        eventData[1] = 0;
                                        Main.hub.sendIntArray(10, eventData);
                                    }
                                    flagX[0] = waypoints[0][0];
                                    flagY[0] = waypoints[0][1];
                                    if(!Main.offline) {
                                        Main.canvas.addMessage("RED FLAG RETURNED");
                                        Main.canvas.showNotice(TextResources.textRedFlag + TextResources.textReturned);
                                    }
                                    continue;
                                }
                                if(flagX[1] == waypoints[waypoints.length - 1][0] && flagY[1] == waypoints[waypoints.length - 1][1])
                                    continue;
                                if(!Main.offline && Main.hub.isServing()) {
                                    int eventData[] = new int[2];
                                    eventData[0] = 0;
                                    eventData[1] = 1;
                                    Main.hub.sendIntArray(10, eventData);
                                }
                                flagX[1] = waypoints[waypoints.length - 1][0];
                                flagY[1] = waypoints[waypoints.length - 1][1];
                                if(!Main.offline) {
                                    Main.canvas.addMessage("BLUE FLAG RETURNED");
                                    Main.canvas.showNotice(TextResources.textBlueFlag + TextResources.textReturned);
                                }
                            } else {
                                // Event 1 names the team and the new carrier.
                                if(!Main.offline && Main.hub.isServing()) {
                                    int eventData[] = new int[3];
                                    eventData[0] = 1;
                                    eventData[1] = i;
                                    eventData[2] = unit.index;
                                    Main.hub.sendIntArray(10, eventData);
                                }
                                flagCarriers[i] = unit.index;
                                if(!Main.offline)
                                    if(i == 0) {
                                        Main.canvas.addMessage("RED FLAG TAKEN");
                                        Main.canvas.showNotice(TextResources.textRedFlag + TextResources.textTaken);
                                    } else {
                                        Main.canvas.addMessage("BLUE FLAG TAKEN");
                                        Main.canvas.showNotice(TextResources.textBlueFlag + TextResources.textTaken);
                                    }
                            }
                    }

                    // Bringing the red flag to the blue home scores for blue in scores[1], and
                    // the reverse for red. The capture zone is a baseSize square centred on the
                    // home waypoint.
                    if(flagCarriers[0] == unit.index && rectOverlap(unit.posX, unit.posY, unit.frameA, unit.frameB, waypoints[waypoints.length - 1][0] - Main.canvas.baseSize / 2, waypoints[waypoints.length - 1][1] - Main.canvas.baseSize / 2, Main.canvas.baseSize, Main.canvas.baseSize)) {
                        scores[1]++;
                        if(unit.team == players[localPlayerIndex].team)
                            Main.canvas.updateScore(scores[1]);
                        if(!Main.offline && Main.hub.isServing()) {
                            int eventData[] = new int[2];
                            eventData[0] = 2;
                            eventData[1] = 0;
                            Main.hub.sendIntArray(10, eventData);
                        }
                        flagCarriers[0] = -1;
                        flagX[0] = waypoints[0][0];
                        flagY[0] = waypoints[0][1];
                        if(!Main.offline) {
                            Main.canvas.addMessage("BLUE TEAM SCORES");
                            Main.canvas.showNotice(TextResources.textBlueScores);
                        }
                    } else
                    if(flagCarriers[1] == unit.index && rectOverlap(unit.posX, unit.posY, unit.frameA, unit.frameB, waypoints[0][0] - Main.canvas.baseSize / 2, waypoints[0][1] - Main.canvas.baseSize / 2, Main.canvas.baseSize, Main.canvas.baseSize)) {
                        scores[0]++;
                        if(unit.team == players[localPlayerIndex].team)
                            Main.canvas.updateScore(scores[0]);
                        if(!Main.offline && Main.hub.isServing()) {
                            int eventData[] = new int[2];
                            eventData[0] = 2;
                            eventData[1] = 1;
                            Main.hub.sendIntArray(10, eventData);
                        }
                        flagCarriers[1] = -1;
                        flagX[1] = waypoints[waypoints.length - 1][0];
                        flagY[1] = waypoints[waypoints.length - 1][1];
                        if(!Main.offline) {
                            Main.canvas.addMessage("RED TEAM SCORES");
                            Main.canvas.showNotice(TextResources.textRedScores);
                        }
                    }
                } else if(Main.gameMode == 4 && item.kind != -1)
                    if(rectOverlap(unit.posX, unit.posY, unit.frameA, unit.frameB, item.posX, item.posY, Main.canvas.itemWidth, Main.canvas.itemHeight))
                    {
                        if(!Main.offline && Main.hub.isServing()) {
                            int eventData[] = new int[2];
                            eventData[0] = 0;
                            eventData[1] = unit.index;
                            Main.hub.sendIntArray(11, eventData);
                        }
                        item.kind = -1;
                        unit.hasItem = true;
                    }
                if(!Main.noDrowning) {
                    // A unit that stands inside none of the areas drowns.
                    boolean onLand = false;
                    // A unit counts as on land when its box touches an area, with its size as
                    // margin.
                    for(int colliderIndex = 0; colliderIndex < landAreas.length; colliderIndex++)
                        if(unit.posX >= landAreas[colliderIndex][0] - unit.frameA && unit.posX <= landAreas[colliderIndex][2] && unit.posY >= landAreas[colliderIndex][1] - unit.frameB && unit.posY <= landAreas[colliderIndex][3])
                            onLand = true;

                    if(!onLand) {
                        // One roll in three restarts a bot instead and leaves the method
                        // at once.
                        if(unit.isBot && Main.nextRandom() % 3 == 2) {
                            startJump(unit.index);
                            return;
                        }
                        unit.health = 0;
                        // While jumpHeight stays -1, the movement and trail blocks that require
                        // jumpHeight == 0 skip this unit.
                        unit.jumpHeight = -1;
                        // Killer -10 counts as no killer, so in mode 0 the drowned unit loses a
                        // point.
                        updateUnit(unit, -10);
                        if(!Main.offline)
                            Main.canvas.addMessage("'" + playerNames[unit.index] + "' has drown himself.");
                    }
                }
            }
        }
    }

    public void run() {
        try {
            // The load comes first, and idle is cleared only once it has finished.
            loadLevel();
            idle = false;
            System.out.println("zacatek");

            // Each outer pass is one 80 ms step. The inner loop repeats a frame at once while
            // frames take 80 ms or longer, so a slow frame is followed without sleeping.
            do {
                long frameTime = 0L;

                do {
                    try {
                        // Forces a collection when free heap falls below 6000 bytes.
                        if (Main.runtime.freeMemory() < 6000L) {
                            Main.runtime.gc();
                        }

                        if (Main.switchPending) {
                            // After a display switch the loop waits until the canvas is shown
                            // again.
                            while (!Main.canvas.isShown()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (Exception ex) {
                                }
                            }

                            Main.switchPending = false;

                            if (GameCanvas.consoleState == 0) {
                                GameCanvas.consoleState = -1;
                            }

                            Main.canvas.onShown();
                        }

                        long now = System.currentTimeMillis();

                        // While halted is set the whole frame is skipped and the loop sleeps the
                        // full 80 ms.
                        if (!halted) {
                            // exchange pending packets with the peers
                            if (!Main.offline) {
                                // The host reads each client in play every frame, waiting for data
                                // with 1 ms sleeps. After more than 240 sleeps it reports a
                                // timeout, which drops that slot.
                                if (Main.hub.isServing()) {
                                    int size = Main.hub.connections.size();

                                    for (int slot = 0; slot < size; slot++) {
                                        if (Main.hub.getSlotInfo(slot)[0] == 1) {
                                            try {
                                                L2CAPConnection connection = (L2CAPConnection) Main.hub.connections.elementAt(slot);
                                                int waited = 0;
                                                boolean ready = true;

                                                while (exitCode == -1 && !connection.ready()) {
                                                    Thread.sleep(1L);
                                                    waited++;

                                                    if (waited > 80 * 3) {
                                                        ready = false;
                                                        reportError(null, "Client Connection Timeout ", slot);

                                                        break;
                                                    }
                                                }

                                                if (ready) {
                                                    while (connection.ready()) {
                                                        try {
                                                            Main.hub.readMessage(connection, slot);
                                                        } catch (Exception ex) {
                                                            reportError(ex, " cought in ServerReadData ", slot);
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                reportError(ex, " cought in ServerReadData2 ", slot);
                                            }
                                        }
                                    }
                                } else {
                                    // A client always sends something each frame, the keep-alive
                                    // 21 if nothing else is queued, so the host's wait above finds
                                    // data.
                                    if (((ByteArrayOutputStream) Main.hub.outBuffers.elementAt(0)).size() == 0) {
                                        Main.hub.sendByte(21);
                                    }

                                    Main.hub.flushAll();
                                }
                            }

                            // Toggles blinkPhase between 0 and 1. Phase 1 lasts about 240 ms (3
                            // steps) and phase 0 about 800 ms (10 steps). Math.abs(x - 1) maps 0
                            // to 1 and 1 to 0.
                            boolean longPhase = blinkPhase == 1 && now - lastBlinkTime > 80 * 3;

                            if (longPhase | now - lastBlinkTime > 80 * 10) {
                                lastBlinkTime = now;
                                blinkPhase = Math.abs(blinkPhase - 1);
                            }

                            // Advances the 0 to 3 animation frame of one randomly chosen obstacle
                            // sprite per frame.
                            int n = Main.nextRandom() % obstacles.length;
                            obstacles[n].frameB++;

                            if (obstacles[n].frameB > 3) {
                                obstacles[n].frameB = 0;
                            }

                            // move the particles of each burst and age the burst
                            if (Main.effectsEnabled) {
                                for (int burst = 0; burst < bursts.size(); burst++) {
                                    byte[][] particles = (byte[][]) bursts.elementAt(burst);

                                    for (int j = 0; j < 20; j++) {
                                        // Each particle moves by its dx and dy. On two rolls in
                                        // three its frame advances, wrapping at 4.
                                        int x = combineBytes(particles[j][0], particles[j][1]) + particles[j][4];
                                        int y = combineBytes(particles[j][2], particles[j][3]) + particles[j][5];
                                        particles[j][0] = (byte) (x / 256);
                                        particles[j][1] = (byte) (x % 256);
                                        particles[j][2] = (byte) (y / 256);
                                        particles[j][3] = (byte) (y % 256);

                                        if (Main.nextRandom() % 3 != 2) {
                                            particles[j][6]++;

                                            if (particles[j][6] >= 4) {
                                                particles[j][6] = 0;
                                            }
                                        }
                                    }

                                    // Row 20 counts the burst's age. After 12 frames the burst is
                                    // removed and the index steps back, so the next burst is not
                                    // skipped.
                                    particles[20][0]++;

                                    if (particles[20][0] >= 12) {
                                        bursts.removeElementAt(burst);
                                        particles = null;
                                        burst--;
                                    }
                                }
                            }

                            if (Main.offline | Main.hub.isServing()) {
                                // Outside mode 2, a bonus spawns at most every 5 s while a slot is
                                // free.
                                if (Main.gameMode != 2 && bonusCount < bonuses.length
                                        && now - lastBonusSpawnTime > 5000L) {
                                    lastBonusSpawnTime = now;
                                    int spawnIndex = Main.nextRandom() % bonuses.length;
                                    boolean occupied = false;

                                    for (int b = 0; b < bonusCount; b++) {
                                        // A spawn point counts as taken when a live bonus's centre
                                        // sits exactly on it, and the attempt then waits for the
                                        // next 5 s.
                                        if (bonuses[b].posX + GameCanvas.bonusWidth / 2 == spawnPoints[spawnIndex][0]
                                                && bonuses[b].posY + GameCanvas.bonusHeight / 2 == spawnPoints[spawnIndex][1]) {
                                            occupied = true;
                                        }
                                    }

                                    if (!occupied) {
                                        bonusCount++;
                                        // For a non-negative random value, kinds run from 1000 to
                                        // 1000 + bonusImages.length - 2. Example: 10 images give
                                        // 1000 to 1008.
                                        bonuses[bonusCount - 1] = new Sprite(
                                                spawnPoints[spawnIndex][0] - GameCanvas.bonusWidth / 2,
                                                spawnPoints[spawnIndex][1] - GameCanvas.bonusHeight / 2,
                                                Main.nextRandom() % (GameCanvas.bonusImages.length - 1) + 1000);

                                        // Redraws the kind until isBonusAllowed accepts it.
                                        while (!isBonusAllowed(bonuses[bonusCount - 1].kind)) {
                                            bonuses[bonusCount - 1].kind = (short) (Main.nextRandom() % (GameCanvas.bonusImages.length - 1) + 1000);
                                        }

                                        // frameA is the amount applyBonus gives: shots for weapon
                                        // bonuses and health for 1001.
                                        switch (bonuses[bonusCount - 1].kind) {
                                            case 1000:
                                                bonuses[bonusCount - 1].frameA = 20;

                                                break;

                                            case 1001:
                                                bonuses[bonusCount - 1].frameA = 30;

                                                break;

                                            case 1002:
                                                bonuses[bonusCount - 1].frameA = 3;

                                                break;

                                            case 1006:
                                                bonuses[bonusCount - 1].frameA = 3;

                                                break;

                                            case 1003:
                                            case 1007:
                                                bonuses[bonusCount - 1].frameA = 1;

                                                break;

                                            case 1004:
                                                bonuses[bonusCount - 1].frameA = 15;

                                                break;

                                            case 1005:
                                                bonuses[bonusCount - 1].frameA = 10;

                                                break;

                                            case 1008:
                                                bonuses[bonusCount - 1].frameA = 25;

                                                // Kind 1008 gives 25, or 50 on one roll in two.
                                                if (Main.nextRandom() % 2 == 1) {
                                                    bonuses[bonusCount - 1].frameA *= 2;
                                                }

                                                break;

                                            default:
                                                break;
                                        }

                                        if (!Main.offline && Main.hub.isServing()) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                // The same fields command 8 reads on clients.
                                                dataOutputStream.writeByte(8);
                                                dataOutputStream.writeShort(bonuses[bonusCount - 1].posX);
                                                dataOutputStream.writeShort(bonuses[bonusCount - 1].posY);
                                                dataOutputStream.writeShort(bonuses[bonusCount - 1].kind);
                                                dataOutputStream.writeByte(bonuses[bonusCount - 1].frameA);
                                                dataOutputStream.flush();
                                                Main.hub.sendBuffer(byteArrayOutputStream);
                                            } catch (Exception ex) {
                                                reportError(ex, " cought in WriteBonusSpawn", -1);
                                            }
                                        }
                                    }
                                }
                            }

                            // projectileCount is the number of used entries at the front of
                            // projectiles.
                            for (int shot = 0; shot < projectileCount; shot++) {
                                // A laser (kind 53) never moves. On the host it fires 160 ms after
                                // it appears and is removed without a hit effect. removeProjectile
                                // moves the last shot into this slot, which the loop then passes
                                // over until the next frame.
                                if (projectiles[shot].kind == 53) {
                                    if (Main.offline | Main.hub.isServing()) {
                                        if (now - projectiles[shot].spawnTime > 80 * 2) {
                                            fireLaser(projectiles[shot].posX, projectiles[shot].posY,
                                                    projectiles[shot].posX + projectiles[shot].offsetX,
                                                    projectiles[shot].posY + projectiles[shot].offsetY,
                                                    projectiles[shot].owner);
                                            removeProjectile(shot, false, false);
                                        }
                                    }
                                } else {
                                    updateProjectile(projectiles[shot]);
                                }
                            }

                            for (int p = 0; p < Main.playerCount; p++) {
                                unitUpdate: {
                                    // Units with the dead flag clear are the ones in play; the
                                    // team checks further down count exactly these as alive.
                                    if (!players[p].dead) {
                                        // a remote player that lags behind only keeps turning in place
                                        if (!Main.offline && Main.hub.isServing()) {
                                            int slot = -1;
                                            int size = Main.hub.connections.size();

                                            for (int s = 0; s < size; s++) {
                                                if (Main.hub.getSlotInfo(s)[1] == p) {
                                                    slot = s;

                                                    break;
                                                }
                                            }

                                            // The host finds the connection slot assigned to
                                            // player p (slot info [1]) and treats the unit as
                                            // lagging when that slot's info [2] is 1. A lagging
                                            // unit only rotates, and its stunned flag lapses 5 s
                                            // after the last such frame.
                                            boolean lagging = slot > -1 && Main.hub.getSlotInfo(slot)[2] == 1;

                                            if (lagging | (p == localPlayerIndex && inMenu)) {
                                                players[p].stunned = true;
                                                players[p].stunTime = 0L;
                                                // The 16 headings, about 22 degrees apart, with 0
                                                // repeated at the end so stepping wraps around. A
                                                // heading must already be a table value, since the
                                                // search uses exact equality.
                                                short[] angles = new short[]{0, 337, 315, 293, 270, 247, 225, 203,
                                                        180, 157, 135, 113, 90, 69, 45, 23, 0};

                                                for (int a = 1; a < angles.length; a++) {
                                                    if (players[p].baseAngle == angles[a]) {
                                                        players[p].baseAngle = angles[a - 1];

                                                        break;
                                                    }
                                                }

                                                players[p].direction = Turret.angleToIndex(players[p].baseAngle);

                                                // Raising jumpHeight lifts the lagging unit off the
                                                // ground, where applyExplosion and fireLaser do not
                                                // touch it.
                                                if (players[p].jumpHeight <= 10) {
                                                    players[p].jumpHeight++;
                                                }

                                                break unitUpdate;
                                            }
                                        }

                                        if (Main.offline | Main.hub.isServing()) {
                                            // A stunned unit is put in throttle 0 before the AI
                                            // runs.
                                            if (players[p].stunned) {
                                                players[p].throttle = 0;
                                            }

                                            // computer controlled unit
                                            if (players[p].isBot && !players[p].stunned) {
                                                if (Main.gameMode == 3) {
                                                    // The other team is 1 - team, found with abs.
                                                    int enemyTeam = Math.abs(players[p].team - 1);

                                                    // The bot patrols when it carries the enemy flag or
                                                    // its own flag is home. Team 0 walks toward the last
                                                    // waypoint and team 1 toward the first, and a
                                                    // carrier walks back toward its own base.
                                                    if (flagCarriers[enemyTeam] == p | isFlagHome(players[p].team)) {
                                                        if (flagCarriers[enemyTeam] == -1) {
                                                            if (players[p].team == 0) {
                                                                players[p].forward = true;
                                                            } else {
                                                                players[p].forward = false;
                                                            }
                                                        } else if (flagCarriers[enemyTeam] == p) {
                                                            if (players[p].team == 0) {
                                                                players[p].forward = false;
                                                            } else {
                                                                players[p].forward = true;
                                                            }
                                                        }

                                                        if (flagCarriers[enemyTeam] == p) {
                                                            Main.aimDx = (short) (waypoints[players[p].waypoint][0]
                                                                    - (players[p].posX + players[p].frameA / 2));
                                                            Main.aimDy = (short) (waypoints[players[p].waypoint][1]
                                                                    - (players[p].posY + players[p].frameB / 2));
                                                        } else {
                                                            int opponent = findClosestOpponent(p);
                                                            short dx = (short) (waypoints[players[p].waypoint][0]
                                                                    - (players[p].posX + players[p].frameA / 2));
                                                            short dy = (short) (waypoints[players[p].waypoint][1]
                                                                    - (players[p].posY + players[p].frameB / 2));
                                                            boolean sameTeam = players[opponent].team == players[p].team;

                                                            // The waypoint wins when the nearest unit is
                                                            // friendly or farther than the waypoint. Otherwise
                                                            // the bot keeps aiming at the enemy and fires when
                                                            // it can.
                                                            if (sameTeam | dx * dx + dy * dy < Main.aimDx * Main.aimDx
                                                                    + Main.aimDy * Main.aimDy) {
                                                                Main.aimDx = dx;
                                                                Main.aimDy = dy;
                                                            } else if (ammo[p][players[p].weapon] > 0
                                                                    && now - players[p].lastFire > players[p].getCooldown()
                                                                    && projectileCount < maxProjectiles && !players[p].dead) {
                                                                players[p].lastFire = now;
                                                                players[p].fire();
                                                            }
                                                        }
                                                    } else if (flagCarriers[players[p].team] == -1) {
                                                        // The bot's own flag lies away from home, so the bot
                                                        // heads for it and fires on the way.
                                                        Main.aimDx = (short) (flagX[players[p].team]
                                                                - (players[p].posX + players[p].frameA / 2));
                                                        Main.aimDy = (short) (flagY[players[p].team]
                                                                - (players[p].posY + players[p].frameB / 2));

                                                        if (ammo[p][players[p].weapon] > 0
                                                                && now - players[p].lastFire > players[p].getCooldown()
                                                                && projectileCount < maxProjectiles && !players[p].dead) {
                                                            players[p].lastFire = now;
                                                            players[p].fire();
                                                        }
                                                    } else {
                                                        // The bot's own flag is carried, so the bot chases
                                                        // the carrier and fires.
                                                        Main.aimDx = (short) (players[flagCarriers[players[p].team]].posX
                                                                + players[flagCarriers[players[p].team]].frameA / 2
                                                                - (players[p].posX + players[p].frameA / 2));
                                                        Main.aimDy = (short) (players[flagCarriers[players[p].team]].posY
                                                                + players[flagCarriers[players[p].team]].frameB / 2
                                                                - (players[p].posY + players[p].frameB / 2));

                                                        if (ammo[p][players[p].weapon] > 0
                                                                && now - players[p].lastFire > players[p].getCooldown()
                                                                && projectileCount < maxProjectiles && !players[p].dead) {
                                                            players[p].lastFire = now;
                                                            players[p].fire();
                                                        }
                                                    }

                                                    players[p].baseAngle = computeHeading(Main.aimDx, Main.aimDy);
                                                } else if (Main.gameMode != 4 || players[p].hasItem) {
                                                    boolean inside = false;

                                                    for (int area = 0; area < landAreas.length; area++) {
                                                        // A bot counts as inside an area only with a margin
                                                        // from its edges: 20 on three sides and 0 on the
                                                        // left.
                                                        if (players[p].posX > landAreas[area][0] + 0
                                                                && players[p].posX < landAreas[area][2] - 20
                                                                && players[p].posY > landAreas[area][1] + 20
                                                                && players[p].posY < landAreas[area][3] - 20) {
                                                            inside = true;

                                                            break;
                                                        }
                                                    }

                                                    // Near an edge the bot turns 20 degrees per frame.
                                                    if (!inside) {
                                                        players[p].baseAngle += 20;
                                                    } else {
                                                        boolean hasOpponent = findClosestOpponent(p) != 0;
                                                        // Within 50 px of the visible screen, measured from
                                                        // the view offsets cameraX and cameraY.
                                                        boolean onScreen = !players[p].dead
                                                                && players[p].posX - cameraX >= -players[p].frameA - 50
                                                                && players[p].posY - cameraY >= -players[p].frameB - 50
                                                                && players[p].posX - cameraX <= Main.screenWidth + 50
                                                                && players[p].posY - cameraY <= Main.screenHeight + 50;

                                                        if (hasOpponent | onScreen) {
                                                            players[p].baseAngle = computeHeading(Main.aimDx, Main.aimDy);
                                                            players[p].baseAngle = (short) (players[p].baseAngle
                                                                    + (Main.nextRandom() % 20 - 10));

                                                            if (!players[p].dead) {
                                                                if (Main.nextRandom() % 2 == 1
                                                                        && ammo[p][players[p].weapon] > 0
                                                                        && now - players[p].lastFire > players[p].getCooldown()
                                                                        && projectileCount < maxProjectiles) {
                                                                    players[p].lastFire = now;
                                                                    players[p].fire();
                                                                }
                                                            }
                                                        } else {
                                                            players[p].baseAngle = (short) (players[p].baseAngle
                                                                    + (Main.nextRandom() % 20 - 10));
                                                        }
                                                    }
                                                } else {
                                                    // In mode 4 without the item, the bot heads for the
                                                    // carrier, or for the item when it lies on the
                                                    // ground.
                                                    if (item.kind == -1) {
                                                        int dx = 0, dy = 0;

                                                        for (int o = 0; o < Main.playerCount; o++) {
                                                            if (players[o].hasItem) {
                                                                dx = players[o].posX + players[o].frameA / 2
                                                                        - (players[p].posX + players[p].frameA / 2);
                                                                dy = players[o].posY + players[o].frameB / 2
                                                                        - (players[p].posY + players[p].frameB / 2);

                                                                break;
                                                            }
                                                        }

                                                        players[p].baseAngle = computeHeading(dx, dy);

                                                        // With health at 30 or less, the unit turns to
                                                        // face the opposite direction.
                                                        if (players[p].health <= 30) {
                                                            players[p].baseAngle += 180;
                                                        }
                                                    } else {
                                                        int dx = item.posX + GameCanvas.itemWidth / 2
                                                                - (players[p].posX + players[p].frameA / 2);
                                                        int dy = item.posY + GameCanvas.itemHeight / 2
                                                                - (players[p].posY + players[p].frameB / 2);
                                                        players[p].baseAngle = computeHeading(dx, dy);
                                                    }

                                                    if (ammo[p][players[p].weapon] > 0
                                                            && now - players[p].lastFire > players[p].getCooldown()
                                                            && projectileCount < maxProjectiles && !players[p].dead) {
                                                        players[p].lastFire = now;
                                                        players[p].fire();
                                                    }
                                                }

                                                // a unit that has not moved for a while is reset
                                                if (players[p].posX == players[p].lastX
                                                        && players[p].posY == players[p].lastY) {
                                                    // Here lastTick counts frames. Example: 3000 / 80 is
                                                    // 37, so a bot that stays on the same spot for 38
                                                    // frames is destroyed without a killer.
                                                    players[p].lastTick += 1L;

                                                    if (players[p].lastTick > 3000 / 80) {
                                                        players[p].health = 0;
                                                        updateUnit(players[p], -1);
                                                    }
                                                } else {
                                                    players[p].lastTick = 0L;
                                                }

                                                players[p].lastX = players[p].posX;
                                                players[p].lastY = players[p].posY;

                                                // Keeps baseAngle between 0 and 359 after the turns
                                                // above.
                                                if (players[p].baseAngle >= 360) {
                                                    players[p].baseAngle -= 360;
                                                } else if (players[p].baseAngle < 0) {
                                                    players[p].baseAngle += 360;
                                                }

                                                players[p].direction = Turret.angleToIndex(players[p].baseAngle);
                                                // Bots always drive at throttle 1.
                                                players[p].throttle = 1;

                                                // A zero speed would send the unit down the
                                                // pushAngle path below instead of updatePlayer, so
                                                // AI units are kept at 1 or more.
                                                if (players[p].speed == 0) {
                                                    players[p].speed = 1;
                                                }

                                                boolean hasAmmo = false;

                                                // Slot 6 does not count while timerStarted is set,
                                                // as the reroll below refuses it then.
                                                for (int w = 0; w < 7; w++) {
                                                    if (ammo[p][w] > 0 && !(w == 6 && players[p].timerStarted)) {
                                                        hasAmmo = true;

                                                        break;
                                                    }
                                                }

                                                // pick a random weapon that still has ammo
                                                if (hasAmmo) {
                                                    boolean emptySlot;
                                                    boolean tooSlow;

                                                    // Rerolls a random slot out of 7 until it has ammo.
                                                    // Slot 1 is also refused one time in five while
                                                    // |speed| is below 15, and slot 6 is refused
                                                    // while timerStarted is set.
                                                    do {
                                                        players[p].weapon = (byte) (Main.nextRandom() % 7);
                                                        emptySlot = ammo[p][players[p].weapon] == 0;
                                                        tooSlow = players[p].weapon == 1 && Main.nextRandom() % 5 == 4
                                                                && Math.abs(players[p].speed) < 15;
                                                    } while (emptySlot | tooSlow
                                                            | (players[p].weapon == 6 && players[p].timerStarted));
                                                }
                                            }
                                        }

                                        // player controlled unit
                                        if (!players[p].isBot) {
                                            // Human units on the host or offline: firing while
                                            // autofire is on, and turning.
                                            if (Main.offline | Main.hub.isServing()) {
                                                if (Main.autoFire[p] && ammo[p][players[p].weapon] > 0
                                                        && now - players[p].lastFire > players[p].getCooldown()
                                                        && projectileCount < maxProjectiles && !players[p].dead) {
                                                    players[p].lastFire = now;
                                                    players[p].fire();
                                                }

                                                // A human unit turns one table step at most once per
                                                // getTurnDelay() milliseconds.
                                                if (!players[p].stunned && now - lastTurnTimes[p] > players[p].getTurnDelay()) {
                                                    lastTurnTimes[p] = now;
                                                    short[] angles = new short[]{0, 337, 315, 293, 270, 247, 225,
                                                            203, 180, 157, 135, 113, 90, 69, 45, 23, 0};
                                                    // When speed is negative, the left and right
                                                    // keys swap direction.
                                                    boolean turnOneWay = Main.turnLeft[p] && players[p].speed >= 0;

                                                    // Example: left with forward speed steps 90 to 69,
                                                    // and from 0 (entry 0) to 337. Right steps 90 to
                                                    // 113, and from 0 (found at the last entry) to 23.
                                                    if (turnOneWay | (Main.turnRight[p] && players[p].speed < 0)) {
                                                        for (int a = 0; a < angles.length; a++) {
                                                            if (players[p].baseAngle == angles[a]) {
                                                                players[p].baseAngle = angles[a + 1];

                                                                break;
                                                            }
                                                        }

                                                        players[p].direction = Turret.angleToIndex(players[p].baseAngle);
                                                    } else {
                                                        boolean turnOtherWay = Main.turnRight[p] && players[p].speed >= 0;

                                                        if (turnOtherWay | (Main.turnLeft[p] && players[p].speed < 0)) {
                                                            for (int a = 1; a < angles.length; a++) {
                                                                if (players[p].baseAngle == angles[a]) {
                                                                    players[p].baseAngle = angles[a - 1];

                                                                    break;
                                                                }
                                                            }

                                                            players[p].direction = Turret.angleToIndex(players[p].baseAngle);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // In throttle 2 the animation frame cycles 0 to 3.
                                        if (players[p].throttle == 2) {
                                            players[p].animFrame++;

                                            if (players[p].animFrame > 3) {
                                                players[p].animFrame = 0;
                                            }
                                        }

                                        // Units with zero speed are not moved; on the host
                                        // only their heading is recorded through pushAngle.
                                        if (players[p].speed != 0) {
                                            updatePlayer(players[p]);
                                        } else if (Main.offline | Main.hub.isServing()) {
                                            players[p].pushAngle(players[p].baseAngle);
                                        }

                                        if (Main.offline | Main.hub.isServing()) {
                                            boolean energyChanged = false;
                                            boolean ammoChanged = false;

                                            // A unit in the air moves at half its speed in turbo,
                                            // then climbs or comes down.
                                            if (players[p].jumpHeight > 0) {
                                                if (players[p].throttle == 2) {
                                                    // computeVector leaves the step in Main.aimDx/aimDy,
                                                    // which is half of speed along the current
                                                    // heading.
                                                    Main.computeVector(players[p].baseAngle, players[p].speed / 2);

                                                    players[p].posX = (short) (players[p].posX + Main.aimDx);
                                                    players[p].posY = (short) (players[p].posY + Main.aimDy);
                                                }

                                                if (players[p].rising) {
                                                    if (players[p].jumpHeight <= 10) {
                                                        players[p].jumpHeight++;
                                                    } else if (players[p].isBot) {
                                                        players[p].rising = false;
                                                    }

                                                    // Charging costs 3 jump energy per frame, clamped at 0. A
                                                    // human unit stops charging when it runs out or
                                                    // the jump key is released. An AI unit stops once
                                                    // jumpHeight passes 10.
                                                    jumpEnergy[p] -= 3;

                                                    if (jumpEnergy[p] < 0) {
                                                        jumpEnergy[p] = 0;
                                                    }

                                                    if (p == localPlayerIndex) {
                                                        energyChanged = true;
                                                    }

                                                    if ((jumpEnergy[p] == 0) | (!players[p].isBot && !jumpHeld[p])) {
                                                        players[p].rising = false;
                                                    }
                                                } else {
                                                    // On the way down the jump flag is cleared once, and
                                                    // sound 5 plays for the local player.
                                                    if (jumpHeld[p]) {
                                                        jumpHeld[p] = false;

                                                        if (p == localPlayerIndex && Main.soundOn) {
                                                            Main.sounds.play(5, 1);
                                                        }
                                                    }

                                                    // On touching down inside an obstacle or wall the
                                                    // unit is destroyed. Otherwise any unit it lands on
                                                    // gets a class -1 contact, which destroys that unit,
                                                    // or this one if the other cannot be hurt, and the
                                                    // heading change since takeoff slows it.
                                                    players[p].jumpHeight--;

                                                    if (players[p].jumpHeight == 0) {
                                                        if (collidesWithAnything(players[p])) {
                                                            players[p].health = 0;
                                                            updateUnit(players[p], -1);
                                                        } else {
                                                            applyExplosion(players[p].posX, players[p].posY,
                                                                    players[p].frameA, players[p].frameB, -1, p, 1,
                                                                    players[p], true);

                                                            // The speed penalty depends on how far the heading
                                                            // moved. A turn of 46 to 135 halves speed (9
                                                            // becomes 4, and 1 is bumped back to 1); a larger
                                                            // turn drops it to 1.
                                                            int turn = Math.abs(players[p].driftAngle - players[p].baseAngle);

                                                            if (turn > 45 && turn <= 135) {
                                                                players[p].speed /= 2;

                                                                if (players[p].speed == 0) {
                                                                    players[p].speed = 1;
                                                                }
                                                            } else if (turn > 135) {
                                                                players[p].speed = 1;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Every third frame each energy gains one, up to its
                                            // cap.
                                            players[p].count++;

                                            // slowly refill the jump and turbo energy
                                            if (players[p].count > 2) {
                                                players[p].count = 0;

                                                if (turboEnergy[p] < 280) {
                                                    turboEnergy[p]++;
                                                }

                                                if (jumpEnergy[p] < 168) {
                                                    jumpEnergy[p]++;
                                                }

                                                if (p == localPlayerIndex) {
                                                    energyChanged = true;
                                                    ammoChanged = true;
                                                }
                                            }

                                            if (Main.battle.players[p].throttle == 2) {
                                                // Turbo (throttle 2) drains 3 turboEnergy per frame, so it
                                                // cannot be held for long. It ends when turboEnergy hits 0
                                                // or the turbo key is released.
                                                turboEnergy[p] -= 3;

                                                if (turboEnergy[p] < 0) {
                                                    turboEnergy[p] = 0;
                                                }

                                                if (p == localPlayerIndex) {
                                                    ammoChanged = true;
                                                }

                                                if ((turboEnergy[p] == 0) | !turboHeld[p]) {
                                                    Main.battle.players[p].throttle = 1;
                                                }
                                            }

                                            // ammoChanged is set by turbo changes and by the
                                            // refill above, and it refreshes the turbo bar;
                                            // energyChanged refreshes the jump bar.
                                            if (ammoChanged) {
                                                Main.canvas.updateTurboBar();
                                            }

                                            if (energyChanged) {
                                                Main.canvas.updateJumpBar();
                                            }

                                            // shielded and timerStarted each lapse after 10 s, and
                                            // stunned after 5 s.
                                            if (players[p].shielded && now - players[p].shieldTime > 10000L) {
                                                players[p].shielded = false;
                                            }

                                            if (players[p].timerStarted && now - players[p].startTime > 10000L) {
                                                players[p].timerStarted = false;
                                            }

                                            if (players[p].stunned && now - players[p].stunTime > 5000L) {
                                                players[p].stunned = false;
                                            }
                                        }
                                    } else if (players[p].dying) {
                                        // lastTick is refreshed every frame while dying holds,
                                        // so the 5 s respawn delay below only starts counting once
                                        // dying clears.
                                        players[p].lastTick = now;
                                        players[p].animFrame++;
                                        // Counts frames: 6 frames (480 ms) normally, or 15 frames
                                        // (1200 ms) when jumpHeight is -1.
                                        boolean shortDone = players[p].jumpHeight != -1 && players[p].animFrame >= 6;
                                        boolean longDone = players[p].jumpHeight == -1 && players[p].animFrame >= 15;

                                        if (shortDone | longDone) {
                                            if (players[p].marking) {
                                                trail.addElement(new short[]{-1});
                                            }

                                            if (Main.offline | Main.hub.isServing()) {
                                                // In mode 2 a team scores when the other team has no
                                                // unit in play. scores[1] is blue and
                                                // scores[0] is red, and both can score in the
                                                // same frame.
                                                if (Main.gameMode == 2) {
                                                    players[p].dying = false;
                                                    boolean scored = false;
                                                    boolean redAlive = false;

                                                    for (int o = 0; o < Main.playerCount; o++) {
                                                        if (!players[o].dead && players[o].team == 0) {
                                                            redAlive = true;

                                                            break;
                                                        }
                                                    }

                                                    if (!redAlive) {
                                                        if (!Main.offline) {
                                                            Main.canvas.addMessage("BLUE TEAM SCORES");
                                                        }

                                                        scores[1]++;
                                                        scored = true;

                                                        if (!Main.offline && Main.hub.isServing()) {
                                                            Main.hub.sendToAll(13, 1);
                                                        }

                                                        Main.canvas.showNotice(TextResources.textBlueScores);
                                                    }

                                                    boolean blueAlive = false;

                                                    for (int o = 0; o < Main.playerCount; o++) {
                                                        if (!players[o].dead && players[o].team == 1) {
                                                            blueAlive = true;

                                                            break;
                                                        }
                                                    }

                                                    if (!blueAlive) {
                                                        if (!Main.offline) {
                                                            Main.canvas.addMessage("RED TEAM SCORES");
                                                        }

                                                        scores[0]++;
                                                        scored = true;

                                                        if (!Main.offline && Main.hub.isServing()) {
                                                            Main.hub.sendToAll(13, 0);
                                                        }

                                                        Main.canvas.showNotice(TextResources.textRedScores);
                                                    }

                                                    // The score display shows the local player's team
                                                    // score.
                                                    Main.canvas.updateScore(scores[players[localPlayerIndex].team]);

                                                    // a round is over: respawn everyone
                                                    if (scored) {
                                                        // A scored round clears all shots and respawns every
                                                        // unit. The label then ends the work for this unit
                                                        // only, and the loop goes on to the others.
                                                        projectileCount = 0;

                                                        for (int o = 0; o < Main.playerCount; o++) {
                                                            respawnUnit(o, players[o].isBot);
                                                        }

                                                        break unitUpdate;
                                                    }

                                                    GameCanvas.selectionValid = -1;
                                                } else if (!players[p].isBot) {
                                                    if (Main.gameMode != 3) {
                                                        // Outside modes 2 and 3 a dead human respawns once
                                                        // animFrame reaches 12, or 30 after drowning;
                                                        // animFrame keeps counting from the dying animation.
                                                        boolean shortWait = players[p].jumpHeight != -1 && players[p].animFrame >= 6 * 2;
                                                        boolean longWait = players[p].jumpHeight == -1 && players[p].animFrame >= 15 * 2;

                                                        if (shortWait | longWait) {
                                                            players[p].dying = false;
                                                            respawnUnit(p, players[p].isBot);
                                                        }
                                                    } else {
                                                        // In mode 3 a human only stops dying here and
                                                        // respawns through the dead branch below after 5 s.
                                                        players[p].dying = false;
                                                    }
                                                } else {
                                                    players[p].dying = false;
                                                }
                                            }
                                        }
                                    } else {
                                        // Outside mode 2 bots, and in mode 3 every unit, respawn
                                        // through this branch; humans in the other modes respawn
                                        // through the dying branch above.
                                        boolean respawnable = Main.gameMode != 2 && players[p].isBot;

                                        if ((respawnable | (Main.gameMode == 3)) && !players[p].dying) {
                                            if (Main.offline | Main.hub.isServing()) {
                                                // Offline the respawn is immediate; the host waits 5
                                                // s after the last dying frame.
                                                if (Main.offline | now - players[p].lastTick > 5000L) {
                                                    respawnUnit(p, players[p].isBot);
                                                }
                                            }
                                        } else if (Main.gameMode == 2 && p == localPlayerIndex) {
                                            // a dead local player can scroll the view
                                            if (Main.turnLeft[localPlayerIndex]) {
                                                cameraX -= 5;
                                            } else if (Main.turnRight[localPlayerIndex]) {
                                                cameraX += 5;
                                            } else if (Main.upHeld) {
                                                cameraY -= 5;
                                            } else if (Main.downHeld) {
                                                cameraY += 5;
                                            }
                                        }
                                    }
                                }
                            }

                            // Hit effects play for 6 frames and are then removed, with the index
                            // stepped back after each removal.
                            for (int ef = 0; ef < hitEffects.size(); ef++) {
                                Projectile effect = (Projectile) hitEffects.elementAt(ef);
                                effect.frame++;

                                if (effect.frame >= 6) {
                                    effect = null;
                                    hitEffects.removeElementAt(ef);
                                    ef--;
                                }
                            }

                            if (!Main.offline) {
                                if (Main.hub.isServing()) {
                                    // announce the end of the game once a score reaches the limit
                                    for (int team = 0; team < scores.length; team++) {
                                        // Scores below the limit are passed over; in team modes
                                        // only the two team entries are checked.
                                        if (scores[team] < Main.fragLimit) {
                                            continue;
                                        }

                                        // The first team at or over fragLimit ends the game. The
                                        // packet is sent once and the loop stops, so a second team
                                        // reaching the limit adds nothing.
                                        exitCode = 1;

                                        try {
                                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                            dataOutputStream.writeByte(20);

                                            // Each entry is the player's name followed by his
                                            // score as a byte: in team modes his team's.
                                            for (int q = 0; q < Main.playerCount; q++) {
                                                dataOutputStream.writeUTF(playerNames[q]);
                                                dataOutputStream.writeByte(scores[isTeamMode(Main.gameMode) ? players[q].team : q]);
                                            }

                                            dataOutputStream.flush();
                                            Main.hub.sendBuffer(byteArrayOutputStream);
                                        } catch (Exception ex) {
                                            reportError(ex, " cought in SendGameOver", -1);
                                        }

                                        break;
                                    }

                                    // While the match runs, every client in play gets the state of
                                    // each live unit. Slots not yet in play only have their join
                                    // data read.
                                    if (exitCode == -1) {
                                        int size = Main.hub.connections.size();

                                        for (int slot = 0; slot < size; slot++) {
                                            if (Main.hub.getSlotInfo(slot)[0] == 1) {
                                                for (int q = 0; q < Main.playerCount; q++) {
                                                    if (!players[q].dead) {
                                                        sendUnitState(players[q], 2, slot, true);
                                                    }
                                                }

                                                // The keep-alive 21 is queued when nothing else was
                                                // for that slot.
                                                if (((ByteArrayOutputStream) Main.hub.outBuffers.elementAt(slot)).size() == 0) {
                                                    Main.hub.sendBytes(slot, new byte[]{21});
                                                }
                                            } else {
                                                try {
                                                    L2CAPConnection connection = (L2CAPConnection) Main.hub.connections.elementAt(slot);

                                                    while (connection.ready()) {
                                                        try {
                                                            Main.hub.readMessage(connection, slot);
                                                        } catch (Exception ex) {
                                                            reportError(ex, " cought in ServerReadInitData ", slot);
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    reportError(ex, " cought in ServerReadInitData2 ", slot);
                                                }
                                            }
                                        }
                                    }

                                    Main.hub.flushAll();
                                } else {
                                    try {
                                        // A client reads from the host, its connection 0. It waits
                                        // up to 400 sleeps of 1 ms before reporting a timeout,
                                        // which halts it.
                                        L2CAPConnection connection = (L2CAPConnection) Main.hub.connections.elementAt(0);
                                        int waited = 0;
                                        boolean ready = true;

                                        while (exitCode == -1 && !connection.ready()) {
                                            Thread.sleep(1L);
                                            waited++;

                                            if (waited > 80 * 5) {
                                                ready = false;
                                                reportError(null, "Server Connection Timeout ", 0);

                                                break;
                                            }
                                        }

                                        if (ready) {
                                            while (connection.ready()) {
                                                try {
                                                    Main.hub.readMessage(connection, 0);
                                                } catch (Exception ex) {
                                                    reportError(ex, " cought in ClientReadData ", 0);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        reportError(ex, " cought in ClientReadData2", 0);
                                    }
                                }
                            }

                            // Drawing happens only while the match runs and no menu is open.
                            if (exitCode == -1 && !inMenu) {
                                if (Main.offline) {
                                    // Offline, the first frame creates a screen-sized back buffer,
                                    // clears it to black, draws into it and shows the canvas.
                                    // After that the buffer is redrawn every 3 s.
                                    if (GameCanvas.backBuffer == null) {
                                        GameCanvas.backBuffer = Image.createImage(Main.screenWidth, Main.screenHeight);
                                        Graphics graphics = GameCanvas.backBuffer.getGraphics();
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
                                        Main.canvas.renderTo(GameCanvas.backBuffer.getGraphics());
                                        Main.display.setCurrent(Main.canvas);
                                        Main.canvas.startDisplay(Main.canvas);
                                    } else if (System.currentTimeMillis() - Main.lastRedrawTime > 3000L) {
                                        Main.lastRedrawTime = System.currentTimeMillis();
                                        Main.canvas.renderTo(GameCanvas.backBuffer.getGraphics());
                                        Main.canvas.repaint();
                                    }
                                } else {
                                    Main.canvas.repaint();
                                    Main.canvas.serviceRepaints();
                                }

                                // frameTime is measured only when a frame was drawn. Otherwise it
                                // stays 0 and the step sleeps the full 80 ms.
                                frameTime = System.currentTimeMillis() - now;
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println(ex.getClass() + " cought in game cycle");
                        SaveStore.saveError(ex.getClass() + " cought in game cycle");
                    }
                } while (frameTime >= 80L && !halted && exitCode == -1);

                // Sleeps for whatever is left of the 80 ms step, with at least 1 ms. For example,
                // a 30 ms frame sleeps 50 ms. A value of zero or less only occurs when an
                // overrunning frame also ended the inner loop through halted or exitCode.
                long sleepTime = 80L - frameTime;

                if (sleepTime <= 0L) {
                    sleepTime = 1L;
                }

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                }
            } while (exitCode == -1);

            // exitCode picks how the match ends.
            switch (exitCode) {
                case 5:
                    // Code 5: the host sends the leave byte, disconnects everyone and stops
                    // serving, while a client sends it and closes its link. Both then leave as
                    // code 0 does.
                    if (Main.hub.isServing()) {
                        Main.hub.sendByte(19);
                        Main.hub.flushAll();
                        Main.hub.disconnectAll();
                        Main.hub.stopServer();
                    } else {
                        Main.hub.sendByte(19);
                        Main.hub.flushAll();
                        disconnect(0);
                    }

                    Main.canvas.stopDisplay(Main.canvas);
                    // falls through

                case 0:
                    Main.canvas.stopDisplay(Main.canvas);
                    game.returnToMenu();

                    break;

                case 1:
                    // Code 1 shows the end screen. A client then waits for the host's next message
                    // and falls back to the menu if reading it fails.
                    GameCanvas.endTime = System.currentTimeMillis();
                    GameCanvas.gameState = 2;
                    Main.canvas.repaint();

                    if (!Main.offline && !Main.hub.isServing()) {
                        try {
                            L2CAPConnection connection = (L2CAPConnection) Main.hub.connections.elementAt(0);

                            while (!connection.ready()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (Exception ex) {
                                }
                            }

                            Main.hub.readMessage(connection, 0);
                        } catch (Exception ex) {
                            SaveStore.saveError(ex.getClass() + " cought in Konec=1");
                            Main.hub.disconnectAll();
                            game.returnToMenu();
                        }
                    }

                    break;

                case 2:
                    // Code 2 reloads on a new thread, which waits for idle, set just below, before
                    // loading.
                    Thread thread = new Thread(this);
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();

                    break;

                default:
                    break;
            }

            // idle is cleared right after loading and set again only here, once the loop
            // has ended.
            idle = true;
            System.out.println("konec");
        } catch (Exception ex) {
            System.out.println(ex.getClass() + " cought in Engine.run()");
            SaveStore.saveError(ex.getClass() + " cought in Engine.run()");
        }
    }

    public void applyBonus(final Turret unit, final int bonus) {
        // Kinds map to weapon slots: 1000 to 0, 1002 to 1, 1004 to 2, 1005 to 3, 1006 to 4, 1008
        // to 5 and 1007 to 6. 1003 is a shield and 1001 is health. The host calls this from
        // collectBonus and clients from command 9, so both remove the same entry.
        switch (bonuses[bonus].kind) {
            case 1000: {
                // Ammo counts are bytes, and += narrows silently, so a sum above 127 wraps to a
                // negative value.
                BattleEngine.ammo[unit.index][0] += BattleEngine.bonuses[bonus].frameA;
                break;
            }
            case 1002: {
                BattleEngine.ammo[unit.index][1] += BattleEngine.bonuses[bonus].frameA;
                break;
            }
            case 1005: {
                BattleEngine.ammo[unit.index][3] += BattleEngine.bonuses[bonus].frameA;
                break;
            }
            case 1006: {
                BattleEngine.ammo[unit.index][4] += BattleEngine.bonuses[bonus].frameA;
                break;
            }
            case 1004: {
                BattleEngine.ammo[unit.index][2] += BattleEngine.bonuses[bonus].frameA;
                break;
            }
            case 1008: {
                // capped at 100
                int total = BattleEngine.ammo[unit.index][5] + BattleEngine.bonuses[bonus].frameA;
                if (total > 100) {
                    total = 100;
                }
                BattleEngine.ammo[unit.index][5] = (byte)total;
                break;
            }
            case 1007: {
                BattleEngine.ammo[unit.index][6] += BattleEngine.bonuses[bonus].frameA;
                break;
            }
            case 1003: {
                unit.shielded = true;
                // A shield bonus gives the full 10 s, where a respawn leaves only 3.
                unit.shieldTime = System.currentTimeMillis();
                break;
            }
            case 1001: {
                unit.health += BattleEngine.bonuses[bonus].frameA;
                // Health is capped at 100. Example: 85 plus 30 gives 100.
                if (unit.health > 100) {
                    unit.health = 100;
                }
                if (unit.index == this.localPlayerIndex) {
                    Main.canvas.setHealth(unit.health);
                }
                break;
            }
            default: {
                break;
            }
        }
        // move the last bonus into the freed slot
        BattleEngine.bonuses[bonus] = null;
        // Example: with 4 bonuses, removing entry 1 moves entry 3 into slot 1.
        if (bonus != BattleEngine.bonusCount - 1) {
            BattleEngine.bonuses[bonus] = BattleEngine.bonuses[BattleEngine.bonusCount - 1];
        }
        --BattleEngine.bonusCount;
    }
    
    /**
     * Tests the line a*x + b*y + c = 0 against the segment from (x1, y1) to (x2, y2). It is true
     * when an endpoint lies on the line or the endpoints lie on opposite sides. For the line (1,
     * 0, -5), the points (2, 0) and (8, 0) give -3 and 3, so it returns true.
     */
    public boolean checkSegment(final int a, final int b, final int c, final int x1, final int y1, final int x2, final int y2) {
        final int side1 = a * x1 + b * y1 + c;
        final int side2 = a * x2 + b * y2 + c;
        // side / |side| reduces each value to its sign, 1 or -1. Zero values return true first, so
        // the division never sees 0.
        return (side1 == 0 || side2 == 0) ? true : ((side1 / Math.abs(side1) == side2 / Math.abs(side2)) ? false : true);
    }
    
    public void startJump(final int index) {
        // driftAngle keeps the heading at takeoff; on landing run() compares it with baseAngle to
        // choose the speed penalty.
        BattleEngine.players[index].driftAngle = BattleEngine.players[index].getMoveAngle();
        // Height 1 with rising set starts the climb, which run() continues frame by frame.
        BattleEngine.players[index].jumpHeight = 1;
        BattleEngine.players[index].rising = true;
        // A restarted unit ends its trail: a {-1} break is queued and marking cleared.
        if (BattleEngine.players[index].marking) {
            BattleEngine.trail.addElement(new short[] { -1 });
            BattleEngine.players[index].marking = false;
        }
    }
    
    public boolean isTeamMode(final int mode) {
        // Modes 1, 2 and 3 keep one score per team, and modes 0 and 4 keep one per player.
        return mode == 1 | mode == 3 | mode == 2;
    }
    
    public short computeHeading(int dx, int dy) {
        // Halving keeps |dx| + |dy| at 8 or less, so both table indices stay within 0 to 8.
        // Example: (40, -24) becomes (20, -12), (10, -6) and (5, -3), which reads
        // angleTable[3][5].
        while (Math.abs(dx) + Math.abs(dy) > 8) {
            dx /= 2;
            dy /= 2;
        }
        final int tableAngle = Main.angleTable[Math.abs(dy)][Math.abs(dx)];
        int angle;
        // The table gives an angle within one quadrant, and the signs of dx and dy place it in the
        // right one.
        if (dx < 0 && dy >= 0) {
            angle = 180 - tableAngle;
        }
        else if (dx < 0 && dy < 0) {
            angle = 180 + tableAngle;
        }
        else if (dx >= 0 && dy < 0) {
            angle = 360 - tableAngle;
        }
        else {
            angle = tableAngle;
        }
        // The result is shifted by 90 and wrapped into 0 to 359.
        int heading = angle + 90;
        if (heading >= 360) {
            heading -= 360;
        }
        return (short)heading;
    }
    
    public void disconnect(final int slot) {
        // Slots outside the connection list, including -1, are ignored.
        if (slot >= Main.hub.connections.size() | slot < 0) {
            return;
        }
        if (Main.hub.isServing()) {
            // The unit is handed to a bot with a fresh spawn and its original name. The leaving
            // name is kept first, for the notice.
            final byte player = Main.hub.getSlotInfo(slot)[1];
            final String name = BattleEngine.playerNames[player];
            this.respawnUnit(player, true);
            BattleEngine.playerNames[player] = this.originalNames[player];
            Main.hub.closeConnection(slot, true);
            Main.hub.sendTyped(12, 1, name);
            Main.canvas.showNotice(name + " " + TextResources.textLeft);
        }
        else {
            // A client only closes its link.
            Main.hub.closeConnection(slot, true);
        }
    }
    
    public void changeTeam(final int player, final int slot) {
        // The other team is 1 - team, found with abs.
        final int otherTeam = Math.abs(BattleEngine.players[player].team - 1);
        boolean swapped = false;
        // A move happens only by trading places with a bot, so the sizes of both teams stay the
        // same.
        for (int i = 0; i < Main.playerCount; ++i) {
            // Only the first swappable player on the other team trades teams with player.
            if (BattleEngine.players[i].team == otherTeam && BattleEngine.players[i].isBot) {
                BattleEngine.players[i].team = BattleEngine.players[player].team;
                BattleEngine.players[player].team = (byte)otherTeam;
                swapped = true;
                break;
            }
        }
        if (!swapped) {
            // With slot -1 the result is shown locally; otherwise a type 12, subtype 2 message
            // goes to client slot.
            if (slot == -1) {
                Main.canvas.showNotice(TextResources.textNoTeamChange);
            }
            else {
                try {
                    final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    final DataOutputStream dOut = new DataOutputStream(outStream);
                    dOut.writeByte(12);
                    dOut.writeByte(2);
                    dOut.flush();
                    Main.hub.sendBufferTo(outStream, slot);
                    dOut.close();
                }
                catch (Exception e) {
                    this.reportError(e, " cought in sendZprava[4] ", slot);
                }
            }
        }
        else if (otherTeam == 0) {
            // A move is broadcast as subtype 3 (to red) or 4 (to blue) and shown on the host.
            Main.hub.sendTyped(12, 3, BattleEngine.playerNames[player]);
            Main.canvas.showNotice(BattleEngine.playerNames[player] + TextResources.textMovedTo + TextResources.textRedTeam);
        }
        else {
            Main.hub.sendTyped(12, 4, BattleEngine.playerNames[player]);
            Main.canvas.showNotice(BattleEngine.playerNames[player] + TextResources.textMovedTo + TextResources.textBlueTeam);
        }
    }
    
    public void removeProjectile(final int index, final boolean hit, final boolean lost) {
        // The host sends command 7 before removing, so clients remove the same index in the same
        // order.
        if (!Main.offline && Main.hub.isServing()) {
            try {
                final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                final DataOutputStream dOut = new DataOutputStream(outStream);
                dOut.writeByte(7);
                dOut.writeShort((short)index);
                dOut.writeBoolean(hit);
                dOut.flush();
                Main.hub.sendBuffer(outStream);
            }
            catch (Exception ex) {
                this.reportError(ex, " cought in WriteStrelaZrus", -1);
            }
        }
        // Types 53 and 55 leave no hit effect. Other projectiles are shifted by half of frameA and
        // frameB (a frameA of 10 moves posX by 5) and live on in hitEffects after leaving the
        // array.
        if (hit && BattleEngine.projectiles[index].kind != 53 && BattleEngine.projectiles[index].kind != 55) {
            BattleEngine.projectiles[index].posX += BattleEngine.projectiles[index].frameA / 2;
            BattleEngine.projectiles[index].posY += BattleEngine.projectiles[index].frameB / 2;
            BattleEngine.projectiles[index].spawnTime = System.currentTimeMillis();
            BattleEngine.projectiles[index].frame = 0;
            BattleEngine.hitEffects.addElement(BattleEngine.projectiles[index]);
        }
        // move the last projectile into the freed slot
        BattleEngine.projectiles[index] = null;
        // Example: with 5 shots, removing entry 1 moves entry 4 into slot 1, sets its slot field
        // to 1 and leaves 4 live.
        if (index != BattleEngine.projectileCount - 1) {
            BattleEngine.projectiles[index] = BattleEngine.projectiles[BattleEngine.projectileCount - 1];
            BattleEngine.projectiles[index].slot = (short)index;
        }
        --BattleEngine.projectileCount;
    }
}
