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

	// the class id in the current database; a class not registered gets -1, which no row carries
	public long getClassId() throws ActiveRecordException {
		List<Column> columns = new ArrayList<Column>();
		columns.add(Column.create("id", long.class));
		List<List<Attribute>> rows = Table.sqlReadAll(Scope.current(), columns,
				"SELECT id FROM _class WHERE className = ?", klass.getName());
		return rows.isEmpty() ? -1 : (Long) rows.get(0).get(0).getValue();
	}

	public void push(Batch batch, final T record) {
		Batch.run(batch, new Runnable() {
			public void run() {
				records.add(record);
			}
		});
	}
}
