package com.game.sdk.rms;

/**
 * <p>
 * The Ordering interface defines how records are compared. This interface
 * provides the ability to sort records in a custom order.
 * </p>
 */
public interface Ordering {

	/**
	 * Indicates the first object follows the second object. The first object
	 * follows the second object.
	 */
	public static final int FOLLOWS = 1;

	/**
	 * Indicates the first object precedes to the second object. The first
	 * object is appropriate placed before the second object.
	 */
	public static final int PRECEDES = -1;

	/**
	 * Indicates the first object is equivalent to the second object. The record
	 * is equivalent.
	 */
	public static final int EQUIVALENT = 0;

	/** Returns FOLLOWS, PRECEDES or EQUIVALENT. */
	int compareEntries();

}
