/*
 * Alert is a type-5 command screen whose content is an empty LinearLayout. Display.show presents
 * it as a dialog instead of making it current, and uses getTimeout to decide when to dismiss it.
 */
package com.calrero.api.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.meteoroid.core.ActivityHolder;

public final class Alert extends CommandScreen
{
	public static final int FOREVER = -2;
	protected static Context context = null;
	public static final Command EMPTY = new Command("", 4, 0);
	/**
	 * This field is never assigned in this class, so it stays 0 and Display.show falls back to the
	 * 2000 ms default.
	 */
	private int timeout;
	private LinearLayout view = new LinearLayout(ActivityHolder.getActivity());

	public static int getDefaultTimeout()
	{
		return 2000;
	}

	@Override
	public final int getType()
	{
		return 5;
	}

	public final int getTimeout()
	{
		return timeout;
	}

	@Override
	public final View getView()
	{
		return this.view;
	}
}
