/*
 * Gives a canvas the type GAMECANVAS through a final getType, and offers keyEvent as an empty hook
 * that subclasses can override.
 */
package com.calrero.api.game;

import com.calrero.api.ui.Canvas;

/**
 * A canvas that Display also tells of every key press and release before the key hooks run.
 */
public abstract class GameCanvas extends Canvas {
	@Override
	public final int getType() {
		return GAMECANVAS;
	}

	/**
	 * kind 0 is a press and 1 a release. Nothing here keeps key states, as no caller reads them.
	 */
	public void keyEvent(int kind, int keyCode) {
	}
}
