/*
 * The Android entry point, which also serves as the MIDlet's Platform. onCreate publishes the
 * activity, builds the 240x320 device, shows its view and starts the MIDlet by reflection. After
 * that, lifecycle events switch AppState and notify the shown screen. Keys are turned into MIDP
 * codes before Display sees them, and the options menu is built from CommandRegistry.
 */
package org.meteoroid.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import javax.microedition.midlet.MIDlet;

import org.meteoroid.plugin.device.MIDPDevice;

import com.calrero.api.io.RequestException;
import com.calrero.api.ui.Display;

/**
 * The launcher: it sets up the runtime (activity, handler, device) and starts the MIDlet named
 * MIDLET. Keys reach Display as MIDP key codes; the View passes touches.
 */
public class MeteoroidActivity extends Activity implements MIDlet.Platform {
	/** The MIDlet class (in the default package). */
	static final String MIDLET = "smrMIDlet";
	private boolean paused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first: it installs the asset opener and the player factory, which the MIDlet
		// may use as soon as it starts.
		ActivityHolder.set(this, new Handler(Looper.getMainLooper()));
		MIDPDevice device = new MIDPDevice(this);
		// Set before startApp, because Canvas.getView reads the device from here.
		CurrentDevice.device = device;
		setContentView(device.getView());
		MIDlet midlet;
		try {
			// The class needs a no-argument constructor; a missing class or constructor becomes a
			// RuntimeException, and onCreate fails.
			midlet = (MIDlet) Class.forName(MIDLET).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// startApp runs on the main thread, inside onCreate.
		midlet.start(this);
	}

	@Override
	public void notifyDestroyed() {
		finish();
	}

	@Override
	public void platformRequest(String url) throws RequestException {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			throw new RequestException();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.setForeground(true);
		// paused is false on the first resume after onCreate, so the first show is not notified a
		// second time.
		if (paused && Screens.getShown() != null) {
			Screens.getShown().showNotify();
		}
		paused = false;
		// Every resume posts message 40965 on the bus for its listeners.
		MessageBus.send(40965);
	}

	@Override
	protected void onPause() {
		AppState.setForeground(false);
		paused = true;
		if (Screens.getShown() != null) {
			Screens.getShown().hideNotify();
		}
		super.onPause();
	}

	/** The MIDP key code of an Android key, or 0 for none. */
	static int keyCode(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return -5;
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_MENU:
			return MIDPDevice.softKeyCode(1);
		case KeyEvent.KEYCODE_SOFT_RIGHT:
		case KeyEvent.KEYCODE_BACK:
			return MIDPDevice.softKeyCode(2);
		default:
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				// Digits map to their characters: KEYCODE_5 gives '0' + 5 = 53, the code of '5'.
				return '0' + keyCode - KeyEvent.KEYCODE_0;
			}
			return 0;
		}
	}

	/** Back goes to the screen first; when it does not take it, it is the right soft key. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This check runs only on key down; the matching key up still goes through keyCode and
		// reaches Display as a right soft key release.
		if (keyCode == KeyEvent.KEYCODE_BACK && Screens.getShown() != null && Screens.getShown().onBack()) {
			return true;
		}
		int code = keyCode(keyCode);
		if (code == 0) {
			// Unmapped keys, such as volume, keep Android's default handling.
			return super.onKeyDown(keyCode, event);
		}
		Display.INSTANCE.keyPressed(code);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int code = keyCode(keyCode);
		if (code == 0) {
			return super.onKeyUp(keyCode, event);
		}
		Display.INSTANCE.keyReleased(code);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from showing when there are no commands.
		return CommandRegistry.fill(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return CommandRegistry.select(item);
	}
}
