/*
 * Turns a sound stream into a Player through a factory that the runtime installs. createPlayer
 * reads the whole stream into a byte array and passes it, with its content type, to the factory.
 * Without a factory it fails with an IOException.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {
	/** Makes a Player of a sound's data. */
	public interface Players {
		Player create(byte[] data, String contentType) throws IOException;
	}

	private static Players players;

	private Manager() {
	}

	/** The runtime (org.meteoroid.core.ActivityHolder) sets the platform's players here. */
	public static void setPlayers(Players players) {
		Manager.players = players;
	}

	/** Reads the whole stream. */
	public static Player createPlayer(InputStream stream, String contentType) throws IOException {
		if (players == null) {
			throw new IOException("No player for " + contentType);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads until read returns -1; the stream is not closed here and stays the caller's.
		while ((n = stream.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return players.create(out.toByteArray(), contentType);
	}
}
