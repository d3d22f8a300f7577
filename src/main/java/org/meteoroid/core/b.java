package org.meteoroid.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;

/**
 * Named byte files in the app's private files directory.
 */
public final class b {
	private b() {
	}

	private static File file(String name) {
		return new File(k.getActivity().getFilesDir(), name);
	}

	public static boolean ad(String name) {
		return file(name).exists();
	}

	/** Opens the file for writing; what it held before is dropped. */
	public static OutputStream ae(String name) throws FileNotFoundException {
		return new FileOutputStream(file(name));
	}

	public static InputStream af(String name) throws FileNotFoundException {
		return new FileInputStream(file(name));
	}

	public static boolean ag(String name) {
		return file(name).delete();
	}
}
