package org.meteoroid.core;

/**
 * Whether the app is in the foreground; Display drops input while it is not.
 */
public final class a {
	private static volatile boolean running;

	private a() {
	}

	public static boolean bF() {
		return running;
	}

	public static void c(boolean running) {
		a.running = running;
	}
}
