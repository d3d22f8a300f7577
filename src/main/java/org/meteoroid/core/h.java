package org.meteoroid.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The message bus: messages go through the main looper and are handed to the listeners in the
 * order they registered, until one consumes it.
 */
public final class h {
	public interface a {
		/** Returns true when the message is consumed. */
		boolean a(Message msg);
	}

	private static final CopyOnWriteArrayList<a> listeners = new CopyOnWriteArrayList<>();
	private static final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			for (a listener : listeners) {
				if (listener.a(msg)) {
					break;
				}
			}
			return true;
		}
	});

	private h() {
	}

	public static Message a(int what, Object obj, int arg1, int arg2) {
		return Message.obtain(handler, what, arg1, arg2, obj);
	}

	public static Message a(int what, Object obj) {
		return a(what, obj, 0, 0);
	}

	public static void b(Message msg) {
		handler.sendMessage(msg);
	}

	public static void b(int what, Object obj) {
		b(a(what, obj));
	}

	public static void w(int what) {
		b(what, null);
	}

	public static void a(a listener) {
		listeners.add(listener);
	}
}
