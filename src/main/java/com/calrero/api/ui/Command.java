/*
 * A Command pairs a label with an Android Button that it listens to. A click and fire() do the
 * same thing: they send message 44034 carrying the command on MessageBus. Display.handleMessage
 * then passes that message to fireCommand and on to the current screen's listener.
 */
package com.calrero.api.ui;

import android.view.View;
import android.widget.Button;

import org.meteoroid.core.MessageBus;
import org.meteoroid.core.ActivityHolder;

public final class Command implements View.OnClickListener, org.meteoroid.core.CommandRegistry.Entry
{
	public static final int BACK = 2;
	public static final int CANCEL = 3;
	public static final int EXIT = 7;
	public static final int HELP = 5;
	public static final int ITEM = 8;
	public static final int OK = 4;
	public static final int SCREEN = 1;
	public static final int STOP = 6;
	private String label;
	private int kind;
	private int priority;
	private Button button;

	public Command(String label, int kind, int order)
	{
		this.label = label;
		// The kind and order arguments are ignored, so every command has kind 4 and priority 0,
		// and getId returns 0 for all of them.
		this.kind = 4;
		this.priority = 0;
		this.button = new Button(ActivityHolder.getActivity());
		this.button.setText(label);
		this.button.setOnClickListener(this);
	}

	@Override
	public final String getLabel()
	{
		return this.label;
	}

	public final Button getButton()
	{
		return this.button;
	}

	@Override
	public final void fire()
	{
		MessageBus.send(MessageBus.obtain(44034, this));
	}

	@Override
	public final int getId()
	{
		return this.priority;
	}

	@Override
	public final void onClick(View view)
	{
		MessageBus.send(MessageBus.obtain(44034, this));
	}
}
