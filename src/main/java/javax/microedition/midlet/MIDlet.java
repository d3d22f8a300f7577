package javax.microedition.midlet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.calrero.api.io.RequestException;

import org.meteoroid.core.k;

/**
 * The application. The launcher Activity creates it and calls start(); aP() ends the Activity.
 */
public abstract class MIDlet {
	/** startApp. */
	protected abstract void aO();

	/**
	 * The launcher's entry point into aO().
	 */
	public final void start() {
		aO();
	}

	/** notifyDestroyed: finishes the Activity. */
	public final void aP() {
		Activity activity = k.getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * platformRequest: hands the URL to the system.
	 */
	public final void openUrl(String url) throws RequestException {
		try {
			k.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			throw new RequestException();
		}
	}
}
