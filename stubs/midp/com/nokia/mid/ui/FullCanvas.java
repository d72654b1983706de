/*
 * Stand-in for the phone maker's com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a MIDP 2.0 Canvas that takes the whole screen. Only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
