package com.arellomobile.android.anlibsupport.network;

import java.io.IOException;

/**
 * An I/O failure while talking to the server; carries the IOException as its cause.
 */
public class TransportException extends NetworkException {
	public TransportException(final IOException cause) {
		super(cause);
	}
}
