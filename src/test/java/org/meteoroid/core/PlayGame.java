/*
 * Plays the game headless under Robolectric with native graphics. The launcher activity is set up,
 * then real time passes in short slices while the main looper is idled, and after each scripted
 * input the MIDP device's screen bitmap is saved as a numbered PNG. Keys are MIDP codes turned
 * back into Android key codes by searching MeteoroidActivity.keyCode, and taps are scaled from the
 * MIDP screen size to the view's size.
 */
package org.meteoroid.core;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.plugin.device.MIDPDevice;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game (see the README): the launcher Activity runs as Android starts it, then each of
 * -Dkeys (MIDP key codes such as -5, or tap:x:y on the 240x320 screen) is sent after -Dpause ms
 * and the screen is written to a PNG in -Dscreens (target/screens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayGame {
	/**
	 * Wait in milliseconds after each input, taken from -Dpause and 1500 by default.
	 */
	private final long pause = Long.getLong("pause", 1500);

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		// Robolectric's MediaPlayer plays only sources it is told the length of: the tunes get an
		// hour, as its looping player posts each end twice, so the messages would double every loop
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		File dir = new File(System.getProperty("screens", "target/screens"));
		dir.mkdirs();
		MeteoroidActivity activity = Robolectric.buildActivity(MeteoroidActivity.class).setup().get();
		run(pause);
		// The first file is screen-00-start.png.
		save(dir, 0, "start");
		// With no -Dkeys the split gives one empty string, which the loop skips.
		String[] keys = System.getProperty("keys", "").split(",");
		for (int n = 0; n < keys.length; n++) {
			String key = keys[n].trim();
			if (key.isEmpty()) {
				continue;
			}
			if (key.startsWith("tap:")) {
				String[] xy = key.split(":");
				View view = ((MIDPDevice) CurrentDevice.device).getView();
				// The int product is divided as a float. Example: for a 480x640 view and a 240x320
				// MIDP screen, tap:120:160 lands at 240,320.
				float x = Integer.parseInt(xy[1]) * view.getWidth() / (float) MIDPDevice.WIDTH;
				float y = Integer.parseInt(xy[2]) * view.getHeight() / (float) MIDPDevice.HEIGHT;
				touch(view, MotionEvent.ACTION_DOWN, x, y);
				// The key or touch is held for 100 ms between down and up.
				run(100);
				touch(view, MotionEvent.ACTION_UP, x, y);
			} else {
				int code = androidKey(Integer.parseInt(key));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				run(100);
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			}
			run(pause);
			// The index counts every entry, including skipped empty ones, so file numbers can have
			// gaps; for example tap:10:20 as the second entry is saved as screen-02-tap_10_20.png.
			save(dir, n + 1, key.replace(':', '_'));
		}
	}

	/** Lets the game thread run for millis of real time while the main looper works. */
	private static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Each slice moves the main looper's clock on by 20 ms and sleeps 20 ms of real time, so
		// looper time roughly follows wall time while the game thread runs.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static int androidKey(int midpCode) {
		// Scans every Android key code, and the lowest code that maps to the MIDP code wins; a
		// code with no match throws.
		for (int code = 0; code <= KeyEvent.getMaxKeyCode(); code++) {
			if (MeteoroidActivity.keyCode(code) == midpCode) {
				return code;
			}
		}
		throw new IllegalArgumentException("no key for " + midpCode);
	}

	private static void save(File dir, int n, String name) throws Exception {
		File file = new File(dir, String.format("screen-%02d-%s.png", n, name));
		Bitmap screen = ((MIDPDevice) CurrentDevice.device).getScreen();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 is ignored.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file.getAbsolutePath());
	}
}
