package unnamed;

import Sablona.Main;
import java.io.DataInputStream;
import java.util.Vector;

// Battle engine: holds the shared game state and applies unit updates read from a stream.
public class BattleEngine implements Runnable {
    public int currentStep;
    public boolean gameInProgress;
    public boolean busy;
    public static int frameCount;
    public static short levelSpeed;
    public static short crateTimeout;
    public static short gridStride;
    public static Sprite mainSprite;
    public static Sprite[] sprites;
    public static short[][] tileMap;
    public String[] texts;
    public static int[] scores;
    public static int[] kills;
    public static int[] deaths;
    public static short[][] waypoints;
    public static int[] levelFlags;
    public static int playerCount;
    public static Player[] players;
    public int activeIndex;
    public static String[] playerNames;
    public static int roundNumber;
    public static boolean isNetwork;
    public static int flagX;
    public static int flagY;
    private static Main ccm;
    public static Sprite[] bullets;
    public static Sprite[] explosions;
    public static Sprite[] bonusSprites;
    public static short[][][] animationFrames;
    public static short[][] spawnTable;
    public static boolean gameOver;
    public static int winnerIndex;
    public static int timeLeft;
    public static boolean[] offsetActive;
    public static short[] energy;
    public static Vector introFrames;
    public static Entity[] entities;
    public static long animationStartTime;
    public static long lastUpdateTime;
    public static long[] eventTimes;
    public static short[] ammoCounts;
    public static boolean[] slotUsed;
    public static String[] messages;
    public static boolean fGameOverRequested;
    public static Vector aiTargets;
    public static Vector pendingEvents;
    public static boolean soundEnabled;
    public static byte[][] unitStats;

    public BattleEngine(Main ccm, boolean isNetwork) {
        BattleEngine.ccm = ccm;
        BattleEngine.isNetwork = isNetwork;
        fGameOverRequested = true;
    }

    // Applies one player-update packet from a stream to the unit list.
    public void readPlayer(DataInputStream ds, int fields, int f) {
        try {

            byte pno = ds.readByte();
            players[pno].loaded = ds.readBoolean();
            players[pno].offset = (short) ds.readByte();
            players[pno].sector = ds.readByte();
            players[pno].ready = ds.readBoolean();
            players[pno].posX = ds.readShort();
            ((Sprite) players[pno]).posY = ds.readShort();
            players[pno].enabled = ds.readBoolean();
            players[pno].timerStarted = ds.readBoolean();
            players[pno].typeIndex = ds.readByte();
            players[pno].parity = ds.readByte();
            playerUpdate: {
                if (!Main.gameState.isSpectator() && pno == activeIndex) {

                    short netAccum2 = players[pno].reloadTime;
                    players[pno].reloadTime = (short) ((int) ds.readByte());
                    if (netAccum2 != players[pno].reloadTime) {
                        Main.scenePlay.updatePlayerReloadBar(players[pno].reloadTime);
                    }

                    levelFlags[players[pno].parity] = ds.readByte();
                    short g_HpAccum = energy[pno];
                    energy[pno] = ds.readShort();
                    if (g_HpAccum != energy[pno]) {
                        Main.scenePlay.updatePlayerEnergyBar();
                    }

                    short g_GrenadeQtyLeft = ammoCounts[pno];
                    ammoCounts[pno] = ds.readShort();
                    if (g_GrenadeQtyLeft != ammoCounts[pno]) {
                        Main.scenePlay.updatePlayerAmmoBar();
                    }

                    players[pno].bonusPower = ds.readShort();
                    players[pno].sector = ds.readByte();
                    players[pno].baseAngle = ds.readShort();
                    unitStats[pno][6] = ds.readByte();

                    // Advance to the next usable state; keep the first one found.
                    byte storedState = players[pno].state;
                    do {
                        if (!(BattleEngine.unitStats[players[pno].level][players[pno].state] == 0 | players[pno].state == 1)) {
                            break playerUpdate;
                        }
                        players[pno].state++;
                        if (players[pno].state >= 7) {
                            players[pno].state = 0;
                        }
                    } while (players[pno].state != storedState);
                    players[pno].state = 0;
                } else if (f == 1) {
                    players[pno].baseAngle = ds.readShort();
                }
            }
            if (BattleEngine.unitStats[players[pno].level][players[pno].state] == 0) {
                players[pno].state = 0x0;
            }

            players[pno].active = false;
            if (players[pno].offset == 0) {
                offsetActive[pno] = false;
            } else {
                offsetActive[pno] = true;
            }

        } catch (Exception e) {
            reportError(e, " cought in ReadPlayer ", fields);

        }
    }

}
