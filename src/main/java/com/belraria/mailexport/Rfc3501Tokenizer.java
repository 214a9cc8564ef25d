/*
 * Splits an IMAP-style response string into tokens one at a time. next() classifies the token
 * starting at cp, copies its text into the shared token buffer and returns its type: the character
 * itself for single-character tokens, 'S' for quoted strings and {n} literals, 'I' for atoms, and
 * 0 at end of input. Each next() overwrites token and tokenlen, so read value() or call match()
 * before advancing.
 */
package com.belraria.mailexport;

import com.belraria.mail.imap.Rfc3501TokenizerException;

class Rfc3501Tokenizer {
	char[] chars;
	int pos;
	int len;
	int cp;
	/**
	 * Sized to the whole input, so no token, being a slice of it, can overflow the buffer.
	 */
	char[] token;
	int tokenlen;
	char tokenType;

	static final char[] KEYWORD_BODYSTRUCTURE = "BODYSTRUCTURE".toCharArray();
	static final char[] KEYWORD_ENVELOPE = "ENVELOPE".toCharArray();
	static final char[] KEYWORD_FLAGS = "FLAGS".toCharArray();
	static final char[] KEYWORD_INTERNALDATE = "INTERNALDATE".toCharArray();
	static final char[] KEYWORD_UIDVALIDITY = "UIDVALIDITY".toCharArray();
	static final char[] KEYWORD_UID = "UID".toCharArray();
	static final char[] NIL_STRING = "NIL".toCharArray();
	static final char[] NAMESPACE_STRING = "NAMESPACE".toCharArray();

	Rfc3501Tokenizer(String str) {
		chars = str.toCharArray();
		token = new char[chars.length];
		reset();
	}

	void reset() {
		pos = 0;
		cp = 0;
		tokenType = ' ';
		len = chars.length;
	}

	/**
	 * Exact, case-sensitive comparison that applies only to atoms, so a quoted "NIL" never matches
	 * NIL_STRING.
	 */
	boolean match(char[] i_chars) {
		if (tokenType != 'I')
			return false;
		int strlen = i_chars.length;
		if (tokenlen != strlen)
			return false;
		for (int i = 0; i < strlen; ++i)
			if (token[i] != i_chars[i])
				return false;
		return true;
	}

	char next() throws Rfc3501TokenizerException {
		int size;
		char c;
		int i;

		if (cp >= len) {
			// end of string.
			tokenlen = 0;
			tokenType = 0;
			return tokenType;
		}

		pos = cp;
		switch (c = chars[cp++]) {
		case '(':
		case ')':
		case '[':
		case '\\':
		case '%':
		case '*':
		case ']':
		case '}':
		case ' ':
			token[0] = c;
			tokenlen = 1;
			tokenType = c;
			// got one token.
			return tokenType;

		case '"':
			if (cp >= len)
				return 'E';
			tokenlen = 0;
			c = chars[cp++];
			while (true) {
				if (c == '"') {
					tokenType = 'S';
					// got a quoted string.
					return tokenType;
				}
				// A backslash makes the next character literal, so an escaped quote is stored
				// instead of ending the string.
				if (c == '\\') {
					if (cp >= len)
						// backslash at end of string.
						throwError();
					c = chars[cp++];
				}
				// Only the closing quote may be the last input character, so an opening quote
				// followed by ab and nothing else throws.
				if (cp >= len)
					// unterminated quoted string.
					throwError();
				token[tokenlen++] = c;
				c = chars[cp++];
			}

		case '{':
			size = 0;
			// Reads the decimal byte count: for {3}\r\nabc, cp is 3 after the '}', the check 8 <
			// 3+2+3 fails, and abc becomes the token.
			c = (cp < len) ? chars[cp++] : 0;
			while (c >= '0' && c <= '9') {
				size = size * 10 + c - '0';
				c = (cp < len) ? chars[cp++] : 0;
			}
			if (c != '}')
				throwError();
			if (len < cp + 2 + size)
				// string is shorter than expected.
				throwError();
			c = chars[cp++];
			if (c != '\r')
				// incorrect end of line.
				throwError();
			c = chars[cp++];
			if (c != '\n')
				// incorrect end of line.
				throwError();
			for (i = 0; i < size; i++)
				token[i] = chars[cp++];
			tokenlen = size;
			tokenType = 'S';
			// got a literal.
			return tokenType;

		default:
			tokenlen = 1;
			token[0] = c;
			if (cp >= len) {
				// end of string. assume atom
				tokenType = 'I';
				return tokenType;
			}
			// try it as an atom
			c = chars[cp++];
			while (true) {
				if (isAtomSpecial(c)) {
					// got an atom
					cp--;
					tokenType = 'I';
					return tokenType;
				}
				token[tokenlen++] = c;
				if (cp >= len)
					break;
				c = chars[cp++];
			}

			// end of string. assume atom
			tokenType = 'I';
			return tokenType;
		}
	}

	private void throwError() throws Rfc3501TokenizerException {
		throw new Rfc3501TokenizerException("at position " + cp);
	}

	private boolean isAtomSpecial(char c) {
		// Control characters, CR and LF among them, end an atom, as do the listed specials; '['
		// and '}' do not.
		if (c < 0x20)
			// control character
			return true;
		switch (c) {
		case '(':
		case ')':
		case '{':
		case ' ':
		case '%':
		case '*':
		case '\"':
		case '\\':
		case ']':
			return true;
		default:
			return false;
		}
	}

	String value() {
		return new String(token, 0, tokenlen);
	}

	/**
	 * Skips tokens until an atom equals startToken, leaving cp just past it so later next() calls
	 * read what follows; returns false when input runs out.
	 */
	boolean startAt(char[] startToken) throws Rfc3501TokenizerException {
		char ttype;

		while (true) {
			ttype = next();
			if (ttype == 0)
				return false;
			if (ttype != 'I')
				continue;
			if (!match(startToken))
				continue;
			break;
		}
		return true;
	}
}
