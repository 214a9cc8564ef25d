package com.belraria.dataexport;

import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Scope;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/** Runs the program, or one export step, and returns the JSON lines it wrote. */
public class ExportRun {
	/**
	 * This lets a test hand capture a body that throws checked exceptions.
	 */
	public interface Step {
		void run() throws Exception;
	}

	/**
	 * This is cached for the whole JVM, so every ofKind call shares one list. Tests must not
	 * change the records in it.
	 */
	private static List<JSONObject> testExport;

	/** Runs DataExport.main; the output is args[1], kind lines included. */
	public static List<JSONObject> main(String... args) throws IOException {
		DataExport.main(args);
		// args[1] is read back as gzip-compressed UTF-8, one JSON object per line.
		return parse(new InputStreamReader(new GZIPInputStream(new FileInputStream(args[1])), "UTF-8"));
	}

	/** The full export of the test database in test mode, run once. */
	public static synchronized List<JSONObject> testExport() throws IOException {
		if (testExport == null) {
			// The third argument names the progress file, as in MainTest, and here it is empty.
			// "test" selects test mode.
			testExport = main("dbdata/PalmDatabase.db3", "test-export.json.gz", "", "test");
		}
		return testExport;
	}

	/** The default database, rebuilt with TestData. */
	public static Database testDatabase() throws Exception {
		Database db = Database.getDatabase();
		// The database is deleted first so that TestData builds on an empty one.
		db.delete();
		TestData.generateTestDB();
		return db;
	}

	/** Runs an export step with DataExport writing into memory. */
	public static List<JSONObject> capture(Step step) throws Exception {
		StringWriter out = new StringWriter();
		// DataExport.buff is static and is left pointing at this writer after return.
		DataExport.buff = new BufferedWriter(out);
		step.run();
		// The writer is flushed before reading, or buffered lines would be missing from the
		// result.
		DataExport.buff.flush();
		return parse(new StringReader(out.toString()));
	}

	/** Runs an export step in the scope of a database, which is deleted after. */
	public static List<JSONObject> capture(Database db, Step step) throws Exception {
		Scope scope = Scope.use(db);
		try {
			return capture(step);
		} finally {
			scope.leave();
			db.delete();
		}
	}

	/** The records of a kind in the test-mode export. */
	public static List<JSONObject> ofKind(String kind) throws IOException {
		return ofKind(testExport(), kind);
	}

	public static List<JSONObject> ofKind(List<JSONObject> records, String kind) {
		// Records keep the order of the output, and tests index into them by position.
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject record : records) {
			if (kind.equals(record.optString(DataExport.KIND))) {
				found.add(record);
			}
		}
		return found;
	}

	private static List<JSONObject> parse(Reader in) throws IOException {
		List<JSONObject> records = new ArrayList<JSONObject>();
		try (BufferedReader reader = new BufferedReader(in)) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Every line must be a whole JSON object, so a blank line throws.
				records.add(new JSONObject(line));
			}
		}
		return records;
	}
}
