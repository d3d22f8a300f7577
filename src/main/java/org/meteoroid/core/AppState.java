/*
 * A process-wide foreground flag, written on resume and pause. It is volatile, so readers on other
 * threads see the latest write.
 */
package org.meteoroid.core;

/**
 * Whether the app is in the foreground; Display drops input while it is not.
 */
public final class AppState {
	private static volatile boolean foreground;

	private AppState() {
	}

	public static boolean isForeground() {
		return foreground;
	}

	public static void setForeground(boolean foreground) {
		AppState.foreground = foreground;
	}
}
