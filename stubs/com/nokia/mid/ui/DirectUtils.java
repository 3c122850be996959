/*
 * Stand-in for Nokia UI's com.nokia.mid.ui.DirectUtils (no registry serves the Nokia UI API):
 * hands out a DirectGraphics that draws through the given MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
