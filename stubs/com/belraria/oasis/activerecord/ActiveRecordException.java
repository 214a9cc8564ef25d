// Stands in for the device framework's ActiveRecordException; its message is SQLite's own text.
package com.belraria.oasis.activerecord;

import java.sql.SQLException;

public class ActiveRecordException extends Exception {
	public ActiveRecordException(String message, Throwable cause) {
		super(message, cause);
	}

	ActiveRecordException(SQLException e) {
		// sqlite-jdbc wraps SQLite's text as "[CODE] generic text (SQLite's text)"
		this(unwrap(e.getMessage()), e);
	}

	private static String unwrap(String message) {
		int open = message == null ? -1 : message.indexOf(" (");
		if (open < 0 || !message.startsWith("[") || !message.endsWith(")")) {
			return message;
		}
		return message.substring(open + 2, message.length() - 1);
	}
}
