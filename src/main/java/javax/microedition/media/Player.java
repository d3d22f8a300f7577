package javax.microedition.media;

import java.io.IOException;

public interface Player {
	/** setLoopCount: -1 loops for ever, 1 plays once. */
	void j(int loopCount);

	/** Prepares the sound for playing (realize and prefetch). */
	void aN() throws IOException;

	void start() throws IOException;

	void stop();

	void close();

	/** getControls. */
	Control[] aM();
}
