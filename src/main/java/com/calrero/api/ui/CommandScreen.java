/*
 * Adds each command's button to the screen's view when the screen is shown and removes the buttons
 * when it is hidden. The view changes are posted through the activity's Handler rather than done
 * inline. getView must return a ViewGroup, or the posted task throws ClassCastException.
 */
package com.calrero.api.ui;

import android.view.ViewGroup;

import java.util.Iterator;

import org.meteoroid.core.ActivityHolder;

public abstract class CommandScreen extends Displayable {
	@Override
	public final void hideNotify() {
		super.hideNotify();
		// The removal runs later through the Handler, after super.hideNotify has already
		// unregistered the commands from CommandRegistry.
		ActivityHolder.getHandler().post(new Runnable() {
			@Override
			public final void run() {
				Iterator<Command> iterator = CommandScreen.this.getCommands()
						.iterator();

				while (iterator.hasNext()) {
					final Command command = iterator.next();
					((ViewGroup) CommandScreen.this.getView())
							.removeView(command.getButton());
				}
			}
		});
	}

	@Override
	public final void showNotify() {
		super.showNotify();
		ActivityHolder.getHandler().post(new Runnable() {
			@Override
			public final void run() {
				Iterator<Command> iterator = CommandScreen.this.getCommands()
						.iterator();
				while (iterator.hasNext()) {
					Command command = iterator.next();
					((ViewGroup) CommandScreen.this.getView())
							.addView(command.getButton());
				}
			}
		});
	}

	@Override
	public final boolean onBack() {
		// Returning true marks the back key as consumed; the options menu is opened instead.
		ActivityHolder.getActivity().openOptionsMenu();
		return true;
	}
}
