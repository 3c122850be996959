/*
 * Stand-in for Nokia UI's com.nokia.mid.ui.DirectGraphics (no registry serves the Nokia UI API):
 * the ARGB polygon fill the game calls, drawn through MIDP's Graphics.drawRGB so that alpha blends.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // Fills the polygon (even-odd rule) with the ARGB colour, blending by its alpha byte.
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        // drawn within the current clip, as all drawing is
        minX = Math.max(minX, g.getClipX());
        minY = Math.max(minY, g.getClipY());
        maxX = Math.min(maxX, g.getClipX() + g.getClipWidth());
        maxY = Math.min(maxY, g.getClipY() + g.getClipHeight());
        int w = maxX - minX, h = maxY - minY;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, minX + x, minY + y)) {
                    rgb[y * w + x] = argbColor;
                }
            }
        }
        g.drawRGB(rgb, 0, w, minX, minY, w, h, true);
    }

    private static boolean inside(int[] xs, int xo, int[] ys, int yo, int n, int px, int py) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            int xi = xs[xo + i], yi = ys[yo + i], xj = xs[xo + j], yj = ys[yo + j];
            if ((yi > py) != (yj > py) && px < (long) (xj - xi) * (py - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
