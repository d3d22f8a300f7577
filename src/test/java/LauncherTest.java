/*
 * Drives the real launcher activity under Robolectric, with a probe canvas that logs each key code
 * and repaint notice it receives and throws on one code, then compares the whole log after presses
 * made before, during and after a pause. The controller's setup brings the activity to resumed
 * with the game screen shown. The probe then replaces that screen on the Display singleton, and
 * the main looper is idled so the switch happens before any key is sent. Ending the MIDlet through
 * the game state must leave the activity finishing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.calrero.api.ui.Canvas;
import com.calrero.api.ui.Display;
import com.calrero.api.ui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.MeteoroidActivity;
import org.meteoroid.core.Screens;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher: it starts the game, passes Android keys on as MIDP codes only while it is
 * resumed and past a key that the screen throws on, tells the canvas when it comes back from a
 * pause, and finishes when the MIDlet ends.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * Every callback appends a token to log, so a single string comparison checks both which codes
	 * arrived and their order. Throwing on -5 shows whether the launcher keeps delivering keys
	 * after a screen throws.
	 */
	static class Probe extends Canvas {
		final StringBuilder log = new StringBuilder();

		@Override
		protected void drawScreen(Graphics g) {
		}

		@Override
		protected void onKeyPressed(int keyCode) {
			log.append("key ").append(keyCode).append(';');
			if (keyCode == -5) {
				throw new IllegalStateException("fire is not taken here");
			}
		}

		@Override
		protected void onSystemRepaint() {
			log.append("again;");
		}
	}

	/**
	 * Sends a down then an up event, as a real press would. Only the down appears in the log,
	 * because Probe does not log releases.
	 */
	private static void press(MeteoroidActivity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void keysPassOnlyWhileResumedAndTheMidletEndsTheActivity() {
		ActivityController<MeteoroidActivity> controller = Robolectric.buildActivity(MeteoroidActivity.class).setup();
		MeteoroidActivity activity = controller.get();
		GameState game = (GameState) Screens.getShown();
		Probe probe = new Probe();
		Display.INSTANCE.show(probe);
		shadowOf(Looper.getMainLooper()).idle();

		// a key the screen throws on is reported, and the next key is handled
		press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		press(activity, KeyEvent.KEYCODE_SOFT_RIGHT);
		press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		// The press made while paused must leave no entry. After resume, the probe logs a repaint
		// notice before the next key.
		controller.pause();
		press(activity, KeyEvent.KEYCODE_5);
		controller.resume();
		press(activity, KeyEvent.KEYCODE_5);
		// The expected log gives the mapping: the centre key becomes -5, the right soft key -7,
		// the left key -3 and the digit 5 becomes 53, its character code.
		assertEquals("key -5;key -7;key -3;again;key 53;", probe.log.toString());

		game.midlet.quit();
		assertTrue(activity.isFinishing());
	}
}
