package javax.microedition.media;

/**
 * A control of a Player, found through Player.getControls().
 */
public interface Control {
}
