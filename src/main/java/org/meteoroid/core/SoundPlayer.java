/*
 * Implements Player and VolumeControl over one MediaPlayer. The constructor writes the sound bytes
 * to a cache file and sets that file as the data source. prefetch prepares only once, start
 * prepares when needed, and close releases the player and deletes the file.
 */
package org.meteoroid.core;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A sound played by Android's MediaPlayer (MIDI included) from a temporary file in the app's
 * cache; it is also its own volume control.
 */
final class SoundPlayer implements Player, VolumeControl {
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final File file;
	private boolean prepared;

	SoundPlayer(byte[] data, String contentType) throws IOException {
		// Content types ending in midi get a .mid file; all others get File.createTempFile's
		// default .tmp suffix.
		file = File.createTempFile("sound", contentType.endsWith("midi") ? ".mid" : null,
				ActivityHolder.getActivity().getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		mediaPlayer.setDataSource(file.getPath());
	}

	@Override
	public void setLoopCount(int loopCount) {
		// Any count other than -1, such as 3, plays once.
		mediaPlayer.setLooping(loopCount == -1);
	}

	@Override
	public void prefetch() throws IOException {
		if (!prepared) {
			mediaPlayer.prepare();
			prepared = true;
		}
	}

	@Override
	public void start() throws IOException {
		prefetch();
		mediaPlayer.start();
	}

	/** Pauses; a later start() goes on from here. */
	@Override
	public void stop() {
		// A player that was never prepared, or is already paused, is left as it is.
		if (prepared && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	@Override
	public void close() {
		mediaPlayer.release();
		file.delete();
	}

	@Override
	public Control[] getControls() {
		return new Control[] { this };
	}

	@Override
	public int setLevel(int level) {
		// Clamped to 0..100 and then scaled: 150 becomes 100, which is volume 1.0; 40 gives 0.4 on
		// both channels.
		level = Math.max(0, Math.min(100, level));
		mediaPlayer.setVolume(level / 100f, level / 100f);
		return level;
	}
}
