/*
 * Builds one GameState when the MIDlet is constructed and shows it through the shared Display on
 * startApp; quit ends the MIDlet.
 */
import com.calrero.api.ui.Display;

import javax.microedition.midlet.MIDlet;

public class smrMIDlet extends MIDlet
{

    public smrMIDlet()
    {
        state = new GameState(this);
    }

    @Override
    protected final void startApp()
    {
        Display.getInstance(this).show(state);
    }

    public final void quit()
    {
        notifyDestroyed();
    }

    GameState state;
}
