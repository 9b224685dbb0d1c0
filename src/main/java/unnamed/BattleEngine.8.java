package unnamed;

import Sablona.Main;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game loop for one battle, run on its own thread in fixed 80 ms steps. As host or offline it owns
 * the simulation; as client it exchanges packets with the host once per frame.
 */
public class BattleEngine implements Runnable {

    public int counter;
    public boolean connected;
    public boolean active;
    /**
     * Cap on the projectile count, checked before every fire().
     */
    public static int frameCount;
    public static short defaultSpeed;
    public static short tileSize;
    public static short unitSize;
    public static Sprite player;
    public static Sprite[] bonuses;
    public static short[][] spawnPoints;
    public String[] chatLines;
    /**
     * Index of the unit carrying each team's flag, or -1 when nobody does.
     */
    public static int[] flagCarriers;
    public static int[] flagX;
    public static int[] flagY;
    public static short[][] waypoints;
    /**
     * Team scores: index 0 is red and 1 is blue.
     */
    public static int[] levelFlags;
    public static int frameCount3;
    public static Turret[] players;
    public int localPlayerIndex;
    public static String[] playerNames;
    /**
     * -1 while the battle runs; any other value ends the loop and selects the exit path in run().
     */
    public static int exitCode;
    /**
     * Horizontal view offset; activeIndex is the vertical one.
     */
    public static int cameraX;
    public static int activeIndex;
    private static Main game;
    public static Sprite[] enemies;
    public static Sprite[] allies;
    public static short[][] blockedAreas;
    public static boolean dirty;
    public static int bonusCount;
    /**
     * Count of used projectile entries; also compared with frameCount before firing.
     */
    public static int activeEnemyCount;
    public static boolean[] boostHeld;
    /**
     * Per-player boost ammo, refilled up to 168.
     */
    public static short[] ammoCounts;
    public static Vector events;
    public static Projectile[] projectiles;
    public static long lastPhaseTime;
    public static long lastBonusSpawnTime;
    public static long[] lastTurnTimes;
    /**
     * Per-player energy, refilled up to 280.
     */
    public static short[] energy;
    public static boolean[] alive;
    public static boolean assetsReady;
    public static Vector activeEffects;
    public static Vector incomingQueue;
    public static boolean debugMode;
    /**
     * Per-player ammo for each of the 7 weapon slots.
     */
    public static byte[][] unitStats;

