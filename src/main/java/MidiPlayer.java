/*
 * Wraps one media Player for MIDI resources. open stops and closes any current player, then
 * creates a new one from a resource stream. play sets looping and starts the player, then sets the
 * volume on the first VolumeControl found. close stops and releases the player. play relies on
 * open having created the player, and errors in every method are only printed or ignored.
 */
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
  implements PlayerListener
{
  static final String MIDI = "audio/midi";
  InputStream stream;
  Player player = null;

  public final void play(boolean flag, int level)
  {
    try
    {
      // A loop count of -1 repeats without end and 1 plays once; only looping play is prefetched
      // before starting.
      this.player.setLoopCount(flag ? -1 : 1);

      if (flag) this.player.prefetch();
      this.player.start();
      if (this.player != null)
      {
        Control[] c = this.player.getControls();
        for (int i = 0; i < c.length; i++)
          if ((c[i] instanceof VolumeControl))
          {
            ((VolumeControl)c[i]).setLevel(level);
            break;
          }
      }
    }
    catch (Exception e) {
      System.out.println("midi play fail");
      e.printStackTrace();
    }
  }

  public final void open(String file)
  {
    try
    {
      if (this.player != null)
      {
        this.player.stop();this.player.close();
        this.player = null;
      }

      this.stream = MIDPHelper.getResourceAsStream(file);

      this.player = Manager.createPlayer(this.stream, "audio/midi");

      this.stream.reset();
    }
    catch (Exception e)
    {
      System.out.println("midi init fail");
    }
  }

  public final void close()
  {
    try {
      if (this.player != null)
      {
        this.player.stop();this.player.close();
        this.player = null;
      }
    }
    catch (Exception e)
    {
    }
  }

  @Override
public final void playerUpdate()
  {
    
  }
}
