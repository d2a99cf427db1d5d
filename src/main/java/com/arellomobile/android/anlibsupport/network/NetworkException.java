package com.arellomobile.android.anlibsupport.network;

/**
 * A request could not be made or completed; carries the cause when there is one.
 */
public class NetworkException extends Exception {
	public NetworkException(final String message) {
		super(message);
	}

	public NetworkException(final Throwable cause) {
		super(cause);
	}
}
