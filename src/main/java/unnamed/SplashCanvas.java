/*
 * Full-screen splash that shows a logo, then an intro image with a loading bar, then starts the
 * game. A key press while the logo is up drives the whole sequence: run the transition, drop the
 * logo, load the game with `loading` set, run the transition again, optionally start sound and
 * call `startGame`. Static `loading`, `progress`, `loadTotal` and `showLogo` are shared between
 * that sequence, `updateProgress` and `paint`.
 */
package unnamed;

import Sablona.Main;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {

    public Image logoImage;
    public static boolean showLogo;
    private Main main;
    public Image introImage;

    //<editor-fold defaultstate="collapsed" desc="Loading">
    public static boolean loading;
    public static int loadTotal;
    public static int progress;
    public static long startTime;
    //</editor-fold>

    public SplashCanvas(Main m) {
        loading = false;
        showLogo = true;
        main = m;
        Main.screenWidth = this.getWidth();
        Main.screenHeight = this.getHeight();
    }

    public void loadImages() {
        try {
            ResourceTracker.setResourceClass(getClass());

            introImage = Image.createImage("/uvod_6230.png");
            logoImage = Image.createImage("/logo.png");

            ResourceTracker.clearCache();
        } catch (IOException ex) {
        }
    }

    public void keyPressed(int keyCode) {
        if (showLogo) {
            Main.transition.run(this);
            startTime = System.currentTimeMillis();
            // Clearing `showLogo` before nulling the logo switches `paint` to the intro branch,
            // and dropping references before `System.gc` lets both images be reclaimed before
            // `loadGame` runs.
            showLogo = false;
            logoImage = null;
            System.gc();

            loading = true;
            Main.transition.prepare(this);
            introImage = null;
            System.gc();

            this.main.loadGame();
            loading = false;
            // The sleep is between 1 and 5 ms. For example, 2 ms elapsed gives 3 ms, and 800 ms
            // elapsed gives 1 ms.
            long loadingTime = Math.max(5 - (System.currentTimeMillis() - startTime), 1);
            try {
                Thread.sleep(loadingTime);
            } catch (InterruptedException ex) {
            }
            Main.transition.run(this);
            if (Main.soundOn)
                Main.sounds.play(0, -1);
            this.main.startGame();
        }
    }

    public void updateProgress(int delta) {
        // A delta of 0 resets the bar to empty.
        if (delta == 0) {
            progress = delta;
        } else {
            // `80 / loadTotal` is integer division done first, so `loadTotal` 6 adds 13 per unit
            // and six units reach 78, not 80. `loadTotal` must be nonzero whenever delta is
            // nonzero.
            progress += 80 / loadTotal * delta;
        }
        if (showLogo && progress > 20) {
            showLogo = false;
        }
        this.repaint();
        // Forces the bar to be drawn now rather than after the caller's work continues.
        this.serviceRepaints();
        try {
            Thread.sleep(1);
        } catch (InterruptedException ex) {
        }
    }

    public void paint(Graphics g) {
        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        if (showLogo) {
            if (logoImage != null) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
                g.drawImage(logoImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0);
                g.drawString("(C) Sample Games", Main.screenWidth, Main.screenHeight - f.getHeight(), Graphics.RIGHT | Graphics.TOP);
            }
        } else {
            if (introImage != null) {
                g.drawImage(introImage, Main.screenWidth / 2, Main.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (loading) {
            g.setColor(0x0763A4);
            // Frame is 82 px wide and 2 px high, sitting 14 px above the bottom edge.
            g.fillRect(Main.screenWidth / 2 - 40 - 1, Main.screenHeight - 2 - 12, 80 + 2, 2);
            g.drawRect(Main.screenWidth / 2 - 40 - 1, Main.screenHeight - 2 - 12, 80 + 2, 2);
            g.setColor(0xFFFFFF);
            // Clamping to 81 makes the fill, which starts 1 px inside the frame, end exactly at
            // the frame's right edge.
            if (progress >= 80) {
                progress = 81;
            }
            g.fillRect(Main.screenWidth / 2 - 40, Main.screenHeight - 2 - 11, progress, 1);
        }
        // black frame around the screen, growing with the transition step
        if (Main.transition.step > -1) {
            g.setColor(0);
            // For a 208 px tall screen the step is 11, so step 3 gives a 33 px border. The four
            // rectangles cover the left, top, bottom and right sides.
            int stepWidth = Main.screenHeight / 20 + 1;
            int border = stepWidth * Main.transition.step;
            g.fillRect(0, 0, border, Main.screenHeight);
            g.fillRect(border, 0, Main.screenWidth - border * 2, border);
            g.fillRect(border, Main.screenHeight - border, Main.screenWidth - border * 2, border);
            g.fillRect(Main.screenWidth - border, 0, border, Main.screenHeight);
        }
    }
}
