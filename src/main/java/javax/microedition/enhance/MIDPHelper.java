package javax.microedition.enhance;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.meteoroid.core.k;

public final class MIDPHelper {
	private MIDPHelper() {
	}

	/**
	 * Opens a resource by its absolute name ("/name") from the app's assets, or else from the
	 * class path. Returns null when there is none. The stream is held in memory, so it supports
	 * reset().
	 */
	public static InputStream V(String name) {
		String path = name.startsWith("/") ? name.substring(1) : name;
		InputStream is = null;
		try {
			Activity activity = k.getActivity();
			if (activity != null) {
				is = activity.getAssets().open(path);
			}
		} catch (IOException e) {
			is = null;
		}
		if (is == null) {
			is = MIDPHelper.class.getResourceAsStream("/" + path);
		}
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			is.close();
			return new ByteArrayInputStream(out.toByteArray());
		} catch (IOException e) {
			return null;
		}
	}
}
