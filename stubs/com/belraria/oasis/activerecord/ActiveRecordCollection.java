// Stands in for the device framework's ActiveRecordCollection: the records of one model class.
package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

public class ActiveRecordCollection<T extends ActiveRecordBase> {
	private final Class<T> klass;
	private final List<T> records = new ArrayList<T>();

	public ActiveRecordCollection(Class<T> klass) {
		this.klass = klass;
	}

	public static <T extends ActiveRecordBase> ActiveRecordCollection<T> getCollection(Class<T> klass) {
		return new ActiveRecordCollection<T>(klass);
	}

	// the class id in the current database
	public long getClassId() throws ActiveRecordException {
		return Table.classId(Scope.current(), klass);
	}

	public void push(Batch batch, final T record) {
		Batch.run(batch, new Runnable() {
			public void run() {
				records.add(record);
			}
		});
	}
}
