/*
 * A record store exception subtype, with the same two constructors as its base.
 */
package com.game.sdk.rms;

public class InvalidRecordIdException extends RecordStoreException {
	public InvalidRecordIdException() {
	}

	public InvalidRecordIdException(String message) {
		super(message);
	}
}
