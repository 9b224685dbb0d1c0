package unnamed;

import Sablona.Main;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class BattleEngine implements Runnable {

    public boolean running;
    public static short offsetX;
    public static short offsetY;
    public static short scale;
    public static int[] pathTargets;
    public static int[] sideX;
    public static int[] sideY;
    public static short[][] path;
    public static int[] teamSlots;
    public static int tick;
    public static Turret[] units;
    private static Main main;
    public static boolean errorShown;
    public static short[] destinationX;
    public static short[] destinationY;
    public static byte[][] unitStats;

    public void sendUnitState(Turret turret, int x, int y, boolean event) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            // x is written as the leading byte, and y selects the receiving client. y is also
            // passed to handleError, so a failed send disconnects that client on the server.
            dout.writeByte(x);
            dout.writeByte(turret.index);
            dout.writeBoolean(turret.visible);
            dout.writeByte(turret.direction);
            dout.writeByte(turret.state);
            dout.writeBoolean(turret.moving);
            dout.writeShort(turret.x);
            dout.writeShort(((Sprite) turret).y);
            dout.writeBoolean(turret.firing);
            dout.writeBoolean(turret.destroyed);
            dout.writeByte(turret.animFrame);
            dout.writeByte(turret.team);

            // The extended block is sent only by the server, and only for the unit the receiving
            // client controls (element 1 of its client info). Other receivers get ammo only when x
            // is 1.
            if (Main.network.isServer() &&
                    (turret.index == Main.network.getClientInfo(y)[1])) {

                dout.writeByte(turret.type);
                dout.writeByte(teamSlots[units[turret.index].team]);
                dout.writeShort(destinationX[turret.index]);
                dout.writeShort(destinationY[turret.index]);
                dout.writeShort(turret.health);
                dout.writeByte(turret.state);
                dout.writeShort(turret.ammo);
                dout.writeByte(unitStats[turret.index][6]);
            } else if (x == 1) {
                dout.writeShort(turret.ammo);
            }

            dout.flush();

            Main.network.send(bout, y);
        } catch (Exception ex) {
            handleError(ex, " cought in SentPlayer ", y);
        }
    }

    public void handleError(Exception ex, String s, int x) {
        if (ex != null) {
            String name = ex.getClass() + "";
            // getClass() prints as "class " plus the full name, so cutting after the last '.'
            // leaves the simple class name.
            name = name.substring(name.lastIndexOf('.') + 1, name.length());
            s = name + s;
            String message = ex.getMessage();
            if ((message != null) && (message.length() > 0)) {
                s = s + ": " + message;
            }

        }
        // A negative x adds no "(x)" suffix.
        if (x > -1) {
            s = s + "(" + x + ")";
        }
        System.out.println(s);
        Log.add(s);

        if (Main.network.isServer()) {
            disconnect(x);
        } else {
            main.showAlert(Texts.error, s, 1, 7);
            errorShown = true;
        }
    }

    /**
     * Any parity other than 0 or 1 yields false.
     */
    public boolean isAtHomePoint(int parity) {
        // side 0 starts at the first path point, side 1 at the last one
        boolean alive = (pathTargets[parity] == -1)
                && ((((parity == 0) && (sideX[0] == path[0][0]) && (sideY[0] == path[0][1])) ? 1 : 0) |
                (((parity == 1) && (sideX[1] == path[(path.length - 1)][0]) && (sideY[1] == path[(path.length - 1)][1])) ? 1 : 0)) != 0;

        return alive;
    }

    /**
     * Joins two bytes into a big-endian short, mapping negative bytes to 0..255 first. For
     * example, high=1 and low=-1 give 256+255=511.
     */
    public short toShort(int high, int low) {
        if (high < 0) {
            high += 256;
        }
        if (low < 0) {
            low += 256;
        }

        return (short) (high * 256 + low);
    }

    public boolean checkShot(int something,
            int x, int y,
            int move_x, int move_y,
            int a, int b,
            int bx, int by,
            int x1, int p1,
            int x2, int p2) {

        int e11 = something;
        int e12 = x;
        int e13 = y;

        int e14 = move_x;
        int e15 = move_y;

        int e21 = (-move_x * a - move_y * b) * 10;

        // Centre coordinates are multiplied by 10 before halving, so x1=3 and x2=4 give 35 and
        // keep the half unit.
        return
                (!checkSegment(e11, e12, e13,
                bx * 10, by * 10,
                10 * (x1 + x2) / 2, 10 * (p1 + p2) / 2))

                &&
                (checkSegment(e11, e12, e13,
                x1, p1,
                x2, p2) ||
                checkSegment(e11, e12, e13,
                x2, p1,
                x1, p2));
    }

    // Picks the nearest enemy unit and leaves the offset to it in Main.targetDx / Main.targetDy.
    public int findTarget(int x) {
        // Unit 0 is the starting candidate. If unit x is idle or no enemy is found, 0 is returned
        // with offsets to unit 0.
        int index = 0;

        Main.targetDx = 0;
        Main.targetDy = 0;

        for (int i = 1; i < Main.unitCount; i++) {
            if ((i != units[x].index) && (units[x].team != units[i].team)
                    &&
                    (!units[x].idle)) {

                Main.targetDx = (short)
                        (units[index].x + ((Sprite) units[index]).width / 2
                        - (units[x].x + ((Sprite) units[x]).width / 2));
                Main.targetDy = (short)
                        (((Sprite) units[index]).y + ((Sprite) units[index]).height / 2
                        - (((Sprite) units[x]).y + ((Sprite) units[x]).height / 2));

                int dx = units[x].x + ((Sprite) units[x]).width / 2
                        - (units[i].x + ((Sprite) units[i]).width / 2);
                int dy = ((Sprite) units[x]).y + ((Sprite) units[x]).height / 2
                        - (((Sprite) units[i]).y + ((Sprite) units[i]).height / 2);

                int s1 = dx * dx + dy * dy;

                int s2 = Main.targetDx * Main.targetDx + Main.targetDy * Main.targetDy;
                // A candidate on x's own team is always replaced. s2 is the squared distance to
                // the current candidate.
                if ((units[x].team == units[index].team) | (s1 < s2)) {
                    index = i;
                }
            }

        }

        // Recomputed because the last loop step may have changed index. The offset is the target
        // centre minus the centre of unit x.
        Main.targetDx = (short)
                (units[index].x + ((Sprite) units[index]).width / 2 - (units[x].x + ((Sprite) units[x]).width / 2));
        Main.targetDy = (short)
                (((Sprite) units[index]).y + ((Sprite) units[index]).height / 2 - (((Sprite) units[x]).y + ((Sprite) units[x]).height / 2));

        return index;
    }

}
