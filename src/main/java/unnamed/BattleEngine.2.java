package unnamed;

import Sablona.Main;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;

public class BattleEngine implements Runnable {

    public int counter;
    public boolean dirty;
    public boolean hasLevel;
    public static int frameCount;
    public static short timer;
    public static short timerLimit;
    public static Sprite player;
    public static Sprite[] bonuses;
    public static int[] ctfFlags;
    public static int[] captureFlags;
    public static int[] ctFlag;
    public static short[][] waypoints;
    public static int[] scores;
    public static int tick;
    public static Turret[] players;
    public int localPlayerIndex;
    public static String[] playerNames;
    public static int exitCode;
    public static boolean nameDefined;
    private static Main game;
    public static boolean disconnected;
    public static int frameCount3;
    public static int frameCount2;
    public static short[] energy;
    public static Projectile[] projectiles;
    public static short[] ammoCounts;
    public static byte[][] weaponStock;

    public void handlePacket(int command, int slot, DataInputStream in) {
        try {
            if (command == 0) {
                if (game.hub.isServing()) {
                    byte playerIdx = game.hub.getSlotInfo(slot)[1];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeByte(0);
                    String name = new String(in.readUTF());
                    boolean duplicate = false;
                    if (!duplicate) {
                        for (int i = 0; i < game.playerCount; i++) {
                            if (players[i].reversed) {
                                duplicate = true;
                                break;
                            }
                        }
                        if (!duplicate) {
                            duplicate = true;
                            dos.writeByte(2);
                        } else {
                            playerNames[playerIdx] = name;
                            dos.writeByte(0);
                            dos.writeByte((byte) playerIdx);
                            dos.writeByte((byte) game.levelIndex);
                            dos.writeBoolean(nameDefined);
                            if (nameDefined) {
                                dos.writeUTF(game.playerName);
                            } else {
                                dos.writeByte((byte) game.colorIndex);
                            }
                            dos.writeByte((byte) game.gameMode);
                            dos.writeByte((byte) game.playerCount);
                            dos.writeByte((byte) game.difficulty);
                        }
                    } else {
                        dos.writeByte(1);
                    }
                    dos.flush();
                    game.hub.sendBufferTo(baos, slot);
                    if (!duplicate) {
                        game.hub.sendTyped(12, 0, playerNames[playerIdx]);
                        game.canvas.renderText(playerNames[playerIdx] + " " + TextResources.textString50);
                    }
                    return;
                }

                byte response = in.readByte();

                if (response == 0) {
                    // Accepted
                    this.localPlayerIndex = in.readByte();
                    game.levelIndex = in.readByte();
                    game.hasName = in.readBoolean();
                    this.nameDefined = game.hasName;

                    if (game.hasName) {
                        game.playerName = in.readUTF();
                    } else {
                        game.colorIndex = in.readByte();
                    }

                    game.gameMode = in.readByte();
                    game.playerCount = in.readByte();
                    game.difficulty = in.readByte();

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
                if (response == 1) {
                    game.showDialog(TextResources.textString16, TextResources.textString19, 1, 1);
                    game.hub.sendByte(19);
                    this.handleSelection(0);
                    return;
                }
                if (response == 2) {
                    game.showDialog(TextResources.textString16, TextResources.textString46, 1, 1);
                    game.hub.sendByte(19);
                    this.handleSelection(0);
                }

                return;
            }

            if (command == 1) {
                if (game.hub.isServing()) {
                    // Send full state to new/reconnecting player
                    byte[] info = game.hub.getSlotInfo(slot);

                    this.respawnUnit(info[1], false);

                    if (game.gameMode == 0 || game.gameMode == 4) {
                        this.scores[info[1]] = 0;
                    }

                    this.energy[info[1]] = 100;
                    this.ammoCounts[info[1]] = 166;

                    for (int i = 0; i < this.frameCount2; i++) {
                        if (this.projectiles[i].kind2 == info[1]
                            && ((Sprite) this.projectiles[i]).kind != 53
                            && ((Sprite) this.projectiles[i]).kind != 55) {
                            this.removeProjectile(i, true, false);
                            i--;
                        }
                    }

                    this.readPlayer(in, slot, command);
                    info[0] = 1;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeByte(1);

                    if (game.gameMode == 3) {
                        for (int j = 0; j < 2; j++) {
                            dos.writeByte(this.ctfFlags[j]);
                            dos.writeShort(this.captureFlags[j]);
                            dos.writeShort(this.ctFlag[j]);
                        }
                    } else if (game.gameMode == 4) {
                        dos.writeByte(((Sprite) this.player).kind);
                        dos.writeShort(this.player.posX);
                        dos.writeShort(((Sprite) this.player).posY);
                    }

                    dos.writeShort(this.frameCount2);
                    for (int j = 0; j < this.frameCount2; j++) {
                        dos.writeShort(this.projectiles[j].posX);
                        dos.writeShort(((Sprite) this.projectiles[j]).posY);
                        dos.writeShort(((Sprite) this.projectiles[j]).kind);
                        dos.writeShort(this.projectiles[j].angle);
                        dos.writeShort(this.projectiles[j].lifetime);
                    }

                    dos.writeByte(this.frameCount3);
                    for (int j = 0; j < this.frameCount3; j++) {
                        dos.writeShort(this.bonuses[j].posX);
                        dos.writeShort(((Sprite) this.bonuses[j]).posY);
                        dos.writeShort(((Sprite) this.bonuses[j]).kind);
                        dos.writeByte(((Sprite) this.bonuses[j]).frameA);
                    }

                    dos.flush();
                    game.hub.sendBufferTo(baos, slot);
                } else {
                    // Client: receive full state
                    if (game.gameMode == 3) {
                        for (int i = 0; i < 2; i++) {
                            this.ctfFlags[i] = in.readByte();
                            this.captureFlags[i] = in.readShort();
                            this.ctFlag[i] = in.readShort();
                        }
                    } else if (game.gameMode == 4) {
                        ((Sprite) this.player).kind = (short) in.readByte();
                        this.player.posX = in.readShort();
                        ((Sprite) this.player).posY = in.readShort();
                    }

                    short projectileCount = in.readShort();
                    if (projectileCount < 0 || projectileCount > this.projectiles.length) {
                        this.reportError(null, "OutOfSynch in StateStrela ", slot);
                        return;
                    }
                    this.frameCount2 = projectileCount;
                    for (int i = 0; i < this.frameCount2; i++) {
                        this.projectiles[i] = new Projectile(
                            in.readShort(), in.readShort(), in.readShort(),
                            in.readShort(), i, 0, in.readShort()
                        );

                        if (((Sprite) this.projectiles[i]).kind == 55) {
                            this.projectiles[i].frame = 0;
                            this.projectiles[i].spawnTime = 0L;
                        } else if (((Sprite) this.projectiles[i]).kind == 53) {
                            this.projectiles[i].spawnTime = System.currentTimeMillis();
                        }
                    }

                    byte bonusCount = in.readByte();
                    if (bonusCount < 0 || bonusCount > this.bonuses.length) {
                        this.reportError(null, "OutOfSynch in StateBonus ", slot);
                        return;
                    }
                    this.frameCount3 = bonusCount;
                    for (int i = 0; i < this.frameCount3; i++) {
                        this.bonuses[i] = new Sprite(in.readShort(), in.readShort(), in.readShort());
                        ((Sprite) this.bonuses[i]).frameA = (short) in.readByte();
                    }
                }

                return;
            }

            if (command == 2) {
                this.readPlayer(in, slot, command);
                return;
            }

            if (command == 3) {
                byte effectType = in.readByte();
                game.canvas.applyEffect(effectType, game.hub.getSlotInfo(slot)[1]);

                if (effectType == 100 || effectType == 101) {
                    this.players[game.hub.getSlotInfo(slot)[1]].state = in.readByte();
                }

                return;
            }

            if (command == 4) {
                game.canvas.revertEffect(
                    in.readByte(),
                    game.hub.getSlotInfo(slot)[1]
                );
                return;
            }

            if (command == 5) {
                byte playerIdx = in.readByte();
                this.players[playerIdx].offset = (short) in.readByte();
                this.updateUnit(this.players[playerIdx], -1);
                return;
            }

            if (command == 6) {
                this.projectiles[this.frameCount2] = new Projectile(
                    in.readShort(), in.readShort(), in.readShort(), in.readShort(),
                    this.frameCount2, in.readByte(), in.readShort()
                );

                if (((Sprite) this.projectiles[this.frameCount2]).kind == 55) {
                    this.projectiles[this.frameCount2].spawnTime = 0L;
                    this.projectiles[this.frameCount2].frame = 0;
                } else {
                    this.projectiles[this.frameCount2].spawnTime = System.currentTimeMillis();
                }

                if (this.projectiles[this.frameCount2].kind2 == this.localPlayerIndex) {
                    selectWeapon: {
                        if (!game.spectator) {
                            // Use up one shot of the current weapon, then move on to the next
                            // weapon that still has ammo (weapon 1 is skipped); if none is
                            // found, fall back to weapon 0
                            this.weaponStock[this.localPlayerIndex][this.players[this.localPlayerIndex].state]--;
                            byte startWeapon = this.players[this.localPlayerIndex].state;
                            do {
                                if (this.weaponStock[this.localPlayerIndex][this.players[this.localPlayerIndex].state] != 0
                                    && this.players[this.localPlayerIndex].state != 1) {
                                    break selectWeapon;
                                }
                                this.players[this.localPlayerIndex].state++;
                                if (this.players[this.localPlayerIndex].state >= 7) {
                                    this.players[this.localPlayerIndex].state = 0;
                                }
                            } while (this.players[this.localPlayerIndex].state != startWeapon);
                            this.players[this.localPlayerIndex].state = 0;
                        }
                    }
                    if (game.soundOn) {
                        if (this.players[this.localPlayerIndex].state == 5) {
                            game.music.playLooped(2, 1);
                        } else {
                            game.music.playLooped(1, 1);
                        }
                    }
                }

                this.frameCount2++;
                if (this.frameCount2 >= this.frameCount) {
                    this.reportError(null, "OutOfSynch in CreateStrela ", slot);
                }

                return;
            }

            if (command == 7) {
                short idx = in.readShort();

                if (idx < 0 || idx >= this.frameCount2) {
                    this.reportError(null, "OutOfSynch in ZrusStrela ", slot);
                    return;
                }

                boolean silent = in.readBoolean();
                this.removeProjectile(idx, silent, false);
                return;
            }

            if (command == 8) {
                if (this.frameCount3 < this.bonuses.length) {
                    this.bonuses[this.frameCount3] = null;
                    this.bonuses[this.frameCount3] = new Sprite(in.readShort(), in.readShort(), in.readShort());
                    ((Sprite) this.bonuses[this.frameCount3]).frameA = (short) in.readByte();
                    this.frameCount3++;
                    return;
                }
                this.reportError(null, "OutOfSynch in BonusSpawn", slot);
                return;
            }

            if (command == 9) {
                this.executeCommand(this.players[in.readByte()], in.readByte());
                return;
            }

            if (command == 10) {
                byte eventType = in.readByte();

                if (eventType == 0) {
                    byte team = in.readByte();
                    this.ctfFlags[team] = -1;

                    if (team == 0) {
                        this.captureFlags[0] = this.waypoints[0][0];
                        this.ctFlag[0] = this.waypoints[0][1];
                        game.canvas.renderText(TextResources.textString39 + TextResources.textString43);
                    } else {
                        this.captureFlags[1] = this.waypoints[this.waypoints.length - 1][0];
                        this.ctFlag[1] = this.waypoints[this.waypoints.length - 1][1];
                        game.canvas.renderText(TextResources.textStringRed + TextResources.textString43);
                    }
                } else if (eventType == 1) {
                    byte team = in.readByte();
                    this.ctfFlags[team] = in.readByte();

                    if (team == 0) {
                        game.canvas.renderText(TextResources.textString39 + TextResources.textString52);
                    } else {
                        game.canvas.renderText(TextResources.textStringRed + TextResources.textString52);
                    }
                } else if (eventType == 2) {
                    byte team = in.readByte();
                    this.ctfFlags[team] = -1;

                    if (team == 0) {
                        this.captureFlags[0] = this.waypoints[0][0];
                        this.ctFlag[0] = this.waypoints[0][1];
                        game.canvas.renderText(TextResources.textString41);
                    } else {
                        this.captureFlags[1] = this.waypoints[this.waypoints.length - 1][0];
                        this.ctFlag[1] = this.waypoints[this.waypoints.length - 1][1];
                        game.canvas.renderText(TextResources.textString42);
                    }
                } else if (eventType == 3) {
                    byte team = in.readByte();
                    this.ctfFlags[team] = -1;
                    this.captureFlags[team] = in.readShort();
                    this.ctFlag[team] = in.readShort();
                }

                return;
            }

            if (command == 11) {
                if (in.readByte() == 0) {
                    ((Sprite) this.player).kind = -1;
                    this.players[in.readByte()].loaded = true;
                } else {
                    ((Sprite) this.player).kind = 0;
                    this.players[in.readByte()].loaded = false;
                    this.player.posX = in.readShort();
                    ((Sprite) this.player).posY = in.readShort();
                }

                return;
            }

            if (command == 12) {
                switch (in.readByte()) {
                    case 0:
                        game.canvas.renderText(in.readUTF() + " " + TextResources.textString50);
                        break;
                    case 1:
                        game.canvas.renderText(in.readUTF() + " " + TextResources.textString48);
                        break;
                    case 2:
                        game.canvas.renderText(TextResources.textString54);
                        break;
                    case 3:
                        game.canvas.renderText(in.readUTF() + TextResources.textString49 + TextResources.textString21);
                        break;
                    case 4:
                        game.canvas.renderText(in.readUTF() + TextResources.textString49 + TextResources.textString22);
                        break;
                    default:
                        break;
                }

                ((Canvas) this.game.canvas).repaint();
                return;
            }

            if (command == 13) {
                if (in.readByte() == 0) {
                    game.canvas.renderText(TextResources.textString41);
                } else {
                    game.canvas.renderText(TextResources.textString42);
                }

                this.frameCount2 = 0;
                return;
            }

            if (command == 14) {
                game.hub.getSlotInfo(slot)[2] = in.readByte();
                return;
            }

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
                        dosRelay.writeByte(scores[g]);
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
                    this.scores[k] = in.readByte();
                }

                this.game.canvas.scrollOff = true;
                this.dirty = true;

                ((Canvas) this.game.canvas).repaint();
                game.hub.sendToAll(14, 1);
                return;
            }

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

                this.game.canvas.hintVisible = true;
                this.dirty = true;

                this.game.hub.sendToAll(14, 1);
                ((Canvas) this.game.canvas).repaint();
                return;
            }

