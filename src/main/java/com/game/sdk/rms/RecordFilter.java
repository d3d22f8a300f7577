/*
 * Through matches, decides whether rebuild keeps a record.
 */
package com.game.sdk.rms;

public interface RecordFilter {
	boolean matches();
}
