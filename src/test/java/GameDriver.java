/*
 * Simulates user input for the running game under Robolectric. Keys go to the activity as a down
 * and up pair. Taps are given in the game's fixed 240x320 coordinates and scaled to the real size
 * of the device's view. Waiting alternates between idling the main looper and sleeping, so that
 * both the looper and the separate game thread move on. touch looks up the view from the current
 * device on every call, so the game must already be showing before any tap.
 */
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.meteoroid.core.CurrentDevice;
import org.meteoroid.plugin.device.MIDPDevice;

/** Drives the started game as a user does: keys, taps on the 240x320 screen, and waiting. */
final class GameDriver {
	private GameDriver() {
	}

	static void press(Activity activity, int keyCode) {
		// The down edge comes first and the up edge second, so a handler that acts on either one
		// sees a full press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** A touch at x, y of the 240x320 screen, on the view that shows it. */
	static void tap(int x, int y) {
		touch(x, y, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	/** The touch events of these actions at x, y of the 240x320 screen. */
	static void touch(int x, int y, int... actions) {
		View view = ((MIDPDevice) CurrentDevice.device).getView();
		for (int action : actions) {
			long now = SystemClock.uptimeMillis();
			// Scales game coordinates to view pixels; on a 480x640 view, (120, 160) becomes (240,
			// 320).
			MotionEvent event = MotionEvent.obtain(now, now, action, x * view.getWidth() / 240f,
					y * view.getHeight() / 320f, 0);
			view.dispatchTouchEvent(event);
			// The event came from the pool through obtain, so it goes back to the pool once it has
			// been dispatched.
			event.recycle();
		}
	}

	/**
	 * Runs the looper and the game thread until the condition holds, or fails after millis; then
	 * lets the game thread finish the frame in which it came true (frames are 80 ms apart).
	 */
	static void waitUntil(long millis, Supplier<String> failure, BooleanSupplier condition)
			throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only while the condition is false, so a condition that
			// already holds returns at once, after the final sleep.
			assertTrue(failure.get(), System.currentTimeMillis() < end);
			// Idling runs the looper work that falls due within 20 ms, and the real sleep gives
			// the game thread the same span to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		Thread.sleep(20);
	}
}
