/*
 * Playback controls for one sound; getControls exposes extra controls such as volume.
 */
package javax.microedition.media;

import java.io.IOException;

public interface Player {
	/** -1 loops for ever, 1 plays once. */
	void setLoopCount(int loopCount);

	/** Prepares the sound for playing (realize and prefetch). */
	void prefetch() throws IOException;

	void start() throws IOException;

	void stop();

	void close();

	Control[] getControls();
}
