/*
 * Static holder of the running Activity and its main-thread Handler, set in onCreate and read by
 * Screens, Storage and SoundPlayer. set also installs the asset opener and the player factory, so
 * resources and sounds work only after it has run.
 */
package org.meteoroid.core;

import android.app.Activity;
import android.os.Handler;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;

/**
 * The running Activity and a handler on its (main) thread. Publishing them also gives the MIDP
 * classes (javax.microedition, which hold no Android code) the app's assets and sound players.
 */
public final class ActivityHolder {
	private static Activity activity;
	private static Handler handler;

	private ActivityHolder() {
	}

	public static void set(Activity activity, Handler handler) {
		ActivityHolder.activity = activity;
		ActivityHolder.handler = handler;
		// AssetManager.open fits Resources.open and receives the name without its leading slash.
		MIDPHelper.setResources(activity.getAssets()::open);
		// SoundPlayer's (byte[], String) constructor serves as Players.create.
		Manager.setPlayers(SoundPlayer::new);
	}

	public static Activity getActivity() {
		return activity;
	}

	public static Handler getHandler() {
		return handler;
	}
}
