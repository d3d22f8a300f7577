/*
 * Turns Displayable's input and visibility callbacks into hooks the game overrides. The final
 * overrides send each callback to its on... method, so a subclass cannot skip this routing.
 * showNotify reports every show after the first through onSystemRepaint.
 */
package com.calrero.api.ui;

import android.view.View;

import org.meteoroid.plugin.device.MIDPDevice;

/**
 * A screen painted by the game. Display calls paint, which hands the device's Graphics to
 * drawScreen; keys and touches come in through Displayable's hooks and go on to the on... hooks.
 */
public abstract class Canvas extends Displayable {
	/**
	 * Set once the canvas has been shown, so a later show (after a pause or another screen) is
	 * told to the game through onSystemRepaint.
	 */
	private boolean shownBefore;

	protected Canvas() {
	}

	@Override
	public int getType() {
		return CANVAS;
	}

	@Override
	public View getView() {
		return ((MIDPDevice) org.meteoroid.core.CurrentDevice.device).getView();
	}

	public final void paint(Graphics g) {
		drawScreen(g);
	}

	protected abstract void drawScreen(Graphics g);

	protected void onKeyPressed(int keyCode) {
	}

	protected void onKeyReleased() {
	}

	protected void onPointerReleased() {
	}

	protected void onSystemRepaint() {
	}

	@Override
	protected final void keyPressed(int keyCode) {
		onKeyPressed(keyCode);
	}

	@Override
	protected final void keyReleased() {
		onKeyReleased();
	}

	/**
	 * A touch that handleKey turned into a key press ends with its key release.
	 */
	@Override
	protected final void pointerReleased() {
		onPointerReleased();
		// Runs after onPointerReleased, so the game sees the touch end before the key release.
		onKeyReleased();
	}

	@Override
	public void showNotify() {
		// The test comes before shownBefore is set and before super.showNotify. So the first show
		// never calls onSystemRepaint, and neither does a show while isShown() is already true.
		if (shownBefore && !isShown()) {
			onSystemRepaint();
		}
		shownBefore = true;
		super.showNotify();
	}

	/**
	 * Feeds a key code (for example one made from a touch) into the key path.
	 */
	protected final void handleKey(int keyCode) {
		onKeyPressed(keyCode);
	}

	/**
	 * Asks Display to paint this canvas now, or soon when a paint is under way.
	 */
	protected final void refreshScreen() {
		Display.INSTANCE.repaint(this);
	}
}
