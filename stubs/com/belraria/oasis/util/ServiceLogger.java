// Stands in for the device framework's ServiceLogger: writes to stderr.
package com.belraria.oasis.util;

public class ServiceLogger {
	private final String name;

	protected ServiceLogger(String name) {
		this.name = name;
	}

	public void warning(String message) {
		System.err.println("WARNING " + name + ": " + message);
	}

	public void warning(String message, Throwable t) {
		warning(message + " " + t);
	}

	public void info(String message) {
		System.err.println("INFO " + name + ": " + message);
	}
}
