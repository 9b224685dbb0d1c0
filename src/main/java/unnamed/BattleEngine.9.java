package unnamed;

import Sablona.Main;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class BattleEngine implements Runnable
{
    public int gameMode;
    public boolean running;
    public static short boundX;
    public static short boundY;
    public static GameObject[] bonuses;
    public String[] defaultNames;
    public static short[][] tileData;
    public static int tick;
    public static Tank[] players;
    public int localPlayerIndex;
    public static String[] playerNames;
    private static Main main;
    public static int bonusCount;
    public static int projectileCount;
    public static Vector pendingEvents;
    public static Entity[] projectiles;
    public static Vector hitEffects;
    public static byte[][] playerStats;
    
    public void executeCommand(final Tank tank, final int n) {
        // The bonus is applied before the removal below reuses its slot.
        switch (bonuses[n].type) {
            case 1000: {
                // Stats are bytes, and += narrows silently, so a sum above 127 wraps to a negative
                // value.
                BattleEngine.playerStats[tank.index][0] += BattleEngine.bonuses[n].value;
                break;
            }
            case 1002: {
                final byte[] array = BattleEngine.playerStats[tank.index];
                final int n2 = 1;
                array[n2] += BattleEngine.bonuses[n].value;
                break;
            }
            case 1005: {
                final byte[] array2 = BattleEngine.playerStats[tank.index];
                final int n3 = 3;
                array2[n3] += BattleEngine.bonuses[n].value;
                break;
            }
            case 1006: {
                final byte[] array3 = BattleEngine.playerStats[tank.index];
                final int n4 = 4;
                array3[n4] += BattleEngine.bonuses[n].value;
                break;
            }
            case 1004: {
                final byte[] array4 = BattleEngine.playerStats[tank.index];
                final int n5 = 2;
                array4[n5] += BattleEngine.bonuses[n].value;
                break;
            }
            case 1008: {
                // capped at 100
                int n6 = BattleEngine.playerStats[tank.index][5] + BattleEngine.bonuses[n].value;
                if (n6 > 100) {
                    n6 = 100;
                }
                BattleEngine.playerStats[tank.index][5] = (byte)n6;
                break;
            }
            case 1007: {
                final byte[] array7 = BattleEngine.playerStats[tank.index];
                final int n8 = 6;
                array7[n8] += BattleEngine.bonuses[n].value;
                break;
            }
            case 1003: {
                tank.boosted = true;
                tank.boostStart = System.currentTimeMillis();
                break;
            }
            case 1001: {
                final Tank tank2 = tank;
                tank2.health += BattleEngine.bonuses[n].value;
                // Health is capped at 100, and only the local player's HUD shows the new value.
                if (tank.health > 100) {
                    tank.health = 100;
                }
                if (tank.index == this.localPlayerIndex) {
                    Main.hud.showHealth(tank.health);
                }
                break;
            }
            default: {
                break;
            }
        }
        // move the last bonus into the freed slot
        BattleEngine.bonuses[n] = null;
        if (n != BattleEngine.bonusCount - 1) {
            BattleEngine.bonuses[n] = BattleEngine.bonuses[BattleEngine.bonusCount - 1];
        }
        --BattleEngine.bonusCount;
    }
    
    /**
     * Tests the line n*x + n2*y + n3 = 0 against the segment from (n4, n5) to (n6, n7). It is true
     * when an endpoint lies on the line or the endpoints lie on opposite sides. For the line (1,
     * 0, -5), the points (2, 0) and (8, 0) give -3 and 3, so it returns true.
     */
    public boolean crossesSegment(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final int n8 = n * n4 + n2 * n5 + n3;
        final int n9 = n * n6 + n2 * n7 + n3;
        // Dividing by the absolute value reduces each side value to its sign, 1 or -1.
        return (n8 == 0 || n9 == 0) ? Boolean.TRUE : ((n8 / Math.abs(n8) == n9 / Math.abs(n9)) ? Boolean.FALSE : Boolean.TRUE);
    }
    
    public void restartUnit(final int n) {
        BattleEngine.players[n].spawnPoint = BattleEngine.players[n].pickSpawnPoint();
        BattleEngine.players[n].state = 1;
        BattleEngine.players[n].active = true;
        // A restarted flag holder loses the flag: an event {-1} is queued and the flag cleared.
        if (BattleEngine.players[n].holdsFlag) {
            BattleEngine.pendingEvents.addElement(new short[] { -1 });
            BattleEngine.players[n].holdsFlag = false;
        }
    }
    
    public boolean isBasicMode(final int n) {
        return n == 1 | n == 3 | n == 2;
    }
    
    public short computeHeading(int n, int n2) {
        // Halves both components until their absolute values fit the angle table, keeping roughly
        // the same direction. For example, (20, -6) becomes (10, -3), then (5, -1). Division
        // truncates toward zero, so the loop always ends.
        while (Math.abs(n) + Math.abs(n2) > 8) {
            n /= 2;
            n2 /= 2;
        }
        // The table is indexed by absolute values, so the branches below place its angle in the
        // quadrant given by the signs.
        final int n3 = Main.angleTable[Math.abs(n2)][Math.abs(n)];
        int n4;
        if (n < 0 && n2 >= 0) {
            n4 = 180 - n3;
        }
        else if (n < 0 && n2 < 0) {
            n4 = 180 + n3;
        }
        else if (n >= 0 && n2 < 0) {
            n4 = 360 - n3;
        }
        else {
            n4 = n3;
        }
        // Rotates by 90 degrees, wrapping once past 360.
        int n5 = n4 + 90;
        if (n5 >= 360) {
            n5 -= 360;
        }
        return (short)n5;
    }
    
    public void handleSelection(final int n) {
        if (n >= Main.network.clients.size() | n < 0) {
            return;
        }
        if (Main.network.isServing()) {
            final byte b = Main.network.clientInfo(n)[1];
            // The name is saved before it is reset to the default, so the broadcast and the
            // message name the departing player.
            final String s = BattleEngine.playerNames[b];
            this.respawnUnit(b, true);
            BattleEngine.playerNames[b] = this.defaultNames[b];
            Main.network.dropClient(n, true);
            Main.network.sendTyped(12, 1, s);
            Main.hud.showMessage(s + " " + TextResources.textString48);
        }
        else {
            Main.network.dropClient(n, true);
        }
    }
    
    public void swapUnitState(final int n, final int n2) {
        // Toggles between teams 0 and 1; any other team value would not toggle.
        final int abs = Math.abs(BattleEngine.players[n].team - 1);
        boolean b = Boolean.FALSE;
        for (int i = 0; i < Main.playerCount; ++i) {
            // Only the first swappable player on the other team trades teams with n.
            if (BattleEngine.players[i].team == abs && BattleEngine.players[i].swappable) {
                BattleEngine.players[i].team = BattleEngine.players[n].team;
                BattleEngine.players[n].team = (byte)abs;
                b = Boolean.TRUE;
                break;
            }
        }
        if (!b) {
            // With n2 of -1 the result is shown locally; otherwise a type 12, subtype 2 message
            // goes to client n2.
            if (n2 == -1) {
                Main.hud.showMessage(TextResources.textString54);
            }
            else {
                try {
                    final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    final DataOutputStream dOut = new DataOutputStream(outStream);
                    dOut.writeByte(12);
                    dOut.writeByte(2);
                    dOut.flush();
                    Main.network.sendBufferTo(outStream, n2);
                    dOut.close();
                }
                catch (Exception e) {
                    this.reportError(e, " cought in sendZprava[4] ", n2);
                }
            }
        }
        else if (abs == 0) {
            Main.network.sendTyped(12, 3, BattleEngine.playerNames[n]);
            Main.hud.showMessage(BattleEngine.playerNames[n] + TextResources.textString49 + TextResources.textString21);
        }
        else {
            Main.network.sendTyped(12, 4, BattleEngine.playerNames[n]);
            Main.hud.showMessage(BattleEngine.playerNames[n] + TextResources.textString49 + TextResources.textString22);
        }
    }
    
    public void removeProjectile(final int n, final boolean b, final boolean b2) {
        // Sent before the swap below, while n still names the removed projectile.
        if (!Main.localOnly && Main.network.isServing()) {
            try {
                final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                final DataOutputStream dOut = new DataOutputStream(outStream);
                dOut.writeByte(7);
                dOut.writeShort((short)n);
                dOut.writeBoolean(b);
                dOut.flush();
                Main.network.sendBuffer(outStream);
            }
            catch (Exception ex) {
                this.reportError(ex, " cought in WriteStrelaZrus", -1);
            }
        }
        // Types 53 and 55 leave no hit effect. Other projectiles are shifted by half of value and
        // secondValue (a value of 10 moves posX by 5) and live on in hitEffects after leaving the
        // array.
        if (b && ((GameObject) BattleEngine.projectiles[n]).type != 53 && ((GameObject) BattleEngine.projectiles[n]).type != 55) {
            final Entity entity = BattleEngine.projectiles[n];
            entity.posX += ((GameObject) BattleEngine.projectiles[n]).value / 2;
            final GameObject object = (GameObject) BattleEngine.projectiles[n];
            object.posY += ((GameObject) BattleEngine.projectiles[n]).secondValue / 2;
            BattleEngine.projectiles[n].hitTime = System.currentTimeMillis();
            BattleEngine.projectiles[n].frame = 0;
            BattleEngine.hitEffects.addElement(BattleEngine.projectiles[n]);
        }
        // move the last projectile into the freed slot
        BattleEngine.projectiles[n] = null;
        if (n != BattleEngine.projectileCount - 1) {
            BattleEngine.projectiles[n] = BattleEngine.projectiles[BattleEngine.projectileCount - 1];
            // Keeps the moved projectile's stored slot equal to its new position.
            BattleEngine.projectiles[n].slot = (short)n;
        }
        --BattleEngine.projectileCount;
    }
}
