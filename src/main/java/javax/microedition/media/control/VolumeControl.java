/*
 * A Control that sets a player's volume level.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {
	/** 0 (silent) to 100; returns the level set. */
	int setLevel(int level);
}
