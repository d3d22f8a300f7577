/*
 * Routes screen changes, painting and input to one current screen. show() either switches canvases
 * at once or hands the screen to Screens. handleMessage reacts to MessageBus codes: 44287 and
 * 40965 request a repaint, 23041 makes a screen current, 44035 runs a Runnable and 44034 fires a
 * command. The ready flag keeps paint from being entered again while it runs. The waiting flag,
 * set when a screen becomes current, holds back release, drag and repeat events until a new press
 * arrives.
 */
package com.calrero.api.ui;

import android.os.Message;
import android.util.Log;

import javax.microedition.midlet.MIDlet;

import org.meteoroid.core.Screens;
import org.meteoroid.plugin.device.MIDPDevice;

import com.calrero.api.game.GameCanvas;

/**
 * Single shared instance. The current screen is static, and input reaches it only while
 * org.meteoroid.core.AppState.isForeground() is true.
 */
public final class Display
        implements org.meteoroid.core.MessageBus.Listener
{

    public static final int ALERT = 3;
    public static final int CHOICE_GROUP_ELEMENT = 2;
    public static final int COLOR_BACKGROUND = 0;
    public static final int COLOR_BORDER = 4;
    public static final int COLOR_FOREGROUND = 1;
    public static final int COLOR_HIGHLIGHTED_BACKGROUND = 2;
    public static final int COLOR_HIGHLIGHTED_BORDER = 5;
    public static final int COLOR_HIGHLIGHTED_FOREGROUND = 3;
    public static final int LIST_ELEMENT = 1;
    public static final String LOG_TAG = "Display";
    private static MIDlet midlet;
    /**
     * Counts repaint messages queued while a paint is in progress; repaint queues at most two
     * before one is consumed.
     */
    private static volatile int repaintRetries;
    private static Displayable current = null;
    public static final Display INSTANCE = new Display();
    /**
     * Set on each switch to a new screen and cleared by the next press, so a release that belongs
     * to a press on the previous screen is dropped.
     */
    private boolean waiting;
    private volatile boolean ready;
    private Message message;

    private Display()
    {
        ready = true;
        message = org.meteoroid.core.MessageBus.obtain(44035, null, 0, -13295);
        // Registering here is what lets handleMessage receive bus messages; this constructor runs
        // once, through INSTANCE.
        org.meteoroid.core.MessageBus.addListener(this);
    }

    public static Display getInstance(MIDlet midlet)
    {
        // A null argument keeps the MIDlet stored by an earlier call.
        if(midlet != null)
            Display.midlet = midlet;
        return INSTANCE;
    }

    /**
     * Exceptions from the screen's paint are logged, so showBuffer() and the reset of ready
     * always run.
     */
    private void paint(Canvas canvas)
    {
        // While this is false, repaint calls made from inside paint queue a message instead of
        // painting recursively.
        ready = false;
        try
        {
            canvas.paint(((MIDPDevice)org.meteoroid.core.CurrentDevice.device).getGraphics());
        }
        catch(Exception exception)
        {
            Log.w("Display", (new StringBuilder()).append("Exception in paint!").append(exception).toString());
            exception.printStackTrace();
        }
        ((MIDPDevice)org.meteoroid.core.CurrentDevice.device).showBuffer();
        ready = true;
    }

    public static void fireCommand(Command command)
    {
        // This does nothing when there is no current screen or the screen has no listener.
        if(current != null)
        {
            CommandListener listener = current.getCommandListener();
            Displayable displayable = current;
            if(listener != null)
                listener.commandAction(command, displayable);
        }
    }

    private static boolean isCanvasActive()
    {
        // Type 0 is Canvas and type 1 is GameCanvas; only these can be painted.
        return current != null && (current.getType() == 0 || current.getType() == 1);
    }

    public static void pointerMoved(int x, int y)
    {
        if(current != null)
        {
            Displayable displayable = current;
        }
    }

    public final synchronized void pointerPressed(int x, int y)
    {
        // Clearing the flag here lets the matching release through.
        if(waiting)
            waiting = false;
        if(current != null && org.meteoroid.core.AppState.isForeground())
            try
            {
                current.pointerPressed(x, y);
            }
            catch(Exception exception) { }
    }

    /**
     * Null or the current screen is ignored. Alerts are shown as dialogs and never become current
     * here. A switch between two canvas types happens at once; any other screen becomes current
     * only when message 23041 reaches handleMessage().
     */
    public final void show(Displayable displayable)
    {
        if(displayable == current || displayable == null)
            return;
        // An alert with timeout -2 (FOREVER) stays open. Any other value of 0 or less gets 2000
        // ms, and a positive value is used as it is.
        if(displayable.getType() == 5)
        {
            Alert alert = (Alert)displayable;
            int timeout = alert.getTimeout();
            Screens.showDialog(alert.getTitle(), null, alert.getView(), false, null);
            if(timeout == -2)
                return;
            if(timeout <= 0)
                timeout = Alert.getDefaultTimeout();
            Screens.dismissDialogAfter(timeout);
            return;
        }
        if(current != null && current.getType() == 5)
            Screens.dismissDialog();
        // The old screen is detached from Display only if it still reports itself as shown.
        if(current != null && current.isShown())
            current.display = null;
        // A switch from canvas to canvas is done inline. Sending 23041 afterwards still runs the
        // handleMessage branch, which sets waiting and repaints a plain canvas.
        if(current != null && (current.getType() == 0 || current.getType() == 1) && (displayable.getType() == 0 || displayable.getType() == 1))
        {
            current.hideNotify();
            displayable.display = INSTANCE;
            Screens.showView(displayable);
            current = displayable;
            displayable.showNotify();
            org.meteoroid.core.MessageBus.send(23041, displayable);
            return;
        }
        // This path does not set current; that happens when message 23041 for this screen reaches
        // handleMessage.
        Screens.show(displayable);
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        boolean handled = false;
        // Repaint requests are ignored when no canvas is current. If a paint is still running, the
        // request is dropped and the retry counter goes down by one.
        if((msg.what == 44287 || msg.what == 40965) && isCanvasActive())
        {
            if(ready)
                paint((Canvas)current);
            else
            {
                if(repaintRetries > 0)
                    repaintRetries--;
            }
        } else
        if(msg.what == 23041)
        {
            if(msg.obj != null && (msg.obj instanceof Displayable))
            {
                current = (Displayable)msg.obj;
                current.display = this;
                waiting = true;
                // Only a plain Canvas (type 0) is repainted on arrival; a GameCanvas is not.
                if(current.getType() == 0)
                    repaint((Canvas)current);
            }
        } else
        if(msg.what == 44035)
        {
            // The object must be a Runnable, or a ClassCastException is thrown; a null object is
            // skipped but still counts as handled.
            if(msg.obj != null)
                ((Runnable)msg.obj).run();
            handled = true;
        } else
        if(msg.what == 44034)
        {
            fireCommand((Command)msg.obj);
            handled = true;
        }
        // Only 44035 and 44034 are reported as handled; repaint and screen-change messages return
        // false.
        return handled;
    }

    public final synchronized void pointerReleased(int x, int y)
    {
        if(waiting)
            return;
        if(current != null && org.meteoroid.core.AppState.isForeground())
            try
            {
                current.pointerReleased();
            }
            catch(Exception exception) { }
    }

    public final void repaint(Canvas canvas)
    {
        // A repaint for a canvas that is not the current one is ignored.
        if(!isCanvasActive() || canvas != current)
            return;
        if(ready)
        {
            repaintRetries = 0;
            paint(canvas);
        } else
        if(repaintRetries <= 1)
        {
            org.meteoroid.core.MessageBus.send(44287);
            repaintRetries++;
        }
    }

    public final synchronized void pointerDragged(int x, int y)
    {
        if(!waiting && current != null && org.meteoroid.core.AppState.isForeground())
            try
            {
                Displayable displayable = current;
            }
            catch(Exception exception) { }
    }

    /**
     * Soft key 1 fires the first command, and soft key 2 the second when there are two or more. A
     * GameCanvas gets keyEvent(0, ...) before keyPressed. An exception thrown by the screen is
     * printed, and the next key is handled as usual.
     */
    public final void keyPressed(int keyCode)
    {
        if(waiting)
            waiting = false;
        if(current != null && org.meteoroid.core.AppState.isForeground())
        {
            if(!current.getCommands().isEmpty())
            {
                // The command list is checked before the key goes to the screen, so a soft key
                // both fires a command and reaches keyPressed.
                if(keyCode == MIDPDevice.softKeyCode(1))
                    fireCommand((Command)current.getCommands().get(0));
                else
                if(current.getCommands().size() > 1)
                {
                    if(keyCode == MIDPDevice.softKeyCode(2))
                        fireCommand((Command)current.getCommands().get(1));
                }
            }
            if(current.getType() == 1)
                ((GameCanvas)current).keyEvent(0, keyCode);
            try
            {
                current.keyPressed(keyCode);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    public final void keyReleased(int keyCode)
    {
        // Releases are skipped until a press has cleared waiting.
        if(waiting)
            return;
        if(current != null && org.meteoroid.core.AppState.isForeground())
        {
            if(current.getType() == 1)
                ((GameCanvas)current).keyEvent(1, keyCode);
            try
            {
                // The key code is not passed on; screens only learn that some key was released.
                current.keyReleased();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    public final void keyRepeated(int keyCode)
    {
        if(!waiting && current != null && org.meteoroid.core.AppState.isForeground())
        {
            Displayable displayable = current;
        }
    }

}
