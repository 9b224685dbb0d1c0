// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no package registry
// serves. Only the members the game calls.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * A mutable w x h image filled with the colour argb, alpha included, as on the phone: what is
     * drawn onto a transparent one keeps its transparent pixels. MicroEmulator's mutable images are
     * opaque, so its pixel buffer is swapped for one with alpha; where that is not possible the
     * image is filled opaquely.
     */
    public static Image createImage(int w, int h, int argb) {
        Image image = Image.createImage(w, h);
        try {
            Field f = image.getClass().getDeclaredField("img");
            f.setAccessible(true);
            BufferedImage pixels = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            int[] row = new int[w];
            java.util.Arrays.fill(row, argb);
            for (int y = 0; y < h; y++) {
                pixels.setRGB(0, y, w, 1, row, 0, w);
            }
            f.set(image, pixels);
        } catch (Exception e) {
            Graphics g = image.getGraphics();
            g.setColor(argb);
            g.fillRect(0, 0, w, h);
        }
        return image;
    }
}
