/*
 * A callback that receives a command together with the screen it was given on.
 */
package com.calrero.api.ui;

public interface CommandListener {
	void commandAction(Command command, Displayable displayable);
}
