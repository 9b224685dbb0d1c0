package unnamed;

import Sablona.Main;
import java.util.Vector;

public class BattleEngine implements Runnable
{
    public int state;

    public boolean running;

    public static short frameCounter;

    public static Sprite player;

    /**
     * Per flag, the level of the carrying unit, or -1 when nobody carries it.
     */
    public static int[] flagCarriers;

    public static int[] flagX;

    public static int[] flagY;

    public static short[][] waypoints;

    /**
     * Capture scores: [0] is red, [1] is blue.
     */
    public static int[] levelFlags;

    public static int round;

    public static Turret[] players;

    public int localPlayerIndex;

    public static String[] playerNames;

    private static Main game;

    public static short[][] blockedAreas;

    public static short[] energy;

    /**
     * Trail list of short[4] point pairs with {-1} breaks between segments, at most 7 entries.
     */
    public static Vector events;

    // Per-player update: movement, trail events, collisions, flag capture and return, drowning.
    public void updatePlayer(Turret unit)
    {
        // Movement and game rules run only offline or on the host. A joined client only records
        // trail events below.
        if(Main.offlineMode | Main.hub.isServing()) {
            // target is -1 when idle. Otherwise it counts ticks, and after 20 it compares range
            // with baseAngle. A gap over 45 up to 135 halves bonusPower, never below 1: range 10
            // and baseAngle 100 give 90, which halves 7 to 3. A gap over 135 drops it to 1.
            if(unit.target != -1) {
                if(unit.sector == 2) {
                    // windX and windY are read right after pushAt, so this call must stay directly
                    // before them.
                    Main.pushAt(unit.baseAngle, unit.bonusPower / 2);
                    unit.posX += Main.windX;
                    unit.posY += Main.windY;
                }
                unit.target++;
                if(unit.target > 20) {
                    unit.target = -1;
                    int targetDif = Math.abs(unit.range - unit.baseAngle);
                    if(targetDif > 45 && targetDif <= 135) {
                        unit.bonusPower /= 2;
                        if(unit.bonusPower == 0)
                            unit.bonusPower = 1;
                    } else
                    if(targetDif > 135)
                        unit.bonusPower = 1;
                }
            }
            // In sector -2 power runs down by one per tick, and aim is skipped until mode passes
            // 6.
            if(unit.sector == -2) {
                unit.bonusPower--;
                unit.mode++;
                if(unit.mode > 6)
                    unit.aim();
            } else {
                switch(unit.sector)
                {
                // Coasting: positive power drops by 2 and negative rises by 1, so an odd positive
                // value swings to -1 before settling at 0.
                case 0: // '\0'
                    if(unit.bonusPower > 0)
                        unit.bonusPower -= 2;
                    else
                    if(unit.bonusPower < 0)
                        unit.bonusPower++;
                    break;

                // Negative power recovers 4 per tick and skips zero to 1. Otherwise it grows by 4
                // up to 20, except for a unit that isn't reversed on a solid or hazard level,
                // which loses 1 every third tick.
                case 1: // '\001'
                    if(unit.bonusPower < 0)
                    {
                        unit.bonusPower += 4;
                        if(unit.bonusPower == 0)
                            unit.bonusPower = 1;
                    } else
                    if(unit.reversed || !(Main.solidLevels[unit.level] | Main.hazardLevels[unit.level]))
                    {
                        unit.bonusPower += 4;
                        if(unit.bonusPower > 20)
                            unit.bonusPower = 20;
                    } else
                    {
                        unit.phase++;
                        if(unit.phase > 2)
                        {
                            unit.bonusPower--;
                            unit.phase = 0;
                        }
                    }
                    break;

                // Positive power falls by 6 and lands on -1 instead of zero. Negative power drops
                // by 2 while above -15, so -14 ends at -16 and -13 at -15.
                case -1: // '\377'
                    if(unit.bonusPower > 0)
                    {
                        unit.bonusPower -= 6;
                        if(unit.bonusPower == 0)
                            unit.bonusPower = -1;
                    } else
                    if(unit.bonusPower > -20 * 3 / 4)
                        unit.bonusPower -= 2;
                    break;

                // Power grows by 6 while below 40, so it can overshoot to 45 (39 + 6).
                case 2: // '\002'
                    if(unit.bonusPower < 20 * 2)
                    {
                        unit.bonusPower += 6;
                        if(unit.bonusPower == 0)
                            unit.bonusPower = 1;
                    }
                    break;

                default:
                    break;
                }
                unit.aim();
            }
            unit.pushAngle((int)unit.baseAngle);
        }
        if(unit.offset == 0 && unit.level == localPlayerIndex)
        {
            // Trail marks are laid while coasting, on a solid or hazard level, or while power and
            // sector have opposite signs.
            if(unit.sector == 0 | ((unit.level == localPlayerIndex) & ((Main.solidLevels[localPlayerIndex] | Main.hazardLevels[localPlayerIndex]) | unit.bonusPower * unit.sector < 0)))
            {
                unit.locked = true;
                unit.count++;
                // Every third qualifying tick adds one short[4] entry: two points 20 units to each
                // side of baseAngle, centred on the unit, with this tick's movement offset taken
                // back out.
                if(unit.count > 2)
                {
                    unit.count = 0;
                    short eventCoords[] = new short[4];
                    // Same ordering rule: each pushAt must come just before the windX and windY
                    // reads it feeds.
                    Main.pushAt(unit.baseAngle - 90, 20);
                    eventCoords[0] = (short)((unit.posX + unit.frameA / 2 - unit.lastOffsetX) + Main.windX);
                    eventCoords[1] = (short)((unit.posY + unit.frameB / 2 - unit.lastOffsetY) + Main.windY);
                    Main.pushAt(unit.baseAngle + 90, 20);
                    eventCoords[2] = (short)((unit.posX + unit.frameA / 2 - unit.lastOffsetX) + Main.windX);
                    eventCoords[3] = (short)((unit.posY + unit.frameB / 2 - unit.lastOffsetY) + Main.windY);
                    events.addElement(eventCoords);
                    int numEvents = 7;
                    // The list keeps at most 7 entries. When the oldest is dropped, a following
                    // {-1} break goes with it, so the list never opens with a break.
                    if(events.size() > numEvents)
                    {
                        events.removeElementAt(0);
                        if(((short[])events.elementAt(0))[0] == -1)
                            events.removeElementAt(0);
                    }
                }
            } else
            if(unit.locked)
            {
                // Appends a {-1} break so the next trail starts a new segment instead of joining
                // the last one.
                unit.locked = false;
                events.addElement(new short[] {
                    -1
                });
            }
        }
        if(Main.offlineMode | Main.hub.isServing())
        {
            boolean flag = false;
            // The position is saved before lastOffset is applied so a blocked move can be undone.
            short fallbackX = unit.posX;
            short fallbackY = unit.posY;
            unit.posX += unit.lastOffsetX;
            unit.posY += unit.lastOffsetY;
            if(unit.offset == 0) {
                if(collidesWithAnything(unit)) {
                    unit.posX = fallbackX;
                    unit.posY = fallbackY;
                    flag = true;
                } else if(applyExplosion(unit.posX, unit.posY, unit.frameA, unit.frameB, unit.kind, unit.level, 1, unit, true))
                {
                    // A reversed unit with energy left restarts instead of being pushed back when
                    // randomInt() % 3 gives 2.
                    if(unit.reversed && energy[unit.level] > 0 && Main.randomInt() % 3 == 2)
                        restartUnit(unit.level);
                    else {
                        unit.posX = fallbackX;
                        unit.posY = fallbackY;
                        // A hit during sector -2 ends it with zero power instead of a bounce.
                        if(unit.sector == -2) {
                            unit.sector = 0;
                            unit.bonusPower = 0;
                        } else {
                            flag = true;
                        }
                    }
                }
                if(flag) {
                    // Bounce: power flips sign and keeps two thirds, truncated toward zero, so 9
                    // becomes -6 and 1 becomes 0.
                    unit.bonusPower = (short)(2 * unit.bonusPower / -3);
                    if(unit.sector == -2)
                        unit.sector = 0;
                }
                collectBonus(unit);
                // Reversed units patrol the waypoints back and forth, touching a 20x20 box around
                // each. Past the last index they turn to length - 2, below 0 to 1, so waypoints
                // needs at least two entries.
                if(unit.reversed && Main.gameMode == 3 && rectOverlap(unit.posX, unit.posY, unit.frameA, unit.frameB, waypoints[unit.sideIndex][0] - 10, waypoints[unit.sideIndex][1] - 10, 20, 20)) {
                    if(unit.upright) {
                        unit.sideIndex++;
                        if(unit.sideIndex > waypoints.length - 1) {
                            unit.upright = false;
                            unit.sideIndex -= 2;
                        }
                    } else {
                        unit.sideIndex--;
                        if(unit.sideIndex < 0) {
                            unit.upright = true;
                            unit.sideIndex += 2;
                        }
                    }
                }
                if(Main.gameMode == 3) {
                    for(int i = 0; i < 2; i++) {
                        // Flag 0 is red with its home at waypoints[0], flag 1 is blue with its
                        // home at the last waypoint, and a carrier of -1 means the flag lies free.
                        if(flagCarriers[i] == -1 && rectOverlap(unit.posX, unit.posY, unit.frameA, unit.frameB, flagX[i] - Main.canvas.slotWidth / 2, flagY[i] - Main.canvas.slotHeight / 2, Main.canvas.slotWidth, Main.canvas.slotHeight))
                            if(unit.parity == i) {
                                if(i == 0) {
                                    if(flagX[0] == waypoints[0][0] || flagY[0] == waypoints[0][1])
                                        continue;
                                    // Event 10 payloads are {0, flag} for a return, {1, flag,
                                    // player} for a pickup and {2, flag} for a score. Only an
                                    // online host sends them.
                                    if(!Main.offlineMode && Main.hub.isServing()) {
                                        int eventData[] = new int[2];
                                        eventData[0] = 0;
                                        eventData[1] = 0;
                                        Main.hub.sendIntArray(10, eventData);
                                    }
                                    flagX[0] = waypoints[0][0];
                                    flagY[0] = waypoints[0][1];
                                    if(!Main.offlineMode) {
                                        Main.canvas.addMessage("RED FLAG RETURNED");
                                        Main.canvas.renderText((new StringBuffer()).append(TextResources.redFlagLabel).append(TextResources.returnedLabel).toString());
                                    }
                                    continue;
                                }
                                if(flagX[1] == waypoints[waypoints.length - 1][0] || flagY[1] == waypoints[waypoints.length - 1][1])
                                    continue;
                                if(!Main.offlineMode && Main.hub.isServing()) {
                                    int eventData[] = new int[2];
                                    eventData[0] = 0;
                                    eventData[1] = 1;
                                    Main.hub.sendIntArray(10, eventData);
                                }
                                flagX[1] = waypoints[waypoints.length - 1][0];
                                flagY[1] = waypoints[waypoints.length - 1][1];
                                if(!Main.offlineMode) {
                                    Main.canvas.addMessage("BLUE FLAG RETURNED");
                                    Main.canvas.renderText((new StringBuffer()).append(TextResources.blueFlagLabel).append(TextResources.returnedLabel).toString());
                                }
                            } else {
                                if(!Main.offlineMode && Main.hub.isServing()) {
                                    int eventData[] = new int[3];
                                    eventData[0] = 1;
                                    eventData[1] = i;
                                    eventData[2] = unit.level;
                                    Main.hub.sendIntArray(10, eventData);
                                }
                                flagCarriers[i] = unit.level;
                                if(!Main.offlineMode)
                                    if(i == 0) {
                                        Main.canvas.addMessage("RED FLAG TAKEN");
                                        Main.canvas.renderText((new StringBuffer()).append(TextResources.redFlagLabel).append(TextResources.takenLabel).toString());
                                    } else {
                                        Main.canvas.addMessage("BLUE FLAG TAKEN");
                                        Main.canvas.renderText((new StringBuffer()).append(TextResources.blueFlagLabel).append(TextResources.takenLabel).toString());
                                    }
                            }
                    }

                    // Bringing the red flag to the blue home scores for blue in levelFlags[1], and
                    // the reverse for red. The capture zone is a cursorSize square centred on the
                    // home waypoint.
                    if(flagCarriers[0] == unit.level && rectOverlap(unit.posX, unit.posY, unit.frameA, unit.frameB, waypoints[waypoints.length - 1][0] - Main.canvas.cursorSize / 2, waypoints[waypoints.length - 1][1] - Main.canvas.cursorSize / 2, Main.canvas.cursorSize, Main.canvas.cursorSize)) {
                        levelFlags[1]++;
                        if(unit.parity == players[localPlayerIndex].parity)
                            Main.canvas.updateProgress(levelFlags[1]);
                        if(!Main.offlineMode && Main.hub.isServing()) {
                            int eventData[] = new int[2];
                            eventData[0] = 2;
                            eventData[1] = 0;
                            Main.hub.sendIntArray(10, eventData);
                        }
                        flagCarriers[0] = -1;
                        flagX[0] = waypoints[0][0];
                        flagY[0] = waypoints[0][1];
                        if(!Main.offlineMode) {
                            Main.canvas.addMessage("BLUE TEAM SCORES");
                            Main.canvas.renderText(TextResources.blueTeamScores);
                        }
                    } else
                    if(flagCarriers[1] == unit.level && rectOverlap(unit.posX, unit.posY, unit.frameA, unit.frameB, waypoints[0][0] - Main.canvas.cursorSize / 2, waypoints[0][1] - Main.canvas.cursorSize / 2, Main.canvas.cursorSize, Main.canvas.cursorSize)) {
                        levelFlags[0]++;
                        if(unit.parity == players[localPlayerIndex].parity)
                            Main.canvas.updateProgress(levelFlags[0]);
                        if(!Main.offlineMode && Main.hub.isServing()) {
                            int eventData[] = new int[2];
                            eventData[0] = 2;
                            eventData[1] = 1;
                            Main.hub.sendIntArray(10, eventData);
                        }
                        flagCarriers[1] = -1;
                        flagX[1] = waypoints[waypoints.length - 1][0];
                        flagY[1] = waypoints[waypoints.length - 1][1];
                        if(!Main.offlineMode) {
                            Main.canvas.addMessage("RED TEAM SCORES");
                            Main.canvas.renderText(TextResources.redTeamScores);
                        }
                    }
                } else if(Main.gameMode == 4 && player.kind != -1)
                    if(rectOverlap(unit.posX, unit.posY, unit.frameA, unit.frameB, player.posX, player.posY, Main.canvas.cursorWidth, Main.canvas.cursorHeight))
                    {
                        if(!Main.offlineMode && Main.hub.isServing()) {
                            int eventData[] = new int[2];
                            eventData[0] = 0;
                            eventData[1] = unit.level;
                            Main.hub.sendIntArray(11, eventData);
                        }
                        // kind -1 marks the pickup as taken, which the check above then skips.
                        // Event 11 tells clients who took it.
                        player.kind = -1;
                        unit.loaded = true;
                    }
                if(!Main.godMode) {
                    // A unit that stands inside none of the areas drowns.
                    boolean flag3 = false;
                    // Each area is {left, top, right, bottom}. A unit counts as inside when its
                    // frameA by frameB box touches the area at all.
                    for(int colliderIndex = 0; colliderIndex < blockedAreas.length; colliderIndex++)
                        if(unit.posX >= blockedAreas[colliderIndex][0] - unit.frameA && unit.posX <= blockedAreas[colliderIndex][2] && unit.posY >= blockedAreas[colliderIndex][1] - unit.frameB && unit.posY <= blockedAreas[colliderIndex][3])
                            flag3 = true;

                    if(!flag3) {
                        // One roll in three restarts a reversed unit instead and leaves the method
                        // at once.
                        if(unit.reversed && Main.randomInt() % 3 == 2) {
                            restartUnit(unit.level);
                            return;
                        }
                        unit.reloadTime = 0;
                        // While offset stays -1, the movement and trail blocks that require offset
                        // == 0 skip this unit.
                        unit.offset = -1;
                        updateUnit(unit, -10);
                        if(!Main.offlineMode)
                            Main.canvas.addMessage((new StringBuffer()).append("'").append(playerNames[unit.level]).append("' has drown himself.").toString());
                    }
                }
            }
        }
    }
}
