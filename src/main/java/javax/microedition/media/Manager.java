package javax.microedition.media;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

import org.meteoroid.core.k;

public final class Manager {
	private Manager() {
	}

	/**
	 * createPlayer: the sound is copied to a temporary file in the app's cache, which Android's
	 * MediaPlayer plays (MIDI included).
	 */
	public static Player a(InputStream stream, String contentType) throws IOException {
		Activity activity = k.getActivity();
		File file = File.createTempFile("sound", contentType.endsWith("midi") ? ".mid" : null,
				activity != null ? activity.getCacheDir() : null);
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = stream.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(file.getPath());
		return new SoundPlayer(mediaPlayer, file);
	}

	private static final class SoundPlayer implements Player, VolumeControl {
		private final MediaPlayer mediaPlayer;
		private final File file;
		private boolean prepared;

		SoundPlayer(MediaPlayer mediaPlayer, File file) {
			this.mediaPlayer = mediaPlayer;
			this.file = file;
		}

		@Override
		public void j(int loopCount) {
			mediaPlayer.setLooping(loopCount == -1);
		}

		@Override
		public void aN() throws IOException {
			if (!prepared) {
				mediaPlayer.prepare();
				prepared = true;
			}
		}

		@Override
		public void start() throws IOException {
			aN();
			mediaPlayer.start();
		}

		/** Pauses; a later start() goes on from here. */
		@Override
		public void stop() {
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
		public Control[] aM() {
			return new Control[] { this };
		}

		@Override
		public int k(int level) {
			float volume = Math.max(0, Math.min(100, level)) / 100f;
			mediaPlayer.setVolume(volume, volume);
			return level;
		}
	}
}
