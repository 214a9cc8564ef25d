// Stands in for the device framework's MailLogger.
package com.belraria.mail;

import com.belraria.oasis.util.ServiceLogger;

public class MailLogger extends ServiceLogger {
	private static final MailLogger logger = new MailLogger();

	private MailLogger() {
		super("mail");
	}

	public static MailLogger getLogger() {
		return logger;
	}
}