    public void run() {
        try {
            loadLevel();
            assetsReady = false;
            System.out.println("zacatek");

            do {
                long frameTime = 0L;

                // Once a frame has taken 80 ms or more, the next frame runs at once without
                // sleeping, so the game catches up instead of drifting. frameTime is only measured
                // at the end of a rendered frame; in every other case it stays 0 and the loop
                // sleeps a full 80 ms.
                do {
                    try {
                        // Forces a collection when fewer than 6000 bytes are free.
                        if (Main.runtime.freeMemory() < 6000L) {
                            Main.runtime.gc();
                        }

                        // The pending switch is only cleared once the canvas is actually shown,
                        // waiting in 1 ms sleeps with no time limit.
                        if (Main.switchPending) {
                            while (!Main.canvas.isShown()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (Exception ex) {
                                }
                            }

                            Main.switchPending = false;

                            if (GameCanvas.menuState == 0) {
                                GameCanvas.menuState = -1;
                            }

                            Main.canvas.onShown();
                        }

                        long now = System.currentTimeMillis();

                        // While dirty is set the whole frame is skipped and the loop sleeps the
                        // full 80 ms.
                        if (!dirty) {
                            // exchange pending packets with the peers
                            if (!Main.offline) {
                                if (Main.hub.isServing()) {
                                    int size = Main.hub.connections.size();

                                    for (int slot = 0; slot < size; slot++) {
                                        if (Main.hub.getSlotInfo(slot)[0] == 1) {
                                            try {
                                                L2CAPConnection connection = (L2CAPConnection) Main.hub.connections.elementAt(slot);
                                                int waited = 0;
                                                boolean ready = true;

                                                // Waits for this client's packet for this frame,
                                                // giving up after 240 sleeps of at least 1 ms. On
                                                // timeout nothing is read from the slot this frame,
                                                // and the other slots are still served.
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
                                                    // Reads every packet already waiting. A failing
                                                    // packet is reported and reading continues with the
                                                    // next.
                                                    while (connection.ready()) {
                                                        try {
                                                            Main.hub.readPacket(connection, slot);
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
                                    // The server waits for every client each frame, so a client
                                    // with nothing queued sends command 21 on its own; otherwise
                                    // the server would stall until its timeout.
                                    if (((ByteArrayOutputStream) Main.hub.outBuffers.elementAt(0)).size() == 0) {
                                        Main.hub.queueCommand(21);
                                    }

                                    Main.hub.flushAll();
                                }
                            }

                            // Toggles frameCount3 between 0 and 1. Phase 1 lasts about 240 ms (3
                            // steps) and phase 0 about 800 ms (10 steps). Math.abs(x - 1) maps 0
                            // to 1 and 1 to 0.
                            boolean longPhase = frameCount3 == 1 && now - lastPhaseTime > 80 * 3;

                            if (longPhase | now - lastPhaseTime > 80 * 10) {
                                lastPhaseTime = now;
                                frameCount3 = Math.abs(frameCount3 - 1);
                            }

                            // Advances the 0 to 3 animation frame of one randomly chosen enemy
                            // sprite per frame.
                            int n = Main.nextRandom() % enemies.length;
                            enemies[n].frameB++;

                            if (enemies[n].frameB > 3) {
                                enemies[n].frameB = 0;
                            }

                            // move the particles of each burst and age the burst
                            if (Main.effectsEnabled) {
                                // Each burst is a byte[21][]. Rows 0 to 19 are particles: bytes
                                // 0-1 hold x and 2-3 hold y, split as value / 256 and value % 256
                                // (x = 300 gives 1 and 44). Bytes 4-5 are the per-frame velocity
                                // and byte 6 is an animation frame from 0 to 3. Row 20, byte 0 is
                                // the burst's age in frames.
                                for (int burst = 0; burst < incomingQueue.size(); burst++) {
                                    byte[][] particles = (byte[][]) incomingQueue.elementAt(burst);

                                    for (int j = 0; j < 20; j++) {
                                        int x = combineBytes(particles[j][0], particles[j][1]) + particles[j][4];
                                        int y = combineBytes(particles[j][2], particles[j][3]) + particles[j][5];
                                        particles[j][0] = (byte) (x / 256);
                                        particles[j][1] = (byte) (x % 256);
                                        particles[j][2] = (byte) (y / 256);
                                        particles[j][3] = (byte) (y % 256);

                                        // Each particle's animation frame advances on roughly two
                                        // frames out of three.
                                        if (Main.nextRandom() % 3 != 2) {
                                            particles[j][6]++;

                                            if (particles[j][6] >= 4) {
                                                particles[j][6] = 0;
                                            }
                                        }
                                    }

                                    particles[20][0]++;

                                    // A burst is dropped after 12 frames, about 960 ms. The index
                                    // steps back so the element that shifts into this slot is not
                                    // skipped.
                                    if (particles[20][0] >= 12) {
                                        incomingQueue.removeElementAt(burst);
                                        particles = null;
                                        burst--;
                                    }
                                }
                            }

                            // Only the host, or an offline game, spawns bonuses; clients learn of
                            // them through packet 8.
                            if (Main.offline | Main.hub.isServing()) {
                                // At most one spawn attempt every 5 s. The timer is reset even
                                // when the chosen point is occupied, so a blocked attempt waits
                                // another 5 s.
                                if (Main.gameMode != 2 && bonusCount < bonuses.length
                                        && now - lastBonusSpawnTime > 5000L) {
                                    lastBonusSpawnTime = now;
                                    // spawnIndex is drawn from bonuses.length but indexes
                                    // spawnPoints, so spawnPoints needs at least that many rows.
                                    int spawnIndex = Main.nextRandom() % bonuses.length;
                                    boolean occupied = false;

                                    for (int b = 0; b < bonusCount; b++) {
                                        // A point is occupied when a bonus centred on it already
                                        // exists.
                                        if (bonuses[b].posX + GameCanvas.bonusWidth / 2 == spawnPoints[spawnIndex][0]
                                                && bonuses[b].posY + GameCanvas.bonusHeight / 2 == spawnPoints[spawnIndex][1]) {
                                            occupied = true;
                                        }
                                    }

                                    if (!occupied) {
                                        bonusCount++;
                                        // The kind is 1000 plus a value from 0 to
                                        // bonusImages.length - 2.
                                        bonuses[bonusCount - 1] = new Sprite(
                                                spawnPoints[spawnIndex][0] - GameCanvas.bonusWidth / 2,
                                                spawnPoints[spawnIndex][1] - GameCanvas.bonusHeight / 2,
                                                Main.nextRandom() % (GameCanvas.bonusImages.length - 1) + 1000);

                                        // Redraws the kind until isWaveAllowed accepts it.
                                        while (!isWaveAllowed(bonuses[bonusCount - 1].kind)) {
                                            bonuses[bonusCount - 1].kind = (short) (Main.nextRandom() % (GameCanvas.bonusImages.length - 1) + 1000);
                                        }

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

                                            // Kind 1008 gets 25 or, half the time, 50.
                                            case 1008:
                                                bonuses[bonusCount - 1].frameA = 25;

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
                                                // Packet 8: tag byte, x, y and kind as shorts, then
                                                // frameA as one byte. frameA must therefore stay
                                                // within a byte; the largest value set above is 50.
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

                            // activeEnemyCount is the number of used entries at the front of
                            // projectiles.
                            for (int shot = 0; shot < activeEnemyCount; shot++) {
                                if (projectiles[shot].kind == 53) {
                                    if (Main.offline | Main.hub.isServing()) {
                                        // A kind 53 shot waits 160 ms (two steps), then the host
                                        // fires a laser from its position to position plus offset
                                        // and removes it.
                                        if (now - projectiles[shot].spawnTime > 80 * 2) {
                                            fireLaser(projectiles[shot].posX, projectiles[shot].posY,
                                                    projectiles[shot].posX + projectiles[shot].offsetX,
                                                    projectiles[shot].posY + projectiles[shot].offsetY,
                                                    projectiles[shot].frameA);
                                            removeProjectile(shot, false, false);
                                        }
                                    }
                                } else {
                                    updateMissile(projectiles[shot]);
                                }
                            }

                            for (int p = 0; p < Main.maxPlayers; p++) {
                                unitUpdate: {
                                    // Units with the active flag clear are the ones in play; the
                                    // team checks further down count exactly these as alive.
                                    if (!players[p].active) {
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
                                            // unit only rotates, and its enabled flag lapses 5 s
                                            // after the last such frame.
                                            boolean lagging = slot > -1 && Main.hub.getSlotInfo(slot)[2] == 1;

                                            if (lagging | (p == localPlayerIndex && connected)) {
                                                players[p].enabled = true;
                                                players[p].elapsed = 0L;
                                                // Moving to the previous table entry turns one step
                                                // up the compass: 0 goes to 23, 23 to 45, 337 to 0.
                                                // A heading not in the table is left unchanged.
                                                // Offset grows to at most 11.
                                                short[] angles = new short[]{0, 337, 315, 293, 270, 247, 225, 203,
                                                        180, 157, 135, 113, 90, 69, 45, 23, 0};

                                                for (int a = 1; a < angles.length; a++) {
                                                    if (players[p].baseAngle == angles[a]) {
                                                        players[p].baseAngle = angles[a - 1];

                                                        break;
                                                    }
                                                }

                                                players[p].typeIndex = Turret.angleToIndex(players[p].baseAngle);

                                                if (players[p].offset <= 10) {
                                                    players[p].offset++;
                                                }

                                                break unitUpdate;
                                            }
                                        }

                                        if (Main.offline | Main.hub.isServing()) {
                                            // An enabled unit is put in sector 0 before the AI
                                            // runs.
                                            if (players[p].enabled) {
                                                players[p].sector = 0;
                                            }

                                            // computer controlled unit
                                            if (players[p].target && !players[p].enabled) {
                                                if (Main.gameMode == 3) {
                                                    // Teams are 0 and 1, so this is the other team's
                                                    // index.
                                                    int enemyTeam = Math.abs(players[p].parity - 1);

                                                    if (flagCarriers[enemyTeam] == p | isAtEndpoint(players[p].parity)) {
                                                        // No carrier of the enemy flag is marked by -1.
                                                        if (flagCarriers[enemyTeam] == -1) {
                                                            if (players[p].parity == 0) {
                                                                players[p].upright = true;
                                                            } else {
                                                                players[p].upright = false;
                                                            }
                                                        } else if (flagCarriers[enemyTeam] == p) {
                                                            if (players[p].parity == 0) {
                                                                players[p].upright = false;
                                                            } else {
                                                                players[p].upright = true;
                                                            }
                                                        }

                                                        if (flagCarriers[enemyTeam] == p) {
                                                            Main.aimDx = (short) (waypoints[players[p].mode][0]
                                                                    - (players[p].posX + players[p].frameA / 2));
                                                            Main.aimDy = (short) (waypoints[players[p].mode][1]
                                                                    - (players[p].posY + players[p].frameB / 2));
                                                        } else {
                                                            int opponent = findClosestOpponent(p);
                                                            short dx = (short) (waypoints[players[p].mode][0]
                                                                    - (players[p].posX + players[p].frameA / 2));
                                                            short dy = (short) (waypoints[players[p].mode][1]
                                                                    - (players[p].posY + players[p].frameB / 2));
                                                            boolean sameTeam = players[opponent].parity == players[p].parity;

                                                            // The waypoint vector replaces the current aim in
                                                            // Main.aimDx/aimDy when the closest unit is a
                                                            // teammate or the waypoint is nearer. For example,
                                                            // waypoint (30,40) gives 2500 against aim (100,0)
                                                            // giving 10000, so the waypoint wins. Otherwise the
                                                            // aim is kept and the unit tries to fire.
                                                            if (sameTeam | dx * dx + dy * dy < Main.aimDx * Main.aimDx
                                                                    + Main.aimDy * Main.aimDy) {
                                                                Main.aimDx = dx;
                                                                Main.aimDy = dy;
                                                            } else if (unitStats[p][players[p].state] > 0
                                                                    && now - players[p].lastFire > players[p].getCooldown()
                                                                    && activeEnemyCount < frameCount && !players[p].active) {
                                                                players[p].lastFire = now;
                                                                players[p].fire();
                                                            }
                                                        }
                                                    } else if (flagCarriers[players[p].parity] == -1) {
                                                        Main.aimDx = (short) (flagX[players[p].parity]
                                                                - (players[p].posX + players[p].frameA / 2));
                                                        Main.aimDy = (short) (flagY[players[p].parity]
                                                                - (players[p].posY + players[p].frameB / 2));

                                                        if (unitStats[p][players[p].state] > 0
                                                                && now - players[p].lastFire > players[p].getCooldown()
                                                                && activeEnemyCount < frameCount && !players[p].active) {
                                                            players[p].lastFire = now;
                                                            players[p].fire();
                                                        }
                                                    } else {
                                                        Main.aimDx = (short) (players[flagCarriers[players[p].parity]].posX
                                                                + players[flagCarriers[players[p].parity]].frameA / 2
                                                                - (players[p].posX + players[p].frameA / 2));
                                                        Main.aimDy = (short) (players[flagCarriers[players[p].parity]].posY
                                                                + players[flagCarriers[players[p].parity]].frameB / 2
                                                                - (players[p].posY + players[p].frameB / 2));

                                                        if (unitStats[p][players[p].state] > 0
                                                                && now - players[p].lastFire > players[p].getCooldown()
                                                                && activeEnemyCount < frameCount && !players[p].active) {
                                                            players[p].lastFire = now;
                                                            players[p].fire();
                                                        }
                                                    }

                                                    players[p].baseAngle = computeHeading(Main.aimDx, Main.aimDy);
                                                } else if (Main.gameMode != 4 || players[p].loaded) {
                                                    boolean inside = false;

                                                    // A unit counts as inside an area only when clear of
                                                    // its edges: 0 px on the left, 20 px on the other
                                                    // three sides.
                                                    for (int area = 0; area < blockedAreas.length; area++) {
                                                        if (players[p].posX > blockedAreas[area][0] + 0
                                                                && players[p].posX < blockedAreas[area][2] - 20
                                                                && players[p].posY > blockedAreas[area][1] + 20
                                                                && players[p].posY < blockedAreas[area][3] - 20) {
                                                            inside = true;

                                                            break;
                                                        }
                                                    }

                                                    if (!inside) {
                                                        // Outside every area the unit just spins 20 degrees
                                                        // per frame. The normalisation below keeps the angle
                                                        // in 0..359.
                                                        players[p].baseAngle += 20;
                                                    } else {
                                                        boolean hasOpponent = findClosestOpponent(p) != 0;
                                                        // Within 50 px of the visible screen, measured from
                                                        // the view offsets cameraX and activeIndex.
                                                        boolean onScreen = !players[p].active
                                                                && players[p].posX - cameraX >= -players[p].frameA - 50
                                                                && players[p].posY - activeIndex >= -players[p].frameB - 50
                                                                && players[p].posX - cameraX <= Main.screenWidth + 50
                                                                && players[p].posY - activeIndex <= Main.screenHeight + 50;

                                                        if (hasOpponent | onScreen) {
                                                            players[p].baseAngle = computeHeading(Main.aimDx, Main.aimDy);
                                                            // Adds a jitter of about ±10 degrees to the computed
                                                            // heading.
                                                            players[p].baseAngle = (short) (players[p].baseAngle
                                                                    + (Main.nextRandom() % 20 - 10));

                                                            if (!players[p].active) {
                                                                if (Main.nextRandom() % 2 == 1
                                                                        && unitStats[p][players[p].state] > 0
                                                                        && now - players[p].lastFire > players[p].getCooldown()
                                                                        && activeEnemyCount < frameCount) {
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
                                                    if (player.kind == -1) {
                                                        int dx = 0, dy = 0;

                                                        for (int o = 0; o < Main.maxPlayers; o++) {
                                                            if (players[o].loaded) {
                                                                dx = players[o].posX + players[o].frameA / 2
                                                                        - (players[p].posX + players[p].frameA / 2);
                                                                dy = players[o].posY + players[o].frameB / 2
                                                                        - (players[p].posY + players[p].frameB / 2);

                                                                break;
                                                            }
                                                        }

                                                        players[p].baseAngle = computeHeading(dx, dy);

                                                        // With reloadTime at 30 or less, the unit turns to
                                                        // face the opposite direction.
                                                        if (players[p].reloadTime <= 30) {
                                                            players[p].baseAngle += 180;
                                                        }
                                                    } else {
                                                        int dx = player.posX + GameCanvas.objectiveWidth / 2
                                                                - (players[p].posX + players[p].frameA / 2);
                                                        int dy = player.posY + GameCanvas.objectiveHeight / 2
                                                                - (players[p].posY + players[p].frameB / 2);
                                                        players[p].baseAngle = computeHeading(dx, dy);
                                                    }

                                                    if (unitStats[p][players[p].state] > 0
                                                            && now - players[p].lastFire > players[p].getCooldown()
                                                            && activeEnemyCount < frameCount && !players[p].active) {
                                                        players[p].lastFire = now;
                                                        players[p].fire();
                                                    }
                                                }

                                                // a unit that has not moved for a while is reset
                                                if (players[p].posX == players[p].lastShot
                                                        && players[p].posY == players[p].lastTarget) {
                                                    players[p].lastTick += 1L;

                                                    if (players[p].lastTick > 3000 / 80) {
                                                        players[p].reloadTime = 0;
                                                        updateUnit(players[p], -1);
                                                    }
                                                } else {
                                                    players[p].lastTick = 0L;
                                                }

                                                players[p].lastShot = players[p].posX;
                                                players[p].lastTarget = players[p].posY;

                                                // A single correction is enough, because one frame
                                                // changes the heading by at most 180 degrees from a
                                                // value in 0..359.
                                                if (players[p].baseAngle >= 360) {
                                                    players[p].baseAngle -= 360;
                                                } else if (players[p].baseAngle < 0) {
                                                    players[p].baseAngle += 360;
                                                }

                                                players[p].typeIndex = Turret.angleToIndex(players[p].baseAngle);
                                                players[p].sector = 1;

                                                // A zero bonusPower would send the unit down the
                                                // pushAngle path below instead of updatePlayer, so
                                                // AI units are kept at 1 or more.
                                                if (players[p].bonusPower == 0) {
                                                    players[p].bonusPower = 1;
                                                }

                                                boolean hasAmmo = false;

                                                for (int w = 0; w < 7; w++) {
                                                    if (unitStats[p][w] > 0) {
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
                                                    // |bonusPower| is below 15, and slot 6 is refused
                                                    // while timerStarted is set.
                                                    do {
                                                        players[p].state = (byte) (Main.nextRandom() % 7);
                                                        emptySlot = unitStats[p][players[p].state] == 0;
                                                        tooSlow = players[p].state == 1 && Main.nextRandom() % 5 == 4
                                                                && Math.abs(players[p].bonusPower) < 15;
                                                    } while (emptySlot | tooSlow
                                                            | (players[p].state == 6 && players[p].timerStarted));
                                                }
                                            }
                                        }

                                        // player controlled unit
                                        if (!players[p].target) {
                                            if (Main.offline | Main.hub.isServing()) {
                                                // Human units fire automatically through the same
                                                // gate while autoFire is set for them.
                                                if (Main.autoFire[p] && unitStats[p][players[p].state] > 0
                                                        && now - players[p].lastFire > players[p].getCooldown()
                                                        && activeEnemyCount < frameCount && !players[p].active) {
                                                    players[p].lastFire = now;
                                                    players[p].fire();
                                                }

                                                // A human unit turns one table step at most once per
                                                // getRadius() milliseconds.
                                                if (!players[p].enabled && now - lastTurnTimes[p] > players[p].getRadius()) {
                                                    lastTurnTimes[p] = now;
                                                    // The table starts and ends with 0. Stepping to a +
                                                    // 1 from the first match therefore never runs past
                                                    // the end: 0 matches index 0 and goes to 337, and 23
                                                    // goes to index 16, which is 0. Stepping to a - 1
                                                    // likewise starts at index 1.
                                                    short[] angles = new short[]{0, 337, 315, 293, 270, 247, 225,
                                                            203, 180, 157, 135, 113, 90, 69, 45, 23, 0};
                                                    // When bonusPower is negative, the left and right
                                                    // keys swap direction.
                                                    boolean turnOneWay = Main.turnLeft[p] && players[p].bonusPower >= 0;

                                                    if (turnOneWay | (Main.turnRight[p] && players[p].bonusPower < 0)) {
                                                        for (int a = 0; a < angles.length; a++) {
                                                            if (players[p].baseAngle == angles[a]) {
                                                                players[p].baseAngle = angles[a + 1];

                                                                break;
                                                            }
                                                        }

                                                        players[p].typeIndex = Turret.angleToIndex(players[p].baseAngle);
                                                    } else {
                                                        boolean turnOtherWay = Main.turnRight[p] && players[p].bonusPower >= 0;

                                                        if (turnOtherWay | (Main.turnLeft[p] && players[p].bonusPower < 0)) {
                                                            for (int a = 1; a < angles.length; a++) {
                                                                if (players[p].baseAngle == angles[a]) {
                                                                    players[p].baseAngle = angles[a - 1];

                                                                    break;
                                                                }
                                                            }

                                                            players[p].typeIndex = Turret.angleToIndex(players[p].baseAngle);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // In sector 2 the bonus frame cycles 0 to 3.
                                        if (players[p].sector == 2) {
                                            players[p].bonus++;

                                            if (players[p].bonus > 3) {
                                                players[p].bonus = 0;
                                            }
                                        }

                                        // Units with zero bonusPower are not moved; on the host
                                        // only their heading is recorded through pushAngle.
                                        if (players[p].bonusPower != 0) {
                                            updatePlayer(players[p]);
                                        } else if (Main.offline | Main.hub.isServing()) {
                                            players[p].pushAngle((int) players[p].baseAngle);
                                        }

                                        if (Main.offline | Main.hub.isServing()) {
                                            boolean ammoChanged = false;
                                            boolean energyChanged = false;

                                            if (players[p].offset > 0) {
                                                if (players[p].sector == 2) {
                                                    // computeOffset leaves the step in Main.aimDx/aimDy,
                                                    // which is half of bonusPower along the current
                                                    // heading.
                                                    Main.computeOffset(players[p].baseAngle, players[p].bonusPower / 2);

                                                    players[p].posX = (short) (players[p].posX + Main.aimDx);
                                                    players[p].posY = (short) (players[p].posY + Main.aimDy);
                                                }

                                                if (players[p].chargeFlag) {
                                                    if (players[p].offset <= 10) {
                                                        players[p].offset++;
                                                    } else if (players[p].target) {
                                                        players[p].chargeFlag = false;
                                                    }

                                                    // Charging costs 3 ammo per frame, clamped at 0. A
                                                    // human unit stops charging when ammo runs out or
                                                    // the boost key is released. An AI unit stops once
                                                    // offset passes 10.
                                                    ammoCounts[p] -= 3;

                                                    if (ammoCounts[p] < 0) {
                                                        ammoCounts[p] = 0;
                                                    }

                                                    if (p == localPlayerIndex) {
                                                        ammoChanged = true;
                                                    }

                                                    if ((ammoCounts[p] == 0) | (!players[p].target && !boostHeld[p])) {
                                                        players[p].chargeFlag = false;
                                                    }
                                                } else {
                                                    if (boostHeld[p]) {
                                                        boostHeld[p] = false;

                                                        if (p == localPlayerIndex && Main.soundEnabled) {
                                                            Main.sound.play2(5, 1);
                                                        }
                                                    }

                                                    players[p].offset--;

                                                    if (players[p].offset == 0) {
                                                        if (collidesWithAnything(players[p])) {
                                                            players[p].reloadTime = 0;
                                                            updateUnit(players[p], -1);
                                                        } else {
                                                            sendUnitState(players[p].posX, players[p].posY,
                                                                    players[p].frameA, players[p].frameB, -1, p, 1,
                                                                    players[p], true);

                                                            // The speed penalty depends on how far the heading
                                                            // moved. A turn of 46 to 135 halves bonusPower (9
                                                            // becomes 4, and 1 is bumped back to 1); a larger
                                                            // turn drops it to 1.
                                                            int turn = Math.abs(players[p].lastOffsetX - players[p].baseAngle);

                                                            if (turn > 45 && turn <= 135) {
                                                                players[p].bonusPower /= 2;

                                                                if (players[p].bonusPower == 0) {
                                                                    players[p].bonusPower = 1;
                                                                }
                                                            } else if (turn > 135) {
                                                                players[p].bonusPower = 1;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            players[p].count++;

                                            // slowly refill energy and ammo
                                            if (players[p].count > 2) {
                                                players[p].count = 0;

                                                if (energy[p] < 280) {
                                                    energy[p]++;
                                                }

                                                if (ammoCounts[p] < 168) {
                                                    ammoCounts[p]++;
                                                }

                                                if (p == localPlayerIndex) {
                                                    ammoChanged = true;
                                                    energyChanged = true;
                                                }
                                            }

                                            if (Main.engine.players[p].sector == 2) {
                                                // Sector 2 drains 3 energy per frame, so it cannot
                                                // be held for long. It ends when energy hits 0 or
                                                // the player is no longer alive.
                                                energy[p] -= 3;

                                                if (energy[p] < 0) {
                                                    energy[p] = 0;
                                                }

                                                if (p == localPlayerIndex) {
                                                    energyChanged = true;
                                                }

                                                if ((energy[p] == 0) | !alive[p]) {
                                                    Main.engine.players[p].sector = 1;
                                                }
                                            }

                                            // HUD bars are refreshed only for the local player's
                                            // changes.
                                            if (ammoChanged) {
                                                Main.canvas.updateAmmoBar();
                                            }

                                            if (energyChanged) {
                                                Main.canvas.updateEnergyBar();
                                            }

                                            // connectedFlag and timerStarted each lapse after 10
                                            // s, and enabled after 5 s.
                                            if (players[p].connectedFlag && now - players[p].timerBase > 10000L) {
                                                players[p].connectedFlag = false;
                                            }

                                            if (players[p].timerStarted && now - players[p].startTime > 10000L) {
                                                players[p].timerStarted = false;
                                            }

                                            if (players[p].enabled && now - players[p].elapsed > 5000L) {
                                                players[p].enabled = false;
                                            }
                                        }
                                    } else if (players[p].hasBonus) {
                                        // lastTick is refreshed every frame while hasBonus holds,
                                        // so the 5 s respawn delay below only starts counting once
                                        // hasBonus clears.
                                        players[p].lastTick = now;
                                        players[p].bonus++;
                                        // Counts frames: 6 frames (480 ms) normally, or 15 frames
                                        // (1200 ms) when offset is -1.
                                        boolean shortDone = players[p].offset != -1 && players[p].bonus >= 6;
                                        boolean longDone = players[p].offset == -1 && players[p].bonus >= 15;

                                        if (shortDone | longDone) {
                                            if (players[p].notifyOnDeath) {
                                                events.addElement(new short[]{-1});
                                            }

                                            if (Main.offline | Main.hub.isServing()) {
                                                // In mode 2 a team scores when the other team has no
                                                // unit in play. levelFlags[1] is blue and
                                                // levelFlags[0] is red, and both can score in the
                                                // same frame.
                                                if (Main.gameMode == 2) {
                                                    players[p].hasBonus = false;
                                                    boolean scored = false;
                                                    boolean redAlive = false;

                                                    for (int o = 0; o < Main.maxPlayers; o++) {
                                                        if (!players[o].active && players[o].parity == 0) {
                                                            redAlive = true;

                                                            break;
                                                        }
                                                    }

                                                    if (!redAlive) {
                                                        if (!Main.offline) {
                                                            Main.canvas.addMessage("BLUE TEAM SCORES");
                                                        }

                                                        levelFlags[1]++;
                                                        scored = true;

                                                        if (!Main.offline && Main.hub.isServing()) {
                                                            Main.hub.sendToAll(13, 1);
                                                        }

                                                        Main.canvas.renderText(TextResources.blueTeamScores);
                                                    }

                                                    boolean blueAlive = false;

                                                    for (int o = 0; o < Main.maxPlayers; o++) {
                                                        if (!players[o].active && players[o].parity == 1) {
                                                            blueAlive = true;

                                                            break;
                                                        }
                                                    }

                                                    if (!blueAlive) {
                                                        if (!Main.offline) {
                                                            Main.canvas.addMessage("RED TEAM SCORES");
                                                        }

                                                        levelFlags[0]++;
                                                        scored = true;

                                                        if (!Main.offline && Main.hub.isServing()) {
                                                            Main.hub.sendToAll(13, 0);
                                                        }

                                                        Main.canvas.renderText(TextResources.redTeamScores);
                                                    }

                                                    // The progress bar shows the local player's team
                                                    // score.
                                                    Main.canvas.updateProgress(levelFlags[players[localPlayerIndex].parity]);

                                                    // a round is over: respawn everyone
                                                    if (scored) {
                                                        activeEnemyCount = 0;

                                                        for (int o = 0; o < Main.maxPlayers; o++) {
                                                            respawnUnit(o, players[o].target);
                                                        }

                                                        break unitUpdate;
                                                    }

                                                    // Reached only when no team scored this frame.
                                                    GameCanvas.selectionValid = -1;
                                                } else if (!players[p].target) {
                                                    if (Main.gameMode != 3) {
                                                        // Human units wait twice as long before respawning:
                                                        // 12 frames (960 ms) or 30 frames (2400 ms).
                                                        boolean shortWait = players[p].offset != -1 && players[p].bonus >= 6 * 2;
                                                        boolean longWait = players[p].offset == -1 && players[p].bonus >= 15 * 2;

                                                        if (shortWait | longWait) {
                                                            players[p].hasBonus = false;
                                                            respawnUnit(p, players[p].target);
                                                        }
                                                    } else {
                                                        // In mode 3 only the flag is cleared, and the
                                                        // respawn happens through the 5 s path below.
                                                        players[p].hasBonus = false;
                                                    }
                                                } else {
                                                    players[p].hasBonus = false;
                                                }
                                            }
                                        }
                                    } else {
                                        boolean respawnable = Main.gameMode != 2 && players[p].target;

                                        if ((respawnable | (Main.gameMode == 3)) && !players[p].hasBonus) {
                                            if (Main.offline | Main.hub.isServing()) {
                                                // Offline play respawns at once; the host waits 5 s
                                                // after lastTick.
                                                if (Main.offline | now - players[p].lastTick > 5000L) {
                                                    respawnUnit(p, players[p].target);
                                                }
                                            }
                                        } else if (Main.gameMode == 2 && p == localPlayerIndex) {
                                            // a dead local player can scroll the view
                                            if (Main.turnLeft[localPlayerIndex]) {
                                                cameraX -= 5;
                                            } else if (Main.turnRight[localPlayerIndex]) {
                                                cameraX += 5;
                                            } else if (Main.keyLeft) {
                                                activeIndex -= 5;
                                            } else if (Main.keyRight) {
                                                activeIndex += 5;
                                            }
                                        }
                                    }
                                }
                            }

                            // Effects last 6 frames (480 ms). Stepping back keeps the shifted
                            // element from being skipped.
                            for (int ef = 0; ef < activeEffects.size(); ef++) {
                                Projectile effect = (Projectile) activeEffects.elementAt(ef);
                                effect.ticks++;

                                if (effect.ticks >= 6) {
                                    effect = null;
                                    activeEffects.removeElementAt(ef);
                                    ef--;
                                }
                            }

                            if (!Main.offline) {
                                if (Main.hub.isServing()) {
                                    // announce the end of the game once a score reaches the limit
                                    for (int team = 0; team < levelFlags.length; team++) {
                                        if (levelFlags[team] < Main.scoreLimit) {
                                            continue;
                                        }

                                        // The first team at or over scoreLimit ends the game. The
                                        // packet is sent once and the loop stops, so a second team
                                        // reaching the limit adds nothing.
                                        exitCode = 1;

                                        try {
                                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                            dataOutputStream.writeByte(20);

                                            // Each entry is the player's name followed by
                                            // levelFlags[q] as a byte. This indexes levelFlags by
                                            // player index, so levelFlags must have at least
                                            // maxPlayers entries.
                                            for (int q = 0; q < Main.maxPlayers; q++) {
                                                dataOutputStream.writeUTF(playerNames[q]);
                                                dataOutputStream.writeByte(levelFlags[q]);
                                            }

                                            dataOutputStream.flush();
                                            Main.hub.sendBuffer(byteArrayOutputStream);
                                        } catch (Exception ex) {
                                            reportError(ex, " cought in SendGameOver", -1);
                                        }

                                        break;
                                    }

                                    if (exitCode == -1) {
                                        int size = Main.hub.connections.size();

                                        for (int slot = 0; slot < size; slot++) {
                                            // Slots whose info [0] is 1 receive the state of every
                                            // unit in play. Other slots are only read from.
                                            if (Main.hub.getSlotInfo(slot)[0] == 1) {
                                                for (int q = 0; q < Main.maxPlayers; q++) {
                                                    if (!players[q].active) {
                                                        sendPlayerState(players[q], 2, slot, true);
                                                    }
                                                }

                                                // Slots with an empty buffer get a lone 21 so the
                                                // client, which waits up to 400 sleeps for data each
                                                // frame, is never left without a packet.
                                                if (((ByteArrayOutputStream) Main.hub.outBuffers.elementAt(slot)).size() == 0) {
                                                    Main.hub.sendTo(slot, new byte[]{21});
                                                }
                                            } else {
                                                try {
                                                    L2CAPConnection connection = (L2CAPConnection) Main.hub.connections.elementAt(slot);

                                                    while (connection.ready()) {
                                                        try {
                                                            Main.hub.readPacket(connection, slot);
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

                                    // Everything queued this frame for all slots goes out in one
                                    // flush.
                                    Main.hub.flushAll();
                                } else {
                                    try {
                                        L2CAPConnection connection = (L2CAPConnection) Main.hub.connections.elementAt(0);
                                        int waited = 0;
                                        boolean ready = true;

                                        // The client side of the per-frame exchange: it waits up
                                        // to 400 sleeps (at least 400 ms) for the server's packet,
                                        // then reads everything pending.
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
                                                    Main.hub.readPacket(connection, 0);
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

                            // frameTime is taken only here, so frames that skip drawing count as
                            // taking no time.
                            if (exitCode == -1 && !connected) {
                                if (Main.offline) {
                                    // The first offline frame creates the back buffer, draws into
                                    // it and shows the canvas. After that the buffer is redrawn at
                                    // most once every 3 s.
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

                                frameTime = System.currentTimeMillis() - now;
                            }
                        }
                    } catch (Exception ex) {
                        // A failure inside one frame is logged and saved, and the loop goes on
                        // with the next frame.
                        System.out.println(ex.getClass() + " cought in game cycle");
                        SaveStore.saveError(ex.getClass() + " cought in game cycle");
                    }
                } while (frameTime >= 80L && !dirty && exitCode == -1);

                // Sleeps for whatever is left of the 80 ms step, with at least 1 ms. For example,
                // a 30 ms frame sleeps 50 ms. A value of zero or less only occurs when an
                // overrunning frame also ended the inner loop through dirty or exitCode.
                long sleepTime = 80L - frameTime;

                if (sleepTime <= 0L) {
                    sleepTime = 1L;
                }

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                }
            } while (exitCode == -1);

            // exitCode -1 means running. 5 tells the peers with command 19 and closes the link,
            // then falls through to 0, which returns to the menu. 1 shows the end screen. 2
            // restarts this engine on a new thread.
            switch (exitCode) {
                case 5:
                    if (Main.hub.isServing()) {
                        Main.hub.queueCommand(19);
                        Main.hub.closeAll();
                        Main.hub.shutdown();
                    } else {
                        Main.hub.queueCommand(19);
                        disconnect(0);
                    }

                    Main.canvas.stopDisplay(Main.canvas);
                    // falls through

                case 0:
                    Main.canvas.stopDisplay(Main.canvas);
                    game.returnToMenu();

                    break;

                case 1:
                    GameCanvas.endTime = System.currentTimeMillis();
                    GameCanvas.gameState = 2;
                    Main.canvas.repaint();

                    if (!Main.hub.isServing()) {
                        try {
                            L2CAPConnection connection = (L2CAPConnection) Main.hub.connections.elementAt(0);

                            // The client waits with no time limit for one more packet from the
                            // server before finishing.
                            while (!connection.ready()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (Exception ex) {
                                }
                            }

                            Main.hub.readPacket(connection, 0);
                        } catch (Exception ex) {
                            SaveStore.saveError(ex.getClass() + " cought in Konec=1");
                            Main.hub.closeAll();
                            game.returnToMenu();
                        }
                    }

                    break;

                case 2:
                    // The new thread runs this same object, so run() starts again with
                    // loadLevel().
                    Thread thread = new Thread(this);
                    thread.setPriority(10);
                    thread.start();

                    break;

                default:
                    break;
            }

            // assetsReady is cleared right after loading and set again only here, once the loop
            // has ended.
            assetsReady = true;
            System.out.println("konec");
        } catch (Exception ex) {
            System.out.println(ex.getClass() + " cought in Engine.run()");
            SaveStore.saveError(ex.getClass() + " cought in Engine.run()");
        }
    }

}
