/*
 * A base screen that holds a title, a command list, a listener and a shown flag. showNotify
 * registers the screen's commands with CommandRegistry and marks it shown. hideNotify unregisters
 * them and calls onHide once, on the change from shown to hidden. Display sets the display field
 * and reads isShown when it switches screens.
 */
package com.calrero.api.ui;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.meteoroid.core.Screens;

public abstract class Displayable implements Screens.Screen {
	public static final int ALERT = 5;
	public static final int CANVAS = 0;
	public static final int FORM = 2;
	public static final int GAMECANVAS = 1;
	public static final int LIST = 3;
	public static final int TEXTBOX = 4;
	/**
	 * No code in this class assigns title, so getTitle returns null unless a subclass sets it.
	 */
	private String title;
	private boolean shown;
	protected Display display;
	private CommandListener commandListener;
	private int width;
	private int height;
	public boolean dirty;
	private ArrayList<Command> commands;

	Displayable() {
		this.display = null;
		this.commandListener = null;
		this.width = -1;
		this.height = -1;
		this.dirty = false;
		this.commands = new ArrayList<>();
	}

	protected void pointerPressed(int x, int y) {}

	/**
	 * The live list is returned, so changes made by callers change what the next showNotify
	 * registers.
	 */
	public final ArrayList<Command> getCommands() {
		return this.commands;
	}

	public final CommandListener getCommandListener() {
		return this.commandListener;
	}

	protected void onHide() {
	}

	@Override
	public void hideNotify() {
		Iterator<Command> iterator = this.commands.iterator();

		while (iterator.hasNext()) {
			org.meteoroid.core.CommandRegistry.remove(iterator.next());
		}

		// Commands are removed on every call, but onHide runs only on a change from shown to
		// hidden, so repeated hides call it once.
		if (this.shown) {
			try {
				onHide();
				String str = getClass().getSimpleName() + " hidenotify called.";
			} catch (Exception exception) {
				Log.w("Displayable", exception);
			}

			this.shown = false;
		}
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased() {
	}

	protected void pointerReleased() {
	}

	public abstract int getType();

	@Override
	public void showNotify() {
		Iterator<Command> iterator = this.commands.iterator();

		while (iterator.hasNext()) {
			org.meteoroid.core.CommandRegistry.add(iterator.next());
		}

		// The flag check makes a repeated showNotify re-register the commands without changing the
		// shown state.
		if (!this.shown) {
			try {
				String str = getClass().getSimpleName() + " shownotify called.";
			} catch (Exception exception) {
				Log.w("Displayable", exception);
			}

			this.shown = true;
		}
	}

	public final String getTitle() {
		return this.title;
	}

	public final boolean isShown() {
		return this.shown;
	}

	@Override
	public boolean onBack() {
		// Returning false leaves the back key unconsumed; CommandScreen overrides this to return
		// true.
		return false;
	}
}
