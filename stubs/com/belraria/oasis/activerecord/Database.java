// Stands in for the device framework's Database: a SQLite file opened through sqlite-jdbc.
package com.belraria.oasis.activerecord;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class Database {
	private static final String DEFAULT_PATH = "dbdata/PalmDatabase.db3";
	private static final Map<String, Database> databases = new HashMap<String, Database>();

	private final File file;
	private Connection connection;

	private Database(File file) {
		this.file = file;
	}

	public static synchronized Database getDatabase(String path) {
		File file = new File(path).getAbsoluteFile();
		Database db = databases.get(file.getPath());
		if (db == null) {
			db = new Database(file);
			databases.put(file.getPath(), db);
		}
		return db;
	}

	public static Database getDatabase() {
		return getDatabase(DEFAULT_PATH);
	}

	public boolean exists() {
		return file.exists();
	}

	public void delete() throws ActiveRecordException {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		connection = null;
		file.delete();
	}

	public void execute(String sql) throws ActiveRecordException {
		try (Statement statement = connection().createStatement()) {
			statement.executeUpdate(sql);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	Connection connection() throws SQLException {
		if (connection == null) {
			file.getParentFile().mkdirs();
			connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
		}
		return connection;
	}
}
