package unnamed;

/**
 * Holds a position and three short values for one game object, and every input is narrowed to
 * short, so 40000 becomes -25536.
 */
public class Sprite {
    public short posX;
    public short posY;
    public short frameA;
    public short frameB;
    public short kind;

    /**
     * Chooses frameA and frameB from the type code. A code not listed, such as 2, leaves both at
     * 0.
     */
    public Sprite(int x, int y, int type) {
        posX = (short) x;
        posY = (short) y;

        switch (type) {
            case 100:
                frameA = 31;
                frameB = 30;
                break;
            case 1:
            case 50:
            case 52:
                frameA = 21;
                frameB = 21;
                break;
            case 51:
                frameA = 9;
                frameB = 9;
                break;
            case 54:
                frameA = 10;
                frameB = 10;
                break;
            case 55:
                frameA = 30;
                frameB = 30;
                break;
            case 101:
                frameA = 44;
                frameB = 37;
                break;
        }

        kind = (short) type;
    }

    /**
     * Sets frameA and frameB directly instead of taking them from the type table.
     */
    public Sprite(int x, int y, int f1, int f2, int type) {
        posX = (short) x;
        posY = (short) y;
        frameA = (short) f1;
        frameB = (short) f2;
        kind = (short) type;
    }
}
