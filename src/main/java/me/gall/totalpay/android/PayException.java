/*
 * Checked exception with no message or cause, since only the implicit no-argument constructor
 * exists.
 */
package me.gall.totalpay.android;

public final class PayException extends Exception {
	private static final long serialVersionUID = 1L;
}
