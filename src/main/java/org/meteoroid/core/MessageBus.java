/*
 * A static dispatcher on the main looper. obtain builds Messages aimed at its handler, send queues
 * them, and the handler's callback offers each message to the listeners in turn. Listeners can
 * only be added; there is no way to remove one.
 */
package org.meteoroid.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The message bus: messages go through the main looper and are handed to the listeners in the
 * order they registered, until one consumes it.
 */
public final class MessageBus {
	public interface Listener {
		/** Returns true when the message is consumed. */
		boolean handleMessage(Message msg);
	}

	/**
	 * Copy-on-write lets a listener register while a message is being dispatched, without
	 * disturbing the loop already running.
	 */
	private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
	private static final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			for (Listener listener : listeners) {
				if (listener.handleMessage(msg)) {
					break;
				}
			}
			// Returning true marks every message as handled, even one that no listener consumed.
			return true;
		}
	});

	private MessageBus() {
	}

	public static Message obtain(int what, Object obj, int arg1, int arg2) {
		// Message.obtain takes arg1 and arg2 before obj, the reverse of this method's order.
		return Message.obtain(handler, what, arg1, arg2, obj);
	}

	public static Message obtain(int what, Object obj) {
		return obtain(what, obj, 0, 0);
	}

	public static void send(Message msg) {
		handler.sendMessage(msg);
	}

	public static void send(int what, Object obj) {
		send(obtain(what, obj));
	}

	public static void send(int what) {
		send(what, null);
	}

	public static void addListener(Listener listener) {
		listeners.add(listener);
	}
}
