// Stands in for the device framework's Attribute: one named value of a record read by Table.
package com.belraria.oasis.activerecord;

public class Attribute {
	private final String name;
	private final Object value;

	Attribute(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
