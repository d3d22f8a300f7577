/*
 * A record store exception subtype with only a no-argument constructor, so it has no message.
 */
package com.game.sdk.rms;

public class RecordStoreNotOpenException extends RecordStoreException {
}
