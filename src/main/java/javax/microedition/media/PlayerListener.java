/*
 * A callback for player updates; its one method takes no event details.
 */
package javax.microedition.media;

public interface PlayerListener {
	void playerUpdate();
}
