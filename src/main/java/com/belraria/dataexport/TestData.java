package com.belraria.dataexport;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds the default database from TestData.sql: every table and column the export reads,
 * with rows for each kind it exports.
 */
public class TestData {
	public static void generateTestDB() throws ActiveRecordException, IOException {
		Database db = Database.getDatabase();
		String script;
		try (InputStream in = TestData.class.getResourceAsStream("TestData.sql")) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// each statement ends with a semicolon at the end of a line
		for (String sql : script.split(";\n")) {
			if (sql.trim().length() > 0) {
				db.execute(sql);
			}
		}
	}
}
