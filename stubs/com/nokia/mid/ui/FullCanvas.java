/*
 * Stand-in for Nokia UI's com.nokia.mid.ui.FullCanvas (no registry serves the Nokia UI API): a
 * Canvas that takes the whole screen. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
