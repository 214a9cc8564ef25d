// Stands in for the device framework's ActiveRecordBase: the root of the model classes.
package com.belraria.oasis.activerecord;

public class ActiveRecordBase {
	long id;

	public long getId() {
		return id;
	}
}
