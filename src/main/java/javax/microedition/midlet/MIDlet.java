/*
 * Keeps the Platform passed to start and sends notifyDestroyed and openUrl through it. start must
 * run first, because both forwarding methods read the stored Platform.
 */
package javax.microedition.midlet;

import com.calrero.api.io.RequestException;

/**
 * The application. The launcher creates it and calls start(), giving the Platform that ends the
 * app and serves URLs; like the rest of javax.microedition it holds no Android code itself.
 */
public abstract class MIDlet {
	public interface Platform {
		void notifyDestroyed();

		/** Hands the URL to the system; throws RequestException when it cannot. */
		void platformRequest(String url) throws RequestException;
	}

	private Platform platform;

	protected abstract void startApp();

	/**
	 * The launcher's entry point into startApp().
	 */
	public final void start(Platform platform) {
		// Stored before startApp, so code run from startApp can already end the app or open URLs.
		this.platform = platform;
		startApp();
	}

	/** Ends the app. */
	public final void notifyDestroyed() {
		platform.notifyDestroyed();
	}

	/** platformRequest. */
	public final void openUrl(String url) throws RequestException {
		platform.platformRequest(url);
	}
}
