/*
 * Exports every row of the Superlog table as call-log records. getCallLogSql renames the stored
 * columns and adds a constant kind value, and getCallLogColumns lists the typed output fields with
 * personId as the id column. exportCallLog hands both to DataExport.exportData together with a
 * Modifier, which adds empty from and to entries and a null groups entry to each map it is given.
 */
package com.belraria.superlogexport;

import com.belraria.dataexport.DataExport;
import com.belraria.dataexport.DataModifier;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.superlog.Superlog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Call Log Exporter class.
 */
public class CallLogExport {
	/**
	 * Used twice, as the kind argument to exportData and as a literal selected into every row, so
	 * both carry the same value.
	 */
	static String CALLLOG_KIND = "com.belraria.phonecall:1";
	
	private static String getCallLogSql(){
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT ");
		
		sql.append("contactId AS ").append("personId").append(", ");
		sql.append("number AS").append("number").append(", ");
		sql.append("label AS").append("label").append(", ");
		sql.append("type AS").append("type").append(", ");
		sql.append("startTime AS").append("timestamp").append(", ");
		// Divides startTime by 1000 in SQL; with integer operands the division truncates, so 1999
		// becomes 1.
		sql.append("startTime / 1000 AS timestampInSeconds, ");
		sql.append("duration AS").append("duration").append(", ");
		
		sql.append("\"").append(CALLLOG_KIND).append("\" AS ").append(DataExport.KIND).append(" ");
		
		sql.append("FROM ").append(ActiveRecord.tableName(Superlog.class));
		
		return sql.toString();
	}
	
	private static List<Column> getCallLogColumns(){
		List<Column> columns = new ArrayList<Column>();
		
		Column column = Column.create("personId", String.class);
		// Only personId is flagged as the id column of the exported records.
		column.setIdColumn(true);
		columns.add(column);
		
		column = Column.create("number", String.class);
		columns.add(column);
		
		column = Column.create("label", String.class);
		columns.add(column);
		
		column = Column.create("type", String.class);
		columns.add(column);
		
		column = Column.create("timestamp", long.class);
		columns.add(column);
		
		column = Column.create("timestampInSecs", int.class);
		columns.add(column);
		
		column = Column.create("duration", int.class);
		columns.add(column);
		
		column = Column.create(DataExport.KIND, String.class);
		columns.add(column);
		
		return columns;
	}

	public static void exportCallLog(Database db) throws ActiveRecordException, JSONException, IOException{
		DataExport.exportData(db, CALLLOG_KIND, getCallLogColumns(), getCallLogSql(), null, new Modifier());
	}
	
	private static class Modifier implements DataModifier {
		/**
		 * Puts from, to and groups on every map unconditionally, replacing any values already
		 * stored under those keys.
		 */
		public void modify(Database db, HashMap<String, Object> associate) throws ActiveRecordException {
			associate.put("from", new HashMap<String, Object>());
			associate.put("to", new ArrayList<String>());
			associate.put("groups", null);
		}
	}
}
