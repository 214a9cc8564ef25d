// Stands in for the device framework's Scope: the current database for calls that take none.
package com.belraria.oasis.activerecord;

public class Scope {
	private static Database current;

	private final Database previous;

	private Scope(Database previous) {
		this.previous = previous;
	}

	public static Scope use(Database db) {
		Scope scope = new Scope(current);
		current = db;
		return scope;
	}

	public void leave() {
		current = previous;
	}

	static Database current() {
		return current;
	}
}
