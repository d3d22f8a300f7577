package org.meteoroid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {

	@Test
	public void playsMidiThroughTheMediaPlayer() throws Exception {
		k.a(Robolectric.buildActivity(Activity.class).setup().get(), new Handler(Looper.getMainLooper()));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ArrayList<MediaPlayer> created = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(mediaPlayer));
		byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 };

		Player player = Manager.a(new ByteArrayInputStream(midi), "audio/midi");
		player.j(-1);
		player.aN();
		player.start();
		MediaPlayer mediaPlayer = created.get(0);
		assertEquals(State.STARTED, shadowOf(mediaPlayer).getState());
		assertTrue(mediaPlayer.isLooping());
		((VolumeControl) player.aM()[0]).k(50);
		assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0.001f);

		player.stop();
		assertEquals(State.PAUSED, shadowOf(mediaPlayer).getState());
		player.close();
		assertEquals(State.END, shadowOf(mediaPlayer).getState());
	}
}
