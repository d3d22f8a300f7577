/*
 * Maps names to files in the activity's files directory. Every call builds the File again, so
 * ActivityHolder must be set first. The caller must close the streams it gets.
 */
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
public final class Storage {
	private Storage() {
	}

	private static File file(String name) {
		return new File(ActivityHolder.getActivity().getFilesDir(), name);
	}

	public static boolean exists(String name) {
		return file(name).exists();
	}

	/** Opens the file for writing; what it held before is dropped. */
	public static OutputStream openOutput(String name) throws FileNotFoundException {
		return new FileOutputStream(file(name));
	}

	public static InputStream openInput(String name) throws FileNotFoundException {
		return new FileInputStream(file(name));
	}

	public static boolean delete(String name) {
		// False when the file does not exist or cannot be removed.
		return file(name).delete();
	}
}
