package unnamed;

import Sablona.Main;
import java.util.Vector;

public class BattleEngine implements Runnable {
    public int frameCount2;
    public boolean active;
    public static short tileSize;
    public static Sprite player;
    public static Sprite[] bonuses;
    public static int[] flagCarriers;
    public static int[] flagX;
    public static int[] flagY;
    public static short[][] waypoints;
    public static int[] levelFlags;
    public static int frameCount3;
    public static Turret[] players;
    public int localPlayerIndex;
    public static int cameraX;
    public static int activeIndex;
    private static Main game;
    public static short[][] blockedAreas;
    public static int bonusCount;
    public static boolean[] flags12;
    public static short[] energy;
    public static Vector events;
    public static short[] ammoCounts;
    public static boolean[] alive;
    public static Vector incomingQueue;
    public static byte[][] unitStats;

    // --- Zničení jednotky ---
    /** Zpracuje zničení jednotky: skóre, částice výbuchu, upuštěné vlajky a zvuk. */
    public void updateUnit(Turret unit, int killerIndex) {
        // Destruction is ignored while reloadTime is above zero, but only on the side that owns
        // game state; clients always run the rest.
        if ((Main.singlePlayer | Main.network.isServer()) && unit.reloadTime > 0) {
            return;
        }
        if (!Main.singlePlayer && Main.network.isServer()) {
            Main.network.sendIntArray(5, new int[]{unit.level, unit.offset});
        }
        if (Main.singlePlayer | Main.network.isServer()) {
            // No kill score in modes 2 and 3. In mode 4 a point counts only when the killer or the
            // victim is loaded.
            if (killerIndex > -1 && Main.gameMode != 3 && Main.gameMode != 2
                    && (Main.gameMode != 4 | players[killerIndex].loaded | unit.loaded)) {
                int scorer = killerIndex;
                if (Main.gameMode == 1) {
                    // In mode 1 the point goes to the killer's team slot (parity), not the
                    // killer's own slot.
                    scorer = players[scorer].parity;
                }
                levelFlags[scorer]++;
                if (scorer == localPlayerIndex) {
                    Main.canvas.updateProgress(levelFlags[localPlayerIndex]);
                }
            } else if (killerIndex < 0 && Main.gameMode == 0 && levelFlags[unit.level] > 0) {
                levelFlags[unit.level]--;
            }
        }
        if (unit.locked) {
            unit.locked = false;
            events.addElement(new short[]{-1});
        }
        unit.active = true;
        unit.hasBonus = true;
        unit.lastTick = System.currentTimeMillis();
        unit.bonus = 0;
        if (Main.effectsEnabled && unit.offset == 0) {
            // There are 20 particle rows plus one terminator row whose first byte is 0.
            // Coordinates are split into high and low bytes, so centerX 600 is stored as 2 and 88.
            byte[][] particles = new byte[20 + 1][7];
            int centerX = unit.posX + (unit.frameA / 2);
            int centerY = unit.posY + (unit.frameB / 2);
            for (int i = 0; i < 20; ++i) {
                particles[i][0] = (byte) (centerX / 256);
                particles[i][1] = (byte) (centerX % 256);
                particles[i][2] = (byte) (centerY / 256);
                particles[i][3] = (byte) (centerY % 256);
                int angle = Main.nextRandom() % 360;
                Main.computeVector(angle, 20);
                // This reads Main.vectorX and vectorY, which are filled by the computeVector call
                // just above. The unit's last movement offset is added to each.
                particles[i][4] = (byte) (Main.vectorX + unit.lastOffsetX);
                particles[i][5] = (byte) (Main.vectorY + unit.lastOffsetY);
                particles[i][6] = 0;
            }
            particles[20][0] = 0;
            incomingQueue.addElement(particles);
        }
        if ((Main.singlePlayer | Main.network.isServer()) && Main.gameMode == 3) {
            for (int team = 0; team < 2; ++team) {
                if (flagCarriers[team] == unit.level) {
                    flagCarriers[team] = -1;
                    flagX[team] = unit.posX + (unit.frameA / 2);
                    flagY[team] = unit.posY + (unit.frameB / 2);
                    boolean blocked = false;
                    Sprite flag;
                    int inArea = 0;
                    for (int area = 0; area < blockedAreas.length; ++area) {
                        // A unit counts as inside an area if any part of its frame overlaps it, so
                        // the area's left and top edges are extended by the frame size.
                        if (unit.posX >= blockedAreas[area][0] - unit.frameA && unit.posX <= blockedAreas[area][2] && unit.posY >= blockedAreas[area][1] - unit.frameB && unit.posY <= blockedAreas[area][3]) {
                            inArea = 1;
                        }
                    }
                    // vlajka mimo všechny oblasti se přesune na náhodné volné místo
                    if (inArea == 0) {
                        // This retries until the flag rectangle hits no obstacle and never ends if
                        // no free spot exists. Each area must be wider and taller than the slot
                        // size, or the modulo divides by zero or goes negative.
                        do {
                            blocked = false;
                            int area = Main.nextRandom() % blockedAreas.length;
                            flagX[team] = Main.nextRandom() % (blockedAreas[area][2] - blockedAreas[area][0] - Main.canvas.slotWidth) + blockedAreas[area][0];
                            flagY[team] = Main.nextRandom() % (blockedAreas[area][3] - blockedAreas[area][1] - Main.canvas.slotHeight) + blockedAreas[area][1];
                            flag = new Sprite(flagX[team], flagY[team], Main.canvas.slotWidth, Main.canvas.slotHeight, 0);
                            if (hitsObstacle(flag)) {
                                blocked = true;
                            }
                        } while (blocked);
                    }
                    if (!Main.singlePlayer && Main.network.isServer()) {
                        Main.network.sendIntArrays(10, new int[]{3, team}, new int[]{flagX[team], flagY[team]});
                    }
                }
            }
        } else if ((Main.singlePlayer | Main.network.isServer()) && Main.gameMode == 4 && unit.loaded) {
            // With no killer, or an active killer, the carried item respawns at random. Otherwise
            // it passes straight to the killer.
            if (killerIndex <= -1 || players[killerIndex].active) {
                unit.loaded = false;
                do {
                    int area = Main.nextRandom() % blockedAreas.length;
                    // The same free-spot retry and area-size rule apply here, using the cursor
                    // size.
                    player = new Sprite(Main.nextRandom() % (blockedAreas[area][2] - blockedAreas[area][0] - Main.canvas.cursorWidth) + blockedAreas[area][0], Main.nextRandom() % (blockedAreas[area][3] - blockedAreas[area][1] - Main.canvas.cursorHeight) + blockedAreas[area][1], Main.canvas.cursorWidth, Main.canvas.cursorHeight, 0);
                } while (hitsObstacle(player));
                if (!Main.singlePlayer && Main.network.isServer()) {
                    Main.network.sendIntArrays(10, new int[]{1, unit.level}, new int[]{player.posX, player.posY});
                }
            } else {
                if (!Main.singlePlayer && Main.network.isServer()) {
                    Main.network.sendIntArray(11, new int[]{0, unit.level});
                }
                players[killerIndex].loaded = true;
                unit.loaded = false;
            }
        }
        if (Main.canvas.isOnScreen(unit.posX - cameraX, unit.posY - activeIndex, unit.frameA, unit.frameB) && Main.soundEnabled) {
            Main.sound.play(3, 1);
        }
    }

