/*
 * Plays an asset tune through MidiPlayer on Robolectric's shadow MediaPlayer, whose create
 * listener captures the instance the player builds so its state, looping and volume can be read.
 * ActivityHolder is set first because the resource stream and the cache directory come from that
 * activity. The media info provider gives every source a 1000 ms length, which lets the shadow
 * prepare and start it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import javax.microedition.enhance.MIDPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.ActivityHolder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * The game's MIDI player: a tune from the app's assets, opened through
 * MIDPHelper.getResourceAsStream and the media Manager, played by Android's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class MidiPlayerTest {

	@Test
	public void playsATuneFromTheAssets() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHolder.set(activity, new Handler(Looper.getMainLooper()));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ArrayList<MediaPlayer> created = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(mediaPlayer));

		MidiPlayer midi = new MidiPlayer();
		midi.open("/0.mid");
		// The checks below show the flag as looping and 50 as a left volume of 0.5, so the volume
		// argument is read on a 0 to 100 scale.
		midi.play(true, 50);
		MediaPlayer mediaPlayer = created.get(0);
		assertEquals(State.STARTED, shadowOf(mediaPlayer).getState());
		assertTrue(mediaPlayer.isLooping());
		assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0.001f);

		midi.close();
		assertEquals(State.END, shadowOf(mediaPlayer).getState());
		// After close the player has reached END and the cache directory holds no files.
		assertEquals(0, activity.getCacheDir().list().length);
		// a missing tune leaves no player
		assertNull(MIDPHelper.getResourceAsStream("/none.mid"));
		// A name for which getResourceAsStream gives null leaves the player field null; open does
		// not throw.
		midi.open("/none.mid");
		assertNull(midi.player);
	}
}
