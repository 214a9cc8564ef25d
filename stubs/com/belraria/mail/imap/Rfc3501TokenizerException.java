// Stands in for the device framework's Rfc3501TokenizerException.
package com.belraria.mail.imap;

public class Rfc3501TokenizerException extends Exception {
	public Rfc3501TokenizerException(String message) {
		super(message);
	}
}