    /** Vycentruje kameru (cameraX/activeIndex) na zadaný obdélník. */
    public void centerView(int x, int y, int width, int height) {
        cameraX = x + width / 2 - Main.screenWidth / 2;
        activeIndex = y + height / 2 - Main.screenHeight / 2;
        if (Main.canvas.menuState == 0) {
            // In menuState 0 the target sits at three quarters of the screen height. With
            // screenHeight 320 and a centre y of 500, activeIndex is 500 - 240 = 260.
            activeIndex = y + height / 2 - Main.screenHeight * 3 / 4;
        }
        // Only the lower bound is clamped; the camera can run past the right or bottom edge.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (activeIndex < 0) {
            activeIndex = 0;
        }
    }

    /** Znovu vytvoří jednotku na náhodné volné pozici a obnoví její příznaky. */
    public void respawnUnit(int index, boolean flag) {
        byte savedState = 0;
        if (players[index] != null) {
            savedState = players[index].state;
        }
        // Any int % 1 is 0, so every unit except the local player's gets type 1.
        int unitType = Main.nextRandom() % 1 + 1;
        if (index == localPlayerIndex) {
            unitType = Main.playerUnitType;
        }
        byte savedParity = -1;
        if (players[index] != null) {
            savedParity = players[index].parity;
        }
        players[index] = null;

        // This placeholder at 0,0 exists only so frameA and frameB are known before the spawn
        // range is computed.
        players[index] = new Turret(0, 0, unitType, flag, index, game);
        boolean blocked;
        do {
            int area = Main.nextRandom() % blockedAreas.length;
            int spawnX = Main.nextRandom() % (blockedAreas[area][2] - blockedAreas[area][0] - players[index].frameA) + blockedAreas[area][0];
            players[index] = new Turret(spawnX, Main.nextRandom() % (blockedAreas[area][3] - blockedAreas[area][1] - players[index].frameB) + blockedAreas[area][1], unitType, flag, index, game);
            blocked = false;
            for (int i = 0; i < bonusCount; ++i) {
                if (circleHit(players[index].posX, players[index].posY, players[index].frameA, players[index].frameB, bonuses[i].posX, bonuses[i].posY, Main.canvas.barCapacity, Main.canvas.hitHeight, 0)) {
                    blocked = true;
                    break;
                }
            }
            // v režimu 3 se jednotka musí objevit u základny svého týmu
            if (!blocked && Main.gameMode == 3) {
                if (players[index].parity == 0) {
                    // A spawn is valid only inside a 100x100 box centred on the first waypoint for
                    // parity 0, or on the last waypoint for the other team.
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
        // State and parity survive the respawn, because the Turret was rebuilt several times
        // above.
        players[index].state = savedState;
        if (savedParity != -1) {
            players[index].parity = savedParity;
        }

        Main.moveFlags[index] = false;
        Main.turnFlags[index] = false;
        Main.fireFlags[index] = false;
        flags12[index] = false;
        alive[index] = false;
        if (Main.unlockLevel == -1 && players[index].reversed) {
            for (int stat = 0; stat < 7; ++stat) {
                // Stats 1, 4 and 6 keep their values; every other stat is maxed to 99.
                if (stat != 1 && stat != 4 && stat != 6) {
                    unitStats[index][stat] = 99;
                }
            }
            energy[index] = 33;
            ammoCounts[index] = 100;
        }
        if (Main.gameMode == 2) {
            for (int stat = 0; stat < 7; ++stat) {
                if (stat != 1 && stat != 4) {
                    unitStats[index][stat] = 99;
                }
            }
        }
        if (Main.campaignMode) {
            // Campaign zeroes every stat from missionIndex up to 6. With missionIndex 7 or more,
            // nothing is zeroed.
            for (int stat = Main.missionIndex; stat < 7; ++stat) {
                unitStats[index][stat] = 0;
            }
            if (Main.missionIndex <= 2) {
                unitStats[index][0] = 60;
            }
        }
        players[index].ready = true;
        // This sets cooldownEnd seven seconds in the past, so the cooldown is already over at
        // spawn.
        players[index].cooldownEnd = System.currentTimeMillis() - 7000L;
        if (index == 0 && Main.singlePlayer) {
            players[0].sector = 1;
        }
    }

    /** Určí, zda je dané id povoleno podle režimu kampaně nebo úrovně odemčení. */
    public boolean isWaveAllowed(int id) {
        boolean allowed = false;
        if (Main.campaignMode) {
            switch (Main.missionIndex) {
                case 1:
                    // Each mission allows only ids above its threshold. Mission 6 allows only
                    // 1007, and any other missionIndex allows nothing.
                    if (id > 1001) {
                        allowed = true;
                    }
                    break;
                case 2:
                    if (id > 1002) {
                        allowed = true;
                    }
                    break;
                case 3:
                    if (id > 1004) {
                        allowed = true;
                    }
                    break;
                case 4:
                    if (id > 1005) {
                        allowed = true;
                    }
                    break;
                case 5:
                    if (id > 1006) {
                        allowed = true;
                    }
                    break;
                case 6:
                    if (id == 1007) {
                        allowed = true;
                    }
                    break;
            }
        } else if (Main.unlockLevel == -1) {
            allowed = true;
        } else {
            // Ids not listed here, such as 1006 and 1007, stay disallowed unless unlockLevel is
            // -1.
            switch (id) {
                case 1000:
                    allowed = Main.unlockLevel == 0;
                    break;
                case 1001:
                    allowed = true;
                    break;
                case 1002:
                    allowed = Main.unlockLevel == 1;
                    break;
                case 1003:
                    allowed = true;
                    break;
                case 1004:
                    allowed = Main.unlockLevel == 2;
                    break;
                case 1005:
                    allowed = Main.unlockLevel == 3;
                    break;
                case 1008:
                    allowed = Main.unlockLevel == 5;
                    break;
            }
        }
        return allowed;
    }

    // --- Pohyb a chování projektilù ---
    public void updateMissile(Projectile shot) {
        long now = System.currentTimeMillis();
        // naváděná střela se natáčí k nejbližší nepřátelské jednotce
        if (shot.type == 52 && now - shot.spawnTime > 80 * 3) {
            shot.spawnTime = now;
            int target = -1;
            for (int i = 0; i < Main.playerCount; ++i) {
                // Candidates are units of another team that are not active.
                if (!(players[i].parity == players[shot.kind2].parity | players[i].active)) {
                    if (target == -1) {
                        target = i;
                    } else {
                        int dx = players[target].posX - shot.posX;
                        int dy = players[target].posY - shot.posY;
                        // The sign is reversed from dx and dy, but the squared distances make that
                        // irrelevant.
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
                // A heading difference in 0..180, or below -180, turns the shot clockwise by 44
                // degrees. Example: angle 350 toward heading 10 gives turn -340, so the angle
                // becomes 394 and wraps to 34.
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
        if (shot.type == 50 | shot.type == 52 | shot.type == 55) {
            // Lifetime grows by 3 per call until it reaches 40 or more, topping out at 42.
            if (shot.lifetime < 20 * 2) {
                shot.lifetime = (short) (shot.lifetime + 3);
                if (shot.type != 52) {
                    shot.updateOffset();
                }
            }
            if (shot.type == 52) {
                shot.updateOffset();
                shot.frame = Turret.pushAngle(shot.angle);
            }
            shot.posX += shot.offsetX;
            shot.posY += shot.offsetY;
        }
        if (shot.type == 51) {
            // Types 51 and 54 do nothing for their first 500 ms. Type 51 is removed when it hits
            // something; type 54 is never removed here.
            if (now - shot.spawnTime < 500) return;
            if ((Main.singlePlayer | Main.network.isServer()) && applyExplosion(shot.posX, shot.posY, shot.frameA, shot.frameB, shot.type, shot.kind2, 2, null, false)) {
                removeProjectile(shot.speed, true, false);
            }
            return;
        } else if (shot.type == 54) {
            if (now - shot.spawnTime < 500) return;
            if ((Main.singlePlayer | Main.network.isServer())) {
                applyExplosion(shot.posX, shot.posY, shot.frameA, shot.frameB, shot.type, shot.kind2, 2, null, false);
            }
            return;
        } else if (shot.type == 55) {
            if ((Main.singlePlayer | Main.network.isServer())) {
                applyExplosion(shot.posX, shot.posY, shot.frameA, shot.frameB, shot.type, shot.kind2, 2, null, false);
            }
            // For type 55, spawnTime is reused as a call counter, so the frame advances every
            // third call.
            if (++shot.spawnTime > 2) {
                shot.spawnTime = 0L;
                ++shot.frame;
                if (shot.frame >= 4) {
                    if ((Main.singlePlayer | Main.network.isServer())) {
                        removeProjectile(shot.speed, false, false);
                    } else {
                        // Clients hold the last frame (3) until the server removes the shot.
                        shot.frame = 4 - 1;
                    }
                }
            }
            return;
        } else if (Main.singlePlayer | Main.network.isServer()) {
            if (applyExplosion(shot.posX, shot.posY, shot.frameA, shot.frameB, shot.type, shot.kind2, 2, null, false)) {
                removeProjectile(shot.speed, true, false);
            } else {
                if (!shotHitsObstacle(shot)) {
                    // střela, která opustí všechny oblasti (s okrajem 64), zaniká
                    boolean inArea = false;
                    for (int area = 0; area < blockedAreas.length; ++area) {
                        // A shot dies only after leaving every area by more than 64 pixels on some
                        // side.
                        if (shot.posX >= blockedAreas[area][0] - 64 && shot.posX <= blockedAreas[area][2] + 64 && shot.posY >= blockedAreas[area][1] - 64 && shot.posY <= blockedAreas[area][3] + 64) {
                            inArea = true;
                        }
                    }
                    if (!inArea) {
                        removeProjectile(shot.speed, false, true);
                    }
                    return;
                }
                // A shot that hits an obstacle is removed with the same first flag as a unit hit.
                removeProjectile(shot.speed, true, false);
            }
        }
    }

}
