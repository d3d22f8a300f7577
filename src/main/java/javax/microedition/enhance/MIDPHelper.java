/*
 * Lets the MIDP classes read packaged resources without using Android types. The runtime installs
 * a Resources opener once. getResourceAsStream then removes the leading slash, reads the whole
 * resource and returns an in-memory copy. Until setResources has been called, every lookup returns
 * null.
 */
package javax.microedition.enhance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MIDPHelper {
	/** Opens one of the app's resources by its name without the leading "/". */
	public interface Resources {
		InputStream open(String name) throws IOException;
	}

	private static Resources resources;

	private MIDPHelper() {
	}

	/** The runtime (org.meteoroid.core.ActivityHolder) sets the app's assets here. */
	public static void setResources(Resources resources) {
		MIDPHelper.resources = resources;
	}

	/**
	 * Opens a resource by its absolute name ("/name"). Returns null when there is none. The
	 * stream is held in memory, so it supports reset().
	 */
	public static InputStream getResourceAsStream(String name) {
		if (resources == null) {
			return null;
		}
		try {
			// The opener takes names without the slash, so "/img/a.png" is opened as "img/a.png";
			// a name without a slash is passed on as it is.
			InputStream is = resources.open(name.startsWith("/") ? name.substring(1) : name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, so the loop copies chunks of up to 4096
			// bytes until then.
			while ((n = is.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			is.close();
			return new ByteArrayInputStream(out.toByteArray());
		} catch (IOException e) {
			// A missing resource and a read error both come back as null, so callers cannot tell
			// them apart.
			return null;
		}
	}
}
