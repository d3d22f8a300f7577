/*
 * Keeps the one current screen and the one dialog in static fields, and changes them only on the
 * main thread, posting through the holder's Handler when called from another thread. show runs the
 * full hide, show and notify sequence; showView only swaps the content. A new dialog replaces the
 * old one, so at most one is open.
 */
package org.meteoroid.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

/**
 * Switches the Activity's content between screens and shows alerts as dialogs, always on the UI
 * thread.
 */
public final class Screens {
	public interface Screen {
		void hideNotify();

		void showNotify();

		/** Returns true when the screen consumed the Back key. */
		boolean onBack();

		View getView();
	}

	private static Screen shown;
	private static AlertDialog dialog;
	/**
	 * One shared Runnable, so a delayed dismiss and an immediate one both act on whichever dialog
	 * is current when they run.
	 */
	private static final Runnable dismiss = new Runnable() {
		@Override
		public void run() {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}
	};

	private Screens() {
	}

	private static void onUiThread(Runnable task) {
		// On the main thread the task runs at once, before the call returns; from any other thread
		// it is queued.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			ActivityHolder.getHandler().post(task);
		}
	}

	/** The screen whose view the Activity shows. */
	public static Screen getShown() {
		return shown;
	}

	/**
	 * Hides the screen shown before, shows d and then makes it current (message 23041).
	 */
	public static void show(final Screen d) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				// Showing the current screen again skips hideNotify but still calls showNotify and
				// sends the message.
				if (shown != null && shown != d) {
					shown.hideNotify();
				}
				shown = d;
				ActivityHolder.getActivity().setContentView(d.getView());
				d.showNotify();
				MessageBus.send(23041, d);
			}
		});
	}

	/** Shows d's view; the caller does the notifications. */
	public static void showView(final Screen d) {
		// shown changes at once on the caller's thread; the content changes later, when the posted
		// task runs.
		shown = d;
		onUiThread(new Runnable() {
			@Override
			public void run() {
				ActivityHolder.getActivity().setContentView(d.getView());
			}
		});
	}

	public static void showDialog(final String title, final String message, final View view,
			final boolean cancelable, final DialogInterface.OnCancelListener listener) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				// Closes any open dialog first.
				dismiss.run();
				dialog = new AlertDialog.Builder(ActivityHolder.getActivity()).setTitle(title).setMessage(message)
						.setView(view).setCancelable(cancelable).setOnCancelListener(listener).show();
			}
		});
	}

	/** Dismisses the dialog after millis. */
	public static void dismissDialogAfter(int millis) {
		// Always posted, even from the main thread; if a new dialog opens before the delay ends,
		// that dialog is the one closed.
		ActivityHolder.getHandler().postDelayed(dismiss, millis);
	}

	public static void dismissDialog() {
		onUiThread(dismiss);
	}
}
