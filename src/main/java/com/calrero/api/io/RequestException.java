/*
 * A checked exception with no message; platformRequest throws it when the system cannot be asked
 * to open a URL.
 */
package com.calrero.api.io;

/**
 * A platform request (a URL handed to the system) that could not be served.
 */
public class RequestException extends Exception {
	public RequestException() {
	}
}
