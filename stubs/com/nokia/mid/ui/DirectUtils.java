/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. It wraps the MIDP
 * Graphics that MicroEmulator hands out (J2SEDisplayGraphics) and does the DirectGraphics work
 * on the AWT graphics and image behind it.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Graphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Converts Nokia 12- and 16-bit pixels to and from AWT ARGB, and draws through the AWT Graphics2D
 * behind MicroEmulator's display graphics. Unlike the Nokia class, any Graphics that is not a
 * J2SEDisplayGraphics fails the cast in getDirectGraphics with a ClassCastException.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct((J2SEDisplayGraphics) g);
    }

    static int toArgb(short pixel, int format, boolean alpha) {
        int a = format == DirectGraphics.TYPE_USHORT_4444_ARGB && alpha ? (pixel >> 12) & 0xF : 0xF;
        int r = (pixel >> 8) & 0xF, gr = (pixel >> 4) & 0xF, b = pixel & 0xF;
        return (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
    }

    static short fromArgb(int argb, int format) {
        int rgb = (argb >> 12 & 0xF00) | (argb >> 8 & 0xF0) | (argb >> 4 & 0xF);
        return (short) (format == DirectGraphics.TYPE_USHORT_4444_ARGB ? (argb >>> 28) << 12 | rgb : rgb);
    }

    static class Direct implements DirectGraphics {
        private final J2SEDisplayGraphics g;

        Direct(J2SEDisplayGraphics g) {
            this.g = g;
        }

        public void setARGBColor(int argbColor) {
            g.setColor(argbColor & 0xFFFFFF);
            g.getGraphics().setColor(new Color(argbColor, true));
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
            Graphics2D g2 = g.getGraphics();
            Color old = g2.getColor();
            g2.setColor(new Color(argbColor, true));
            g2.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
            g2.setColor(old);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            // Only a manipulation of exactly 90, 270 or FLIP_VERTICAL is applied. A combination of
            // flags, which the Nokia API accepts, draws the pixels unturned here.
            boolean turned = manipulation == 90 || manipulation == 270;
            int w = turned ? height : width, h = turned ? width : height;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int argb = toArgb(pixels[offset + row * scanlength + col], format, transparency);
                    int dx = col, dy = row;
                    if (manipulation == 90) {
                        dx = row;
                        dy = width - 1 - col;
                    } else if (manipulation == 270) {
                        dx = height - 1 - row;
                        dy = col;
                    } else if (manipulation == FLIP_VERTICAL) {
                        dy = height - 1 - row;
                    }
                    img.setRGB(dx, dy, argb);
                }
            }
            g.getGraphics().drawImage(img, x, y, null);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
                int height, int format) {
            BufferedImage img = (BufferedImage) ((J2SEMutableImage) g.getImage()).getImage();
            int tx = x + g.getTranslateX(), ty = y + g.getTranslateY();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    pixels[offset + row * scanlength + col] = fromArgb(img.getRGB(tx + col, ty + row), format);
                }
            }
        }
    }
}
