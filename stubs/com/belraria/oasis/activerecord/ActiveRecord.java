// Stands in for the device framework's ActiveRecord: table names and loading by id.
package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActiveRecord {
	// single-table inheritance: a class is stored in the table of its topmost model class
	public static String tableName(Class<? extends ActiveRecordBase> klass) {
		Class<?> base = klass;
		while (base.getSuperclass() != ActiveRecordBase.class) {
			base = base.getSuperclass();
		}
		return base.getName().replace('.', '_');
	}

	public static <T extends ActiveRecordBase> T findById(Class<T> klass, Object id)
			throws ActiveRecordException {
		return find(klass, "id = ?", id);
	}

	// Loads the first matching record from the current database, or null;
	// fields of a model type are loaded from the column "<their table>_id".
	@SuppressWarnings("unchecked")
	public static <T extends ActiveRecordBase> T find(Class<T> klass, String condition, Object... params)
			throws ActiveRecordException {
		List<Field> fields = new ArrayList<Field>();
		List<Column> columns = new ArrayList<Column>();
		StringBuilder sql = new StringBuilder("SELECT id");
		columns.add(Column.create("id", long.class));
		for (Class<?> c = klass; c != ActiveRecordBase.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (ActiveRecordBase.class.isAssignableFrom(field.getType())) {
					String column = tableName((Class<? extends ActiveRecordBase>) field.getType()) + "_id";
					fields.add(field);
					columns.add(Column.create(column, String.class));
					sql.append(", ").append(column);
				}
			}
		}
		sql.append(" FROM ").append(tableName(klass)).append(" WHERE ").append(condition).append(" LIMIT 1");
		List<HashMap<String, Object>> rows = Table.sqlReadAllIntoMap(Scope.current(), columns, sql.toString(), params);
		if (rows.isEmpty()) {
			return null;
		}
		try {
			T record = klass.getDeclaredConstructor().newInstance();
			record.id = (Long) rows.get(0).get("id");
			for (int i = 0; i < fields.size(); i++) {
				Object ref = rows.get(0).get(columns.get(i + 1).getName());
				fields.get(i).setAccessible(true);
				fields.get(i).set(record, ref == null ? null
						: findById((Class<? extends ActiveRecordBase>) fields.get(i).getType(), ref));
			}
			return record;
		} catch (ReflectiveOperationException e) {
			throw new ActiveRecordException("cannot load " + klass.getName(), e);
		}
	}
}
