// Stands in for the device framework's Rfc2047Parser: decodes RFC 2047 words through javax.mail.
package com.belraria.mail.imap;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

public class Rfc2047Parser {
	private final String text;

	public Rfc2047Parser(String text) {
		this.text = text;
	}

	public String decode() {
		if (text == null) {
			return null;
		}
		try {
			return MimeUtility.decodeText(text);
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
