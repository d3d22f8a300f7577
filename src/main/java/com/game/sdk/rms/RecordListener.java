/*
 * Called after a record is added so enumerations can rebuild.
 */
package com.game.sdk.rms;

public interface RecordListener {
	void onRecordChanged();
}
