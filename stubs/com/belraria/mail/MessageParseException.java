// Stands in for the device framework's MessageParseException.
package com.belraria.mail;

public class MessageParseException extends Exception {
	public MessageParseException(String message) {
		super(message);
	}
}
