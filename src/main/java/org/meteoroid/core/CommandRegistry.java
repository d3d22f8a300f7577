/*
 * A static list shared by the screens and the options menu. Screens add and remove entries, fill
 * rebuilds the menu from the list each time the menu opens, and select maps a chosen item back to
 * its entry. Every method is synchronized on the class.
 */
package org.meteoroid.core;

import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * The commands of the screen shown, listed in the options menu. Every command may have the same
 * id, so they are kept by position.
 */
public final class CommandRegistry {
	public interface Entry {
		String getLabel();

		void fire();

		int getId();
	}

	private static final ArrayList<Entry> commands = new ArrayList<>();

	private CommandRegistry() {
	}

	public static synchronized void add(Entry command) {
		// contains uses equals, so adding the same entry twice keeps only one copy.
		if (!commands.contains(command)) {
			commands.add(command);
		}
	}

	public static synchronized void remove(Entry command) {
		commands.remove(command);
	}

	/** Fills the options menu; false when there is nothing to show. */
	public static synchronized boolean fill(Menu menu) {
		menu.clear();
		for (int n = 0; n < commands.size(); n++) {
			// The item id is the list position: the third command gets id 2, which select then
			// uses as its index.
			menu.add(Menu.NONE, n, n, commands.get(n).getLabel());
		}
		return !commands.isEmpty();
	}

	public static synchronized boolean select(MenuItem item) {
		int n = item.getItemId();
		// Guards against a menu built before the list shrank.
		if (n < 0 || n >= commands.size()) {
			return false;
		}
		commands.get(n).fire();
		return true;
	}
}
