/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: pixel access in
 * the short formats that MainScreen passes. DirectUtils hands out the working implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Mirrors the pixels top to bottom. */
    int FLIP_VERTICAL = 0x4000;

    /** 12-bit pixels: 4 bits each of red, green and blue. */
    int TYPE_USHORT_444_RGB = 444;

    /** 16-bit pixels: 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /** Makes the fills and lines that follow use this colour with its alpha. */
    void setARGBColor(int argbColor);

    /** Fills a triangle in argbColor, blended by its alpha; the current colour stays. */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

    /**
     * Draws width x height pixels read from pixels[offset], one row every scanlength, at (x, y).
     * Manipulation 90 and 270 turn the pixels that many degrees counter-clockwise, FLIP_VERTICAL
     * mirrors them. With transparency, the alpha of 4444 pixels is honoured.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    /** Copies the pixels of the drawn-on image at (x, y) into pixels, in the given format. */
    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format);
}
