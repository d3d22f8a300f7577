/*
 * Steps through record ids, one per nextRecordId call.
 */
package com.game.sdk.rms;

public interface RecordEnumeration {
	int nextRecordId() throws InvalidRecordIdException;

	boolean hasNextElement();
}
