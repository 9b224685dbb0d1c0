package unnamed;

import Sablona.Main;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen: draws the world and the HUD from the engine's state and turns keys into the
 * effects the engine reads. Offline it drives its own frames, as the engine then redraws only
 * every 3 s.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    // Pending overrides for the next online load: player count and game mode, -1 = none
    public static int pendingPlayerCount = -1;
    public static int pendingGameMode = -1;

    // 0 = not loaded, 1 = playing, 2 = game over
    public static int gameState;
    public static long endTime;
    // false while the engine rebuilds the level, true once it may be drawn
    public static boolean levelReady;
    public static boolean active;
    public static int barLength;
    public static Font font;
    // offline frame buffer, created by the engine
    public static Image backBuffer;
    // -1 = console closed, 0 = open
    public static int consoleState = -1;
    public static String consoleInput;
    public static String[] consoleLines;
    // player list overlay
    public static boolean playerList;
    // score table overlay
    public static boolean scoreTable;
    public static boolean altKeyHeld;
    public static int selectionValid = -1;

    // bonus icons, index kind - 1000, and their size
    public static Image[] bonusImages;
    public static int bonusWidth = 15;
    public static int bonusHeight = 15;
    // mode 4 item size
    public static int itemWidth = 16;
    public static int itemHeight = 16;
    // CTF flag size
    public static int flagWidth = 12;
    public static int flagHeight = 16;
    // side of the CTF capture square
    public static int baseSize = 40;
    // unit frames by direction, and the pictures of sprite kinds 100 and 101
    public static Image[] unitFrames;
    public static Image[] spriteImages;

    private boolean running;
    private int health = 100;
    private String notice;
    private long noticeTime;

    // Loads the packed image file: unit frames, bonus icons, sprite kinds 100 and 101.
    public static void loadImages() {
        ResourceTracker.setResourceClass(GameCanvas.class);
        unitFrames = ResourceTracker.splitFrames(0, "/images.bin", 21, 21, 16, GameCanvas.class);
        bonusImages = ResourceTracker.splitFrames(1, "/images.bin", bonusWidth, bonusHeight, 10, GameCanvas.class);
        spriteImages = new Image[] {ResourceTracker.loadImage("/images.bin", 2), ResourceTracker.loadImage("/images.bin", 3)};
        ResourceTracker.clearCache();
    }

    // Short on-screen notification, shown for 2 s.
    public void showNotice(String s) {
        // drawHud shows the notice while it is less than 2000 ms old.
        notice = s;
        noticeTime = System.currentTimeMillis();
    }

    // Console line (online only): the history scrolls up by one.
    public void addMessage(String s) {
        // Offline there are no console lines, so the message is dropped.
        if (consoleLines == null) return;
        for (int i = 1; i < consoleLines.length; i++) {
            consoleLines[i - 1] = consoleLines[i];
        }
        // The array keeps its length: the oldest line at 0 drops off and the new one goes last.
        consoleLines[consoleLines.length - 1] = s;
    }

    // Local health bar, 0..100.
    public void setHealth(int hp) {
        // Not clamped here; bar() clamps when drawing.
        health = hp;
    }

    // The bars and the score are read from the engine on every frame.
    public void updateJumpBar() {
        repaint();
    }

    public void updateTurboBar() {
        repaint();
    }

    public void updateScore(int score) {
        repaint();
    }

    public void reset(int value) {
        notice = null;
        health = 100;
    }

    // The HUD is laid out from the screen size on every frame.
    public void layout() {
    }

    public void prepare() {
        // Images are loaded only once.
        if (unitFrames == null) loadImages();
    }

    // Keys reach the canvas through keyPressed and keyReleased: nothing to register.
    public void attach(GameCanvas c) {
    }

    public void detach(GameCanvas c) {
    }

    // The canvas's own frame driver, started with every game (offline the engine also asks for
    // it); stopDisplay is called twice on exit code 5.
    public void startDisplay(GameCanvas c) {
        // A second start while running spawns no second loop. A start right after a stop keeps the
        // old loop alive if it has not yet seen running == false.
        if (running) return;
        running = true;
        new Thread(this).start();
    }

    public void stopDisplay(GameCanvas c) {
        // The loop ends within one 80 ms sleep.
        running = false;
        backBuffer = null;
    }

    public void run() {
        while (running) {
            // offline nobody else ends the game at the limit
            if (Main.offline && gameState == 1 && BattleEngine.exitCode == -1) {
                // Any score entry, player or team, at the limit ends the game with exit code 1,
                // checked about every 80 ms.
                for (int i = 0; i < BattleEngine.scores.length; i++) {
                    if (BattleEngine.scores[i] >= Main.fragLimit) BattleEngine.exitCode = 1;
                }
            }
            repaint();
            serviceRepaints();
            try {
                // At most about 12 frames a second, fewer when a frame is slow.
                Thread.sleep(80);
            } catch (InterruptedException ex) {
            }
        }
    }

    public void onShown() {
        // The font is created again on the next frame.
        font = null;
        repaint();
    }

    // Normalised key: a game action for the arrows and fire, 100/101 for the next/previous
    // weapon, else the key code (1 turbo, 3 jump, 0 quit).
    private int gameKey(int keyCode) {
        int action = getGameAction(keyCode);
        // Game actions win, so a key the device maps to an action never becomes 100/101 or a raw
        // code. Actions are 1-12 and digit codes 48-57, so the cases never collide.
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) return action;
        if (keyCode == KEY_NUM9) return 100;
        if (keyCode == KEY_NUM7) return 101;
        return keyCode;
    }

    protected void keyPressed(int keyCode) {
        // Order matters: the info screen, then the overlays, then game over each consume the key
        // before it can steer.
        if (BattleEngine.infoShown) {
            // the tutorial's info screen stays until a key
            BattleEngine.infoShown = false;
            return;
        }
        if (scoreTable || playerList) {
            // closing the score table or the player list
            scoreTable = playerList = false;
            Main.battle.inMenu = false;
            if (!Main.offline && !Main.hub.isServing()) Main.hub.sendToAll(14, 0);
            return;
        }
        if (gameState == 2) {
            // Keys in the first second after endTime are ignored, so a held key does not skip the
            // results. Offline the menu follows; online, the in-game menu, for a new round or
            // exit.
            if (System.currentTimeMillis() - endTime > 1000 && Main.offline) {
                stopDisplay(this);
                Main.instance.returnToMenu();
            } else if (System.currentTimeMillis() - endTime > 1000) {
                Main.instance.openGameMenu();
            }
            return;
        }
        int key = gameKey(keyCode);
        if (keyCode == KEY_STAR) {
            Main.instance.openGameMenu();
            return;
        }
        if (keyCode == KEY_POUND && !Main.offline) {
            // the console opens and closes
            consoleState = consoleState == 0 ? -1 : 0;
            return;
        }
        // Matches only when the device does not map 0 to a game action.
        if (key == KEY_NUM0) {
            BattleEngine.exitCode = Main.offline ? 0 : 5;
            return;
        }
        localKey(key, true);
    }

    protected void keyReleased(int keyCode) {
        localKey(gameKey(keyCode), false);
    }

    // The local player's key, applied here as the host applies a client's.
    private void localKey(int key, boolean down) {
        // Keys count only while a level is shown and playing.
        if (!levelReady || gameState != 1) return;
        int me = Main.battle.localPlayerIndex;
        // Set in every role; a dead player's camera uses them.
        if (key == UP) Main.upHeld = down;
        if (key == DOWN) Main.downHeld = down;
        // Offline or hosting, keys act directly; a client only changes its weapon locally.
        if (Main.offline | Main.hub.isServing()) {
            if (down) {
                pressKey(key, me);
            } else {
                releaseKey(key, me);
            }
        } else if (down && (key == 100 || key == 101)) {
            // a client picks its weapon itself and tells the host which
            pressKey(key, me);
            // The client sends [3, key, weapon] so the host takes its choice.
            Main.hub.sendIntArray(3, new int[] {key, BattleEngine.players[me].weapon});
        } else {
            // the host applies a client's keys; the turns also lay the client's own skid marks
            Main.hub.sendIntArray(down ? 3 : 4, new int[] {key});
            if (key == LEFT) Main.turnLeft[me] = down;
            if (key == RIGHT) Main.turnRight[me] = down;
        }
    }

    // Key pressed by a player (local, or a client's [3,key]).
    public void pressKey(int key, int player) {
        Turret unit = BattleEngine.players[player];
        switch (key) {
            case LEFT:
                Main.turnLeft[player] = true;
                break;
            case RIGHT:
                Main.turnRight[player] = true;
                break;
            // throttle: reverse -1, coast 0, forward 1; a unit without speed gets moving
            case UP:
                // Throttle -1 plus UP gives 0, and UP again gives 1; a unit with speed 0 then gets
                // speed 1.
                if (unit.throttle < 1) unit.throttle++;
                if (unit.throttle == 1 && unit.speed == 0) unit.speed = 1;
                break;
            case DOWN:
                if (unit.throttle > -1) unit.throttle--;
                if (unit.throttle == -1 && unit.speed == 0) unit.speed = -1;
                break;
            case FIRE:
                Main.autoFire[player] = true;
                break;
            // turbo while the key is held and its energy lasts
            case KEY_NUM1:
                BattleEngine.turboHeld[player] = true;
                if (BattleEngine.turboEnergy[player] > 0) {
                    // Throttle 2 lies beyond forward and marks turbo; the flame in drawUnit tests
                    // for it.
                    unit.throttle = 2;
                    if (player == Main.battle.localPlayerIndex && Main.soundOn) Main.sounds.play(4, 1);
                }
                break;
            // jump, charged while the key is held
            case KEY_NUM3:
                BattleEngine.jumpHeld[player] = true;
                // A jump starts only on the ground with energy left; driftAngle keeps the take-off
                // heading.
                if (unit.jumpHeight == 0 && BattleEngine.jumpEnergy[player] > 0) {
                    unit.jumpHeight = 1;
                    unit.rising = true;
                    unit.driftAngle = unit.baseAngle;
                }
                break;
            // next or previous weapon that has ammo
            case 100:
            case 101:
                // Visits the six other slots: forward with key 100, backward with 101 (weapon 0
                // then tries 6 first). With no other slot loaded, the weapon stays.
                for (int i = 1; i < 7; i++) {
                    int s = (unit.weapon + (key == 100 ? i : 7 - i)) % 7;
                    if (BattleEngine.ammo[player][s] > 0) {
                        unit.weapon = (byte) s;
                        break;
                    }
                }
                break;
        }
    }

    // Key released (local, or a client's [4,key]).
    public void releaseKey(int key, int player) {
        if (key == LEFT) Main.turnLeft[player] = false;
        if (key == RIGHT) Main.turnRight[player] = false;
        if (key == FIRE) Main.autoFire[player] = false;
        if (key == KEY_NUM1) BattleEngine.turboHeld[player] = false;
        if (key == KEY_NUM3) BattleEngine.jumpHeld[player] = false;
    }

    public boolean isOnScreen(int x, int y, int w, int h) {
        // Partly visible rectangles count; one that only touches an edge does not.
        return x < Main.screenWidth && y < Main.screenHeight && x + w > 0 && y + h > 0;
    }

    public void paint(Graphics g) {
        try {
            renderTo(g);
        } catch (RuntimeException ex) {
            // the engine changed its arrays while this frame was drawn; the next one is whole
        }
    }

    // Team colour in modes 1-3, else one colour per player.
    private static int colour(Turret u) {
        // Team 0 is red and any other team blue.
        if (Main.gameMode >= 1 && Main.gameMode <= 3) return u.team == 0 ? 0xE02020 : 0x2060F0;
        int[] c = {0xFFFFFF, 0xE02020, 0x2060F0, 0xF0E020, 0xE080E0, 0x20E0E0, 0xF08020, 0x80F080};
        // Index 9 wraps to c[1], so units beyond eight reuse colours.
        return c[u.index % c.length];
    }

    // One complete frame: the world around the local unit, then the HUD.
    public void renderTo(Graphics g) {
        int w = Main.screenWidth, h = Main.screenHeight;
        if (font == null) font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0x1848A0);
        g.fillRect(0, 0, w, h);
        if (!levelReady) {
            g.setColor(0xFFFFFF);
            g.drawString(TextResources.textLoading, w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        BattleEngine e = Main.battle;
        Turret me = BattleEngine.players[e.localPlayerIndex];
        // A dead unit leaves the camera where the engine put it.
        if (!me.dead) e.centerView(me.posX, me.posY, me.frameA, me.frameB);
        int cx = BattleEngine.cameraX, cy = BattleEngine.cameraY;

        g.setColor(0x3C8C3C);
        for (int i = 0; i < BattleEngine.landAreas.length; i++) {
            short[] a = BattleEngine.landAreas[i];
            // Areas are {x1, y1, x2, y2}; the size is the difference of the corners.
            g.fillRect(a[0] - cx, a[1] - cy, a[2] - a[0], a[3] - a[1]);
        }
        g.setColor(0x2E742E);
        for (int i = 0; i < BattleEngine.tileLayers.length; i++) {
            for (int j = 0; j < BattleEngine.tileLayers[i].length; j++) {
                // Each tile is 8x8 at its first two values.
                g.fillRect(BattleEngine.tileLayers[i][j][0] - cx, BattleEngine.tileLayers[i][j][1] - cy, 8, 8);
            }
        }
        // skid marks: left and right track points joined up to each {-1} break
        g.setColor(0x24502A);
        Vector events = BattleEngine.trail;
        for (int i = 1; i < events.size(); i++) {
            short[] a = (short[]) events.elementAt(i - 1), b = (short[]) events.elementAt(i);
            // A segment is drawn only between two four-value entries, so any shorter entry breaks
            // the line.
            if (a.length == 4 && b.length == 4) {
                g.drawLine(a[0] - cx, a[1] - cy, b[0] - cx, b[1] - cy);
                g.drawLine(a[2] - cx, a[3] - cy, b[2] - cx, b[3] - cy);
            }
        }
        drawSprites(g, BattleEngine.walls, cx, cy);
        drawSprites(g, BattleEngine.obstacles, cx, cy);
        drawSprites(g, BattleEngine.scenery, cx, cy);
        for (int i = 0; i < BattleEngine.bonusCount; i++) {
            Sprite b = BattleEngine.bonuses[i];
            // Bonus kinds start at 1000; kind - 1000 picks the icon and is printed over it.
            g.drawImage(bonusImages[b.kind - 1000], b.posX - cx, b.posY - cy, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            g.drawString("" + (b.kind - 1000), b.posX - cx + 4, b.posY - cy + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (Main.gameMode == 3) {
            short[][] wp = BattleEngine.waypoints;
            for (int t = 0; t < 2; t++) {
                // The first waypoint is team 0's base and the last team 1's.
                short[] base = wp[t == 0 ? 0 : wp.length - 1];
                g.setColor(t == 0 ? 0xE02020 : 0x2060F0);
                g.drawRect(base[0] - baseSize / 2 - cx, base[1] - baseSize / 2 - cy, baseSize, baseSize);
                int fx = BattleEngine.flagX[t], fy = BattleEngine.flagY[t];
                // A carried flag rides above its carrier; -1 means it stays at flagX/flagY.
                if (BattleEngine.flagCarriers[t] != -1) {
                    Turret c = BattleEngine.players[BattleEngine.flagCarriers[t]];
                    fx = c.posX + c.frameA / 2;
                    fy = c.posY - flagHeight / 2;
                }
                g.fillRect(fx - flagWidth / 2 - cx, fy - flagHeight / 2 - cy, flagWidth, flagHeight / 2);
                g.setColor(0xFFFFFF);
                g.drawLine(fx - flagWidth / 2 - cx, fy - flagHeight / 2 - cy, fx - flagWidth / 2 - cx, fy + flagHeight / 2 - cy);
            }
        }
        // Kind -1 means no item is on the map.
        if (Main.gameMode == 4 && BattleEngine.item.kind != -1) {
            g.setColor(0xF0D000);
            g.fillArc(BattleEngine.item.posX - cx, BattleEngine.item.posY - cy, itemWidth, itemHeight, 0, 360);
        }
        for (int p = 0; p < BattleEngine.players.length; p++) {
            drawUnit(g, BattleEngine.players[p], cx, cy);
        }
        for (int i = 0; i < BattleEngine.projectileCount; i++) {
            drawShot(g, BattleEngine.projectiles[i], cx, cy);
        }
        g.setColor(0xFFFF80);
        for (int i = 0; i < BattleEngine.hitEffects.size(); i++) {
            Projectile s = (Projectile) BattleEngine.hitEffects.elementAt(i);
            // The radius grows 3 px a frame from 4: frame 2 gives r = 10, a 20 px circle.
            int r = 4 + s.frame * 3;
            g.drawArc(s.posX - r - cx, s.posY - r - cy, 2 * r, 2 * r, 0, 360);
        }
        if (Main.effectsEnabled) {
            g.setColor(0xFF9020);
            for (int i = 0; i < BattleEngine.bursts.size(); i++) {
                byte[][] burst = (byte[][]) BattleEngine.bursts.elementAt(i);
                for (int j = 0; j < 20; j++) {
                    // Each burst has 20 particles, placed from byte pairs 0-1 and 2-3; byte 6
                    // gives a size of 1-3 px.
                    g.fillRect(e.combineBytes(burst[j][0], burst[j][1]) - cx, e.combineBytes(burst[j][2], burst[j][3]) - cy, 1 + burst[j][6] % 3, 1 + burst[j][6] % 3);
                }
            }
        }
        drawHud(g, me, w, h);
    }

    private void drawSprites(Graphics g, Sprite[] sprites, int cx, int cy) {
        for (int i = 0; i < sprites.length; i++) {
            // Only kinds 100 and 101 have pictures; other sprites draw nothing.
            if (sprites[i].kind == 100 || sprites[i].kind == 101) {
                g.drawImage(spriteImages[sprites[i].kind - 100], sprites[i].posX - cx, sprites[i].posY - cy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawUnit(Graphics g, Turret u, int cx, int cy) {
        int x = u.posX - cx, y = u.posY - cy;
        if (u.dead) {
            // dying: 6 frames, drowning (jumpHeight -1) 15
            if (u.dying) {
                // The ring grows 3 px a frame, 1 px when drowning.
                int r = u.animFrame * (u.jumpHeight == -1 ? 1 : 3);
                g.setColor(u.jumpHeight == -1 ? 0x80C0FF : 0xFF8020);
                g.drawArc(x + 10 - r, y + 10 - r, 2 * r, 2 * r, 0, 360);
            }
            return;
        }
        if (u.jumpHeight > 0) {
            // a jump: the shadow stays, the unit rises
            g.setColor(0x183818);
            g.fillArc(x, y, u.frameA, u.frameB, 0, 360);
            // The unit is drawn up and left by its height, while the shadow stays on the ground.
            x -= u.jumpHeight;
            y -= u.jumpHeight;
        }
        double a = Math.toRadians(u.baseAngle);
        int hx = x + u.frameA / 2, hy = y + u.frameB / 2;
        if (u.throttle == 2) {
            g.setColor(u.animFrame % 2 == 0 ? 0xFFA000 : 0xFF4000);
            // The flame sits opposite the heading: at heading 0 (up), it is 14 px below the
            // centre. It alternates colour each animFrame.
            g.fillArc(hx - (int) (Math.sin(a) * 14) - 3, hy + (int) (Math.cos(a) * 14) - 3, 6, 6, 0, 360);
        }
        g.drawImage(unitFrames[u.direction], x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(colour(u));
        g.drawRect(x, y, u.frameA - 1, u.frameB - 1);
        // 0 = up, clockwise, the same convention as Main.computeVector.
        g.drawLine(hx, hy, hx + (int) (Math.sin(a) * 12), hy - (int) (Math.cos(a) * 12));
        if (u.hasItem || u.timerStarted) {
            // Yellow ring for the item carrier, white while the timer runs.
            g.setColor(u.hasItem ? 0xF0D000 : 0xFFFFFF);
            g.drawArc(x - 3, y - 3, u.frameA + 6, u.frameB + 6, 0, 360);
        }
    }

    private void drawShot(Graphics g, Projectile s, int cx, int cy) {
        int x = s.posX - cx, y = s.posY - cy;
        switch (s.kind) {
            case 51:
                g.setColor(0x800000);
                g.fillArc(x, y, s.frameA, s.frameB, 0, 360);
                break;
            case 53:
                g.setColor(0xFF40FF);
                g.drawLine(x, y, x + s.offsetX * 12, y + s.offsetY * 12);
                break;
            case 54:
                g.setColor(0x40FFFF);
                g.fillRect(x, y, s.frameA, s.frameB);
                break;
            case 55:
                g.setColor(0xFF6000);
                // Grows 8 px a frame and shifts 4 px to stay centred: frame 0 is 6 px at +12,
                // frame 2 is 22 px at +4.
                g.fillArc(x + 12 - s.frame * 4, y + 12 - s.frame * 4, 6 + s.frame * 8, 6 + s.frame * 8, 0, 360);
                break;
            default:
                // rockets and homing missiles, drawn along their direction
                g.setColor(s.kind == 52 ? 0xFFFF00 : 0xFFFFFF);
                g.fillRect(x + s.frameA / 2 - 2, y + s.frameB / 2 - 2, 4, 4);
                // The tail runs back half the offset from the centre.
                g.drawLine(x + s.frameA / 2, y + s.frameB / 2, x + s.frameA / 2 - s.offsetX / 2, y + s.frameB / 2 - s.offsetY / 2);
        }
    }

    private void bar(Graphics g, int x, int y, int value, int max, int colour) {
        g.setColor(0x303030);
        g.fillRect(x, y, 40, 4);
        g.setColor(colour);
        // Full at max, 40 px: jump energy 84 of 168 gives 20 px. The value is clamped to 0..max.
        g.fillRect(x, y, 40 * Math.max(0, Math.min(value, max)) / max, 4);
    }

    private void drawHud(Graphics g, Turret me, int w, int h) {
        int p = me.index, fh = font.getHeight();
        bar(g, 2, 2, health, 100, 0xE02020);
        bar(g, 2, 8, BattleEngine.jumpEnergy[p], 168, 0x40C0FF);
        bar(g, 2, 14, BattleEngine.turboEnergy[p], 280, 0xF0E020);
        int[] scores = BattleEngine.scores;
        // Team modes with two score entries show the team's score.
        int score = scores.length == 2 && Main.gameMode >= 1 && Main.gameMode <= 3 ? scores[me.team] : scores[p];
        g.setColor(0xFFFFFF);
        g.drawString(score + "/" + Main.fragLimit, w - 2, 2, Graphics.TOP | Graphics.RIGHT);
        String weapon = me.weapon < TextResources.weaponNames.length ? TextResources.weaponNames[me.weapon] : TextResources.textWeapon + " " + (me.weapon + 1);
        g.drawString(weapon + " " + BattleEngine.ammo[p][me.weapon], 2, h - fh - 2, Graphics.TOP | Graphics.LEFT);
        if (notice != null && System.currentTimeMillis() - noticeTime < 2000) {
            g.drawString(notice, w / 2, fh + 4, Graphics.TOP | Graphics.HCENTER);
        }
        String[] lines = null;
        boolean teams = scores.length == 2 && Main.gameMode >= 1 && Main.gameMode <= 3;
        // && binds first: the player list, or the score table when not by team.
        if (playerList || scoreTable && !teams) {
            // the player list, or the score table by player
            lines = new String[BattleEngine.playerNames.length];
            for (int i = 0; i < lines.length; i++) {
                Turret u = BattleEngine.players[i];
                lines[i] = BattleEngine.playerNames[i] + (scoreTable ? ": " + scores[teams ? u.team : i] : "");
            }
        } else if (Main.tutorial && BattleEngine.missionInfo != null) {
            // the mission's info, until a key clears BattleEngine.infoShown
            lines = BattleEngine.missionInfo;
        } else if (gameState == 2 || scoreTable) {
            // the results, or the score table by team
            if (teams) {
                lines = new String[] {TextResources.textScore, TextResources.textRedTeam + ": " + scores[0], TextResources.textBlueTeam + ": " + scores[1]};
            } else {
                lines = new String[scores.length + 1];
                lines[0] = TextResources.textScore;
                for (int i = 0; i < scores.length; i++) {
                    lines[i + 1] = BattleEngine.playerNames[i] + ": " + scores[i];
                }
            }
        }
        if (consoleState == 0 && consoleLines != null) {
            // the console in the top half
            g.setColor(0x000000);
            // The console covers the top half, under any overlay box.
            g.fillRect(0, 0, w, h / 2);
            g.setColor(0x80FF80);
            for (int i = 0; i < consoleLines.length; i++) {
                g.drawString(consoleLines[i], 2, i * fh, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (lines != null) {
            g.setColor(0x000000);
            // One line taller than the text, for the margins above and below.
            g.fillRect(8, h / 4, w - 16, (lines.length + 1) * fh);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], 12, h / 4 + fh / 2 + i * fh, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
