package unnamed;

import Sablona.Main;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class BattleEngine implements Runnable {

    public boolean isRunning;
    public static short status;
    public static Command currentObject;
    public static Command[] bonuses;
    public String[] infoLines;
    public static int counter;

    public static Unit[] units;

    public int localPlayerIndex;
    public static String[] playerNames;
    public static boolean nameDefined;

    private static Main game;

    public static Command[] obstacles;
    public static Command[] walls;
    public static int bonusCount;
    public static long lastBonusSpawnTime;
    public static byte[][] unitStats;

    /**
     * Overlap test between the centres, with the radius taken from the widths only; heights just
     * move the centres. A positive offset widens the reach and a negative one narrows it. Example:
     * two 20-wide boxes whose centres are 19 apart hit with offset 0 (361 < 400), but not with
     * offset -15 (radius 5).
     */
    public boolean circleHit(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2, int offset) {
        int radius1 = (width1 / 2) + (width2 / 2) + offset;
        int distanceX = (x1 + width1 / 2) - (x2 + width2 / 2);
        int distanceY = (y1 + height1 / 2) - (y2 + height2 / 2);

        return (distanceX * distanceX + distanceY * distanceY < radius1 * radius1);
    }

    /**
     * laserLevel is used as the firing unit's index: it is skipped as a target, and its team and
     * name are used for the hit.
     */
    public boolean fireLaser(int x1, int y1, int rangeX, int rangeY, int laserLevel) {
        int deltaX = rangeX - x1, deltaY = rangeY - y1;

        // line through both points as a * x + b * y + c = 0
        int a, b;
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

        int c = -a * rangeX - b * rangeY;
        boolean victory = false;

        for (int i = 0; i < Main.playerCount; i++) {
            if (!units[i].isDead && i != laserLevel && !units[i].isInvulnerable && units[i].spawnState == 0) {
                if (Main.friendlyFire | units[laserLevel].team != units[i].team) {
                    if (!Main.damageDisabled && isBlockedPath(a, b, c, deltaX, deltaY, x1, y1, rangeX, rangeY, units[i].x, units[i].y, units[i].x + units[i].xCount, units[i].y + units[i].yCount)) {

                        // A laser hit always takes 100 health, whatever the target has left.
                        units[i].health -= 100;

                        // Kill messages are posted only where Main.isClient is false.
                        if (!Main.isClient) {
                            Main.canvas.addMessage("'" + playerNames[i] + "' was killed by '" + playerNames[laserLevel] + "' with LASER.");
                        }

                        updateUnit(units[i], laserLevel);

                        if (i == localPlayerIndex) {
                            Main.canvas.drawPercentBar(units[i].health);
                        }

                        victory = true;
                    }
                }
            }
        }

        return victory;
    }

    /**
     * Axis-aligned rectangle overlap. The comparisons are strict, so rectangles that only touch at
     * an edge still count as overlapping.
     */
    public boolean startsWith(int rectAX, int rectAY, int rectAWidth, int rectAHeight, int rectBX, int rectBY, int rectBWidth, int rectBHeight) {
        if (!(rectAX + rectAWidth < rectBX | rectAX > rectBX + rectBWidth | rectAY + rectAHeight < rectBY | rectAY > rectBY + rectBHeight)) {
            return true;
        }
        return false;
    }

    public void collectBonus(Unit unit) {
        bonusLoop:
        for (int i = 0; i < bonusCount; i++) {
            if (startsWith(unit.x, unit.y, unit.xCount, unit.yCount, bonuses[i].x, bonuses[i].y, GameCanvas.barCapacity, GameCanvas.hitHeight)) {

                // Only the side where Main.isClient is false broadcasts the pickup: message 9,
                // then player index, then bonus index. writeByte keeps only the low 8 bits of
                // each.
                if (!Main.isClient && Main.network.isConnected()) {
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(stream);
                        dos.writeByte(9);
                        dos.writeByte(unit.playerIndex);
                        dos.writeByte(i);
                        dos.flush();
                        Main.network.send(stream);
                    } catch (Exception err) {
                        reportError(err, " cought in WriteBonusZrus", -1);
                    }
                }

                executeCommand(unit, i);

                lastBonusSpawnTime = System.currentTimeMillis();
                // move the local player's selection past empty slots and slot 1
                if (unit.playerIndex == localPlayerIndex && unit.state == 0) {
                    // The label is needed. A plain continue would jump to the while test without
                    // changing state, and the loop would never end. Reaching state 7 with no
                    // usable slot resets the selection to 0.
                    do {
                        if (!(unitStats[localPlayerIndex][unit.state] == 0 | unit.state == 1)) {
                            continue bonusLoop;
                        }
                        unit.state++;
                    } while (unit.state < 7);
                    unit.state = 0;
                }

            }
        }
    }

    public boolean applyExplosion(int blastX, int blastY, int blastWidth, int blastHeight, int projectileClass, int unitSlot, int cannonType, Unit unitState, boolean freezeOverride) {
        boolean unitHit = false;

        for (int u = 0; u < Main.playerCount; u++) {
            // The firing unit is skipped unless the class is 51 or 54, so those can also hit their
            // own shooter.
            if ((u != unitSlot | projectileClass == 51 | projectileClass == 54) && !units[u].isDead && units[u].spawnState == 0
                    && startsWith(blastX, blastY, blastWidth, blastHeight, units[u].x, units[u].y, units[u].xCount, units[u].yCount)) {

                // Any cannonType other than 2 is a contact with unitState. It returns on the first
                // unit found, so at most one unit is affected.
                if (cannonType != 2) {
                    if (unitState != null) {
                        // The target loses impactPower/4 and unitState loses impactPower/8.
                        // Example: impactPower 80 gives 20 and 10. Class -1 kills the target
                        // outright, or kills unitState itself if the target cannot be damaged.
                        if (freezeOverride) {
                            if (!units[u].isInvulnerable && !Main.damageDisabled) {
                                if (projectileClass != -1) {
                                    if (Main.friendlyFire | unitState.team != units[u].team) {
                                        units[u].health -= unitState.impactPower / 4;
                                    }
                                } else {
                                    units[u].health = 0;
                                }
                            } else if (projectileClass == -1) {
                                unitState.health = 0;
                            }

                            if (!unitState.isInvulnerable && !Main.damageDisabled) {
                                if (Main.friendlyFire | unitState.team != units[u].team) {
                                    unitState.health -= unitState.impactPower / 8;
                                }
                            }

                            updateUnit(units[u], unitSlot);
                            updateUnit(unitState, -1);

                            if (u == localPlayerIndex) {
                                Main.canvas.drawPercentBar(units[u].health);
                            }
                        }

                        // Stunning is applied even when freezeOverride is false.
                        if (unitState.stunsOnContact) {
                            if ((Main.friendlyFire | unitState.team != units[u].team) && !units[u].isInvulnerable) {
                                units[u].isStunned = true;
                                units[u].stunStage = 0;
                                units[u].stunStartTime = System.currentTimeMillis();
                            }
                        }
                    }

                    return true;
                }

                // Class 54 stops the unit even when damage is disabled or the target is
                // invulnerable. It deals no health damage.
                if (projectileClass == 54 | (!Main.damageDisabled && !units[u].isInvulnerable)) {
                    if (Main.friendlyFire | units[unitSlot].team != units[u].team) {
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
                                if (units[u].stunStage < 2) {
                                    units[u].velocity = 0;
                                    units[u].facingAngle = units[u].getSteeringAngle();
                                }
                                break;

                            case 55:
                                damage = 2;
                                break;

                            default:
                                break;
                        }

                        // A boosting shooter halves the damage, or quarters it if the target is
                        // boosting too, with a floor of 1. Example: 25 becomes 6, and 2 quartered
                        // becomes 1.
                        if (damage > 0 && units[unitSlot].boostDrift) {
                            if (units[u].boostDrift) {
                                damage /= 4;
                            } else {
                                damage /= 2;
                            }

                            if (damage == 0) {
                                damage = 1;
                            }
                        }

                        units[u].health -= damage;

                        if (units[u].health < 0) {
                            units[u].health = 0;
                        }

                        // Self-damage from class 51 is credited to -1 instead of the shooter.
                        if (projectileClass == 51 && u == unitSlot) {
                            updateUnit(units[u], -1);
                        } else {
                            if (!Main.isClient && units[u].health <= 0) {
                                String[] weaponNames = new String[]{"ROCKET", "MINE", "HOMING_MISILE", "LASER", "", "FLAMETHROWER"};
                                // Index is projectileClass - 50, so only classes 50 to 55 may
                                // reach this line.
                                Main.canvas.addMessage("'" + playerNames[u] + "' was killed by '" + playerNames[unitSlot] + "' with " + weaponNames[projectileClass - 50] + ".");
                            }

                            updateUnit(units[u], unitSlot);
                        }

                        if (u == localPlayerIndex) {
                            Main.canvas.drawPercentBar(units[u].health);
                        }
                    }
                }

                // Set for every overlapping unit, including ones that took no damage.
                unitHit = true;
            }
        }

        return unitHit;
    }

    public boolean isBonusBlocked(Command bonus) {
        boolean blocked = false;
        for (int i = 0; i < obstacles.length; i++) {
            // Obstacles are treated as squares of side xCount, the same as in
            // collidesWithObstacle.
            if (startsWith(bonus.x, bonus.y, GameCanvas.barCapacity, GameCanvas.hitHeight, obstacles[i].x, obstacles[i].y, obstacles[i].xCount, obstacles[i].xCount)) {
                blocked = true;
                break;
            }
        }
        for (int i = 0; i < walls.length; i++) {
            if (startsWith(bonus.x, bonus.y, GameCanvas.barCapacity, GameCanvas.hitHeight, walls[i].x, walls[i].y, walls[i].xCount, walls[i].yCount)) {
                blocked = true;
                break;
            }
        }
        return blocked;
    }

    public boolean hitsWall(Projectile projectile) {
        boolean hit = false;
        for (int i = 0; i < walls.length; i++) {
            if (startsWith(projectile.x, projectile.y, projectile.xCount, projectile.yCount, walls[i].x, walls[i].y, walls[i].xCount, walls[i].yCount)) {
                hit = true;
                break;
            }
        }
        return hit;
    }

    public boolean collidesWithObstacle(Unit unit) {
        boolean collided = false;
        for (int i = 0; i < obstacles.length; i++) {
            int offset = 0;
            // Kind 100 obstacles shrink the hit radius by 15, so units can come closer to them.
            if (obstacles[i].kind == 100) {
                offset = -15;
            }
            if (circleHit(unit.x, unit.y, unit.xCount, unit.yCount, obstacles[i].x, obstacles[i].y, obstacles[i].xCount, obstacles[i].xCount, offset)) {
                collided = true;
                break;
            }
        }
        // Walls are checked only once spawnState is 0. Units still spawning pass through walls but
        // not through obstacles.
        if (!collided && unit.spawnState == 0) {
            for (int i = 0; i < walls.length; i++) {
                if (circleHit(unit.x, unit.y, unit.xCount, unit.yCount, walls[i].x, walls[i].y, walls[i].xCount, walls[i].yCount, 0)) {
                    return true;
                }
            }
        }
        return collided;
    }

    public String[] buildGameInfo() {
        String mapName;
        if (nameDefined) {
            mapName = Main.customMapName;
        } else {
            // mapNumber is 1-based. Custom names are shown without the added quotes.
            mapName = "'" + Texts.mapNames[Main.mapNumber - 1] + "'";
        }

        String[] lines = new String[4];
        lines[0] = Texts.mapLabel + ": " + mapName;
        lines[1] = Texts.gameModeLabel + ": ";
        lines[2] = Texts.playersLabel + ": " + Main.playerCount;
        lines[3] = Texts.limitLabel + ": " + Main.roundLimit;

        switch (Main.gameMode) {
            case 0:
                lines[1] = lines[1] + Texts.gameModeName0;
                break;
            case 1:
                lines[1] = lines[1] + Texts.gameModeName1;
                break;
            case 2:
                lines[1] = lines[1] + Texts.gameModeName2;
                break;
            case 3:
                lines[1] = lines[1] + Texts.gameModeName3;
                break;
            case 4:
                lines[1] = lines[1] + Texts.gameModeName4;
                break;
            // An unknown mode leaves the label with no mode name.
            default:
                break;
        }
        return lines;
    }

}
