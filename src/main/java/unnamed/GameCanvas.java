package unnamed;

import Sablona.Main;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

    // player count, -1 = none
    public static int mode = -1;
    // game mode, -1 = none (not the screen width: that is Main.screenWidth)
    public static int screenWidth = -1;

    // 0 = not loaded, 1 = playing, 2 = game over
    public static int gameState;
    public static long endTime;
    // false while the engine rebuilds the level, true once it may be drawn
    public static boolean paused;
    public static boolean active;
    public static int barLength;
    public static Font font;
    // offline frame buffer, created by the engine
    public static Image backBuffer;
    // -1 = console closed, 0 = open
    public static int menuState = -1;
    public static String consoleInput;
    public static String[] menuLines;
    // player list overlay
    public static boolean hintVisible;
    // score table overlay
    public static boolean scrollOff;
    public static boolean altKeyHeld;
    public static int selectionValid = -1;

    // bonus icons, index kind - 1000
    public static Image[] bonusImages;
    // bonus icon size
    public static int barCapacity;
    public static int hitHeight;
    // mode 4 item size
    public static int cursorWidth;
    public static int cursorHeight;
    // CTF flag size
    public static int slotWidth;
    public static int slotHeight;
    // side of the CTF capture square
    public static int cursorSize;

    // Short on-screen notification.
    public void renderText(String s) {
    }

    // Console line (online only).
    public void addMessage(String s) {
    }

    // Local health bar, 0..100.
    public void drawPercentBar(int hp) {
    }

    public void updateEnergyBar() {
    }

    public void updateAmmoBar() {
    }

    // Local own or team score changed.
    public void updateProgress(int score) {
    }

    public void reset(int value) {
    }

    public void layout() {
    }

    public void prepare() {
    }

    public void attach(GameCanvas c) {
    }

    public void detach(GameCanvas c) {
    }

    // Offline frame driver; stopDisplay is called twice on exit code 5.
    public void startDisplay(GameCanvas c) {
    }

    public void stopDisplay(GameCanvas c) {
        backBuffer = null;
    }

    public void onShown() {
    }

    // Key pressed / released by a player (local, or a client's [3,key] / [4,key]).
    public void applyEffect(int key, int player) {
    }

    public void revertEffect(int key, int player) {
    }

    public boolean isOnScreen(int x, int y, int w, int h) {
        return x < Main.screenWidth && y < Main.screenHeight && x + w > 0 && y + h > 0;
    }

    // One complete frame.
    public void renderTo(Graphics g) {
    }

    public void paint(Graphics g) {
        renderTo(g);
    }
}