            if (command == 17) {
                game.levelIndex = in.readByte();

                if (in.readByte() == 0) {
                    game.colorIndex = in.readByte();
                }

                game.gameMode = in.readByte();
                game.playerCount = in.readByte();
                game.difficulty = in.readByte();

                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}

                if (this.exitCode == -1) {
                    this.exitCode = 2;
                } else {
                    Thread loader = new Thread(this);
                    loader.setPriority(10);
                    loader.start();
                }

                game.canvas.renderText(TextResources.textString03);
                return;
            }

            if (command == 18) {
                game.difficulty = in.readByte();
                game.canvas.renderText(TextResources.textString12 + game.difficulty);
                return;
            }

            if (command == 19) {
                if (game.hub.isServing()) {
                    this.handleSelection(slot);
                    return;
                }

                game.hub.disconnectAll();
                game.showDialog(TextResources.textString16, TextResources.textString47, 1, 8);
                this.disconnected = true;
                return;
            }

            if (command == 20) {
                for (int k = 0; k < game.playerCount; k++) {
                    this.playerNames[k] = in.readUTF();
                    this.scores[k] = in.readByte();
                }

                this.exitCode = 1;
                return;
            }

            if (command == 22) {
                this.playerNames[game.hub.getSlotInfo(slot)[1]] = in.readUTF();
                return;
            }

            if (command == 23) {
                if (in.readByte() == 1) {
                    game.spectator = true;
                } else {
                    game.spectator = false;
                }

                return;
            }

            if (command == 24) {
                this.swapUnitState(
                    game.hub.getSlotInfo(slot)[1],
                    slot
                );
                return;
            }

            if (command != 21) {
                SaveStore.saveError("Unknown command " + command);
                return;
            }

            return;

        } catch (Exception ex) {
            this.reportError(ex, " cought in BTReaded (code=" + command + ")", slot);
        }
    }

}
