// Stands in for the device framework's Column: reads one result column into its Java type.
package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class Column {
	private final String name;
	private final Class<?> type;
	private boolean idColumn;

	private Column(String name, Class<?> type) {
		this.name = name;
		this.type = type;
	}

	public static Column create(String name, Class<?> type) {
		return new Column(name, type);
	}

	public String getName() {
		return name;
	}

	public void setIdColumn(boolean idColumn) {
		this.idColumn = idColumn;
	}

	// An id column X keeps the raw id under "_arX" and the id in the new store under X.
	void read(ResultSet rs, int index, List<Attribute> record) throws SQLException {
		boolean isNull = rs.getObject(index) == null;
		if (idColumn) {
			String raw = isNull ? null : rs.getString(index);
			record.add(new Attribute("_ar" + name, raw));
			record.add(new Attribute(name, isNull ? null : ActiveRecordExport.getId(raw)));
		} else {
			record.add(new Attribute(name, isNull ? null : value(rs, index)));
		}
	}

	private Object value(ResultSet rs, int index) throws SQLException {
		if (type == int.class || type == Integer.class) {
			return rs.getInt(index);
		} else if (type == long.class || type == Long.class) {
			return rs.getLong(index);
		} else if (type == byte.class || type == Byte.class) {
			return rs.getByte(index);
		} else if (type == boolean.class || type == Boolean.class) {
			return rs.getInt(index) != 0;
		} else if (type == double.class || type == Double.class) {
			return rs.getDouble(index);
		}
		return rs.getString(index);
	}
}
