// Stands in for the device framework's Table: SQL reads over the SQLite database.
package com.belraria.oasis.activerecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Table {
	private final String name;

	public Table(String name) {
		this.name = name;
	}

	public List<Column> getColumns(Database db) throws ActiveRecordException {
		List<Column> info = new ArrayList<Column>();
		info.add(Column.create("name", String.class));
		info.add(Column.create("type", String.class));
		List<Column> columns = new ArrayList<Column>();
		for (HashMap<String, Object> column : sqlReadAllIntoMap(db, info,
				"SELECT name, upper(type) FROM pragma_table_info(?)", name)) {
			String type = (String) column.get("type");
			columns.add(Column.create((String) column.get("name"), type.contains("INT") ? long.class
					: type.matches(".*(REAL|FLOA|DOUB).*") ? double.class : String.class));
		}
		return columns;
	}

	public static boolean classExists(Database db, Class<?> klass) throws ActiveRecordException {
		return classId(db, klass) != -1;
	}

	// the class's id in _class; a class not registered gets -1, which no row carries
	static long classId(Database db, Class<?> klass) throws ActiveRecordException {
		List<Column> columns = new ArrayList<Column>();
		columns.add(Column.create("id", long.class));
		List<List<Attribute>> rows = sqlReadAll(db, columns, "SELECT id FROM _class WHERE className = ?", klass.getName());
		return rows.isEmpty() ? -1 : (Long) rows.get(0).get(0).getValue();
	}

	public static List<HashMap<String, Object>> sqlReadAllIntoMap(Database db, List<Column> columns,
			String sql, Object... params) throws ActiveRecordException {
		List<HashMap<String, Object>> records = new ArrayList<HashMap<String, Object>>();
		for (List<Attribute> attributes : sqlReadAll(db, columns, sql, params)) {
			HashMap<String, Object> record = new HashMap<String, Object>();
			for (Attribute attribute : attributes) {
				if (attribute.getValue() != null) {
					record.put(attribute.getName(), attribute.getValue());
				}
			}
			records.add(record);
		}
		return records;
	}

	// Result column i is read into columns.get(i), whatever its name in the SQL.
	public static List<List<Attribute>> sqlReadAll(Database db, List<Column> columns, String sql,
			Object... params) throws ActiveRecordException {
		List<List<Attribute>> records = new ArrayList<List<Attribute>>();
		try (PreparedStatement statement = db.connection().prepareStatement(sql)) {
			for (int i = 0; params != null && i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				int count = Math.min(columns.size(), rs.getMetaData().getColumnCount());
				while (rs.next()) {
					List<Attribute> record = new ArrayList<Attribute>();
					for (int i = 0; i < count; i++) {
						columns.get(i).read(rs, i + 1, record);
					}
					records.add(record);
				}
			}
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		return records;
	}
}
