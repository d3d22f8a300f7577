/*
 * Checks the Display singleton against a bare activity. startRuntime publishes the activity to
 * ActivityHolder, makes a new MIDPDevice the current device and marks the app as foreground, and
 * each test relies on all three. A logging probe canvas records each callback in order, and idling
 * the main looper runs the posted show and its paint. The tests cover key and touch delivery with
 * scaling from view size to screen size, the repaint notice a canvas gets when shown again, and an
 * Alert's view being attached.
 */
package com.calrero.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.ActivityHolder;
import org.meteoroid.plugin.device.MIDPDevice;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
	private Activity activity;
	private MIDPDevice device;

	/**
	 * Each callback appends a token, so the order of keys, releases, touches and repaint notices
	 * shows in one string.
	 */
	static class Probe extends Canvas {
		final StringBuilder log = new StringBuilder();

		@Override
		protected void drawScreen(Graphics g) {
			log.append("paint;");
		}

		@Override
		protected void onKeyPressed(int keyCode) {
			log.append("key ").append(keyCode).append(';');
		}

		@Override
		protected void onKeyReleased() {
			log.append("release;");
		}

		@Override
		protected void pointerPressed(int x, int y) {
			log.append("touch ").append(x).append(',').append(y).append(';');
		}

		@Override
		protected void onPointerReleased() {
			log.append("up;");
		}

		@Override
		protected void onSystemRepaint() {
			log.append("again;");
		}
	}

	@Before
	public void startRuntime() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHolder.set(activity, new Handler(Looper.getMainLooper()));
		device = new MIDPDevice(activity);
		org.meteoroid.core.CurrentDevice.device = device;
		org.meteoroid.core.AppState.setForeground(true);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void showsACanvasAndPassesItKeysAndTouches() {
		Probe probe = new Probe();
		Display.getInstance(null).show(probe);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Showing a canvas puts the device's view as the first child of the content frame.
		assertSame(device.getView(), content.getChildAt(0));
		assertEquals("paint;", probe.log.toString());

		probe.log.setLength(0);
		Display.INSTANCE.keyPressed(-5);
		Display.INSTANCE.keyReleased(-5);
		// The view is twice the screen's size; touches come back in 240x320.
		device.getView().layout(0, 0, 480, 640);
		touch(device.getView(), MotionEvent.ACTION_DOWN, 240, 160);
		touch(device.getView(), MotionEvent.ACTION_UP, 240, 160);
		org.meteoroid.core.AppState.setForeground(false);
		Display.INSTANCE.keyPressed(-1);
		// After the app leaves the foreground, keyPressed(-1) logs no key. Only the last release
		// in this log follows it.
		assertEquals("key -5;release;touch 120,80;up;release;", probe.log.toString());
	}

	@Test
	public void aCanvasShownAgainIsToldToRepaint() {
		Probe first = new Probe();
		Probe second = new Probe();
		Display.getInstance(null).show(first);
		shadowOf(Looper.getMainLooper()).idle();
		Display.INSTANCE.show(second);
		Display.INSTANCE.show(first);
		shadowOf(Looper.getMainLooper()).idle();
		// When first is shown again, it gets a repaint notice before its next paint. second was
		// painted once before first took the screen back.
		assertEquals("paint;again;paint;", first.log.toString());
		assertEquals("paint;", second.log.toString());
	}

	@Test
	public void anAlertIsShownWithItsView() {
		Alert alert = new Alert();
		Display.getInstance(null).show(alert);
		shadowOf(Looper.getMainLooper()).idle();
		// Showing an Alert attaches its own view to the window.
		assertTrue(alert.getView().isAttachedToWindow());
	}
}
