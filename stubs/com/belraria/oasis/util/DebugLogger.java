// Stands in for the device framework's DebugLogger.
package com.belraria.oasis.util;

public class DebugLogger extends ServiceLogger {
	private DebugLogger(String name) {
		super(name);
	}

	public static DebugLogger getLogger(String name) {
		return new DebugLogger(name);
	}
}
