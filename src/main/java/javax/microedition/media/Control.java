package javax.microedition.media;

/**
 * A control of a Player, found through Player.aM().
 */
public interface Control {
}
