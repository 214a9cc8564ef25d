/*
 * Command-line entry point that writes a gzip-compressed export in which each line is one JSON
 * value: first the kind declarations, then one object per record. main opens the database and
 * output, then runs either a fixed sequence of per-area exporters, marking each migration finished
 * after it, or the generic exporter; the other methods are shared helpers those exporters call.
 * The output writer and progress stream are static fields set by main, so writeObject works only
 * after main has opened them. Associate helpers bind a parent id into slot 0 of a caller-owned
 * parameter array and attach the child rows to the parent map before it is written.
 */
package com.belraria.dataexport;

import com.belraria.accountexport.AccountsDataExport;
import com.belraria.backupexport.BackupExport;
import com.belraria.calendarexport.CalendarDataExport;
import com.belraria.contactexport.ContactsDataExport;
import com.belraria.customapnexport.CustomApnExport;
import com.belraria.locationexport.LocationDataExport;
import com.belraria.luna.message.RdxReport;
import com.belraria.mailexport.MailDataExport;
import com.belraria.media.VideoLinksExport;
import com.belraria.messagingexport.MessagingDataExport;
import com.belraria.notesexport.NotesDataExport;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordExport;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Scope;
import com.belraria.oasis.activerecord.Table;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.palmprofileexport.PalmProfileExport;
import com.belraria.superlogexport.CallLogExport;
import com.belraria.tasksexport.TasksDataExport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONWriter;

public class DataExport {
	public static DebugLogger logger = DebugLogger
			.getLogger(DataExport.class.getName());
	public static String KIND = "_kind";
	public static String ID = "_id";
	/**
	 * Key carrying a record's internal id; the associate helpers read it from the parent as a
	 * String to bind their queries, and includeKey keeps it out of the JSON.
	 */
	public static String AR_ID = "_ar_id";
	public static String REV = "_rev";
	public static String DEL = "_del";

	public static String newline = "\n";
	/**
	 * Shared output writer over the gzip stream; set only in main and required by writeObjectImpl.
	 */
	static BufferedWriter buff;
	/**
	 * Stays null when no progress path is given, which makes incrementProgress do nothing.
	 */
	static FileOutputStream progressStream;
	private static final String TOTAL_PROGRESS_PATH = "/var/lib/software/tmp/export_steps";
	/**
	 * Equals the five incrementProgress calls on the non-generic path: accounts, calendars,
	 * contacts, mails and backup.
	 */
	private static final int TOTAL_PROGRESS_STEPS = 5;
	/**
	 * Rows fetched per query when exportData appends its own LIMIT/OFFSET.
	 */
	public static int BATCH_SIZE = 100;

	private static final String ACCOUNT_DATABASE_NAME =
	    "dbdata/PalmAccountDatabase.db3";
	/**
	 * Start of the database error message that sqlReadAllIntoMapIgnoreMissingColumns treats as
	 * recoverable.
	 */
	private static final String NO_SUCH_COLUMN_PREFIX = "no such column: ";

	public static void main(String[] args) {
		logger.warning("starting data export...");
		System.out.println("starting data export...");
		boolean generic = false;
		Scope scope = null;
		for (int i = 0; i < args.length; i++) {
			System.out.println("arg " + i + ": " + args[i]);
		}
		try {
			// Fewer than three arguments exit with -1 before any output file is touched.
			if (args.length < 3) {
				System.out
						.println("3 arguments required to DataExport: \n1) full path to the database file \n2) full path to the output file\n3) full path to progress file (pass empty string if no progress is required)");
				System.exit(-1);
			}
			String dbPath = args[0];
			String outputFilePath = args[1];
			String progressPath = args[2];

			// A fourth argument "test" wipes the default database and regenerates test data first;
			// "generic" switches to the generic exporter; any other value is ignored.
			if (args.length == 4) {
				if (args[3].equals("test")) {
					try {
						Database db = Database.getDatabase();
						db.delete();
						TestData.generateTestDB();
					} catch (ActiveRecordException e) {
						logger.warning("", e);
					}
				} else if (args[3].equals("generic")) {
					generic = true;
				}
			}

			Database db = Database.getDatabase(dbPath);
			scope = Scope.use(db);
			File output = new File(outputFilePath);
			// An empty progress path skips both the total-steps file and the per-step progress
			// file.
			if (progressPath != null && progressPath.length() > 0) {
				writeTotalProgressSteps(TOTAL_PROGRESS_PATH,
						TOTAL_PROGRESS_STEPS);
				File progress = new File(progressPath);
				progressStream = new FileOutputStream(progress
						.getAbsolutePath());
			}
			// delete the output file if it exists..
			if (output.exists()) {
				output.delete();
			}
			FileOutputStream fos = new FileOutputStream(output
					.getAbsolutePath());
			// Everything written through buff is gzip-compressed; the gzip stream is only complete
			// once buff is closed below.
			GZIPOutputStream gz = new GZIPOutputStream(fos);
			buff = new BufferedWriter(new OutputStreamWriter(gz));
			// Header lines are kind declarations: read from the database in generic mode,
			// otherwise the fixed DBKinds list.
			if (generic) {
				List<String> kinds = GenericDataExport.getAllKinds(db);
				for (String string : kinds) {
					buff.write(string);
					buff.write(newline);
				}

			} else {
				for (int i = 0; i < DBKinds.kinds.length; i++) {
					buff.write(DBKinds.kinds[i]);
					buff.write(newline);
				}
			}
			if (!generic) {
				logger.warning("exporting accounts...");
				System.out.println("exporting accounts...");
				AccountsDataExport.exportAccounts(db);
				ActiveRecordExport.finishedMigration("com.belraria.accountexport");
				incrementProgress();

				logger.warning("Exporting Calendars...");
				System.out.println("Exporting Calendars...");
				CalendarDataExport.exportCalendars(db);
				ActiveRecordExport.finishedMigration("com.belraria.calendarexport");
				incrementProgress();

				Database database = Database
						.getDatabase(ACCOUNT_DATABASE_NAME);
				// it is possible that the PalmAccountDatabase does not exist so
				// we will check for its existence here
				if (database.exists()) {
					logger.warning("exporting palm profile...");
					System.out.println("exporting  palm profile...");
					PalmProfileExport.exportProfile(database);
					ActiveRecordExport
							.finishedMigration("com.belraria.palmprofileexport");
				} else {
					System.out
							.println("palm profile database does not exist, skipping palm profile export");
				}

				logger.warning("exporting contacts...");
				System.out.println("exporting contacts...");
				ContactsDataExport.exportContactsData(db);
				ActiveRecordExport.finishedMigration("com.belraria.contactexport");
				incrementProgress();

				logger.warning("exporting mails...");
				System.out.println("exporting mails...");
				MailDataExport.exportMails(db);
				ActiveRecordExport.finishedMigration("com.belraria.mail");
				incrementProgress();

				// Messaging through call log do not advance progress; only the five steps counted
				// in TOTAL_PROGRESS_STEPS do.
				logger.warning("exporting messaging...");
				System.out.println("exporting messaging...");
				MessagingDataExport.exportMessaging(db);
				ActiveRecordExport.finishedMigration("com.belraria.messaging");

				logger.warning("exporting notes...");
				System.out.println("exporting notes...");
				NotesDataExport.exportNotes(db);
				ActiveRecordExport.finishedMigration("com.belraria.notesexport");

				logger.warning("exporting location prefs...");
				System.out.println("exporting location prefs...");
				LocationDataExport.exportLocationData(db);
				ActiveRecordExport.finishedMigration("com.belraria.locationexport");

				logger.warning("exporting tasks...");
				System.out.println("exporting tasks...");
				TasksDataExport.exportTasks(db);
				ActiveRecordExport.finishedMigration("com.belraria.tasksexport");

				logger.warning("exporting custom apn...");
				System.out.println("exporting custom apn...");
				CustomApnExport.exportCustomApns(db);
				ActiveRecordExport.finishedMigration("com.belraria.customapnexport");

				logger.warning("exporting media data...");
				VideoLinksExport.exportVideoLinks(db);
				ActiveRecordExport.finishedMigration("com.belraria.videolinks");

				logger.warning("exporting calllog...");
				System.out.println("exporting calllog...");
				CallLogExport.exportCallLog(db);
				ActiveRecordExport.finishedMigration("com.belraria.superlogexport");

				logger.warning("exporting backup prefs...");
				System.out.println("exporting backup prefs...");
				BackupExport.exportBackupData(db);
				ActiveRecordExport.finishedMigration("com.belraria.backupexport");
				incrementProgress();

			} else {
				GenericDataExport.exportData(db);
				ActiveRecordExport.finishedMigration("com.belraria.dataexport");
			}

			// Flush and close finish the gzip trailer; the progress file is then closed with close
			// errors ignored.
			buff.flush();
			buff.close();
			fos.close();
			if (progressStream != null) {
				try {
					progressStream.close();
				} catch (IOException e) {
				}
			}
		} catch (Exception e) {
			// A failure in any single exporter aborts the whole export: it is logged, reported,
			// and the process exits with -1.
			logger
					.warning(
							"exception during data export, generating rdx report",
							e);
			RdxReport.ReportAppFatal(e);
			logger.warning("Exiting: -1");
			System.exit(-1);
		} finally {
			// Leaves the database scope entered by Scope.use.
			if (scope != null) {
				scope.leave();
			}
		}
		logger.warning("finished data export...");
		System.out.println("finished data export...");
	}

	/**
	 * Sums row counts over every table backing a base active-record class, meaning each _class row
	 * whose baseId equals its id. Names that cannot be loaded, or whose class is not an
	 * ActiveRecordBase subtype, add nothing; for example, tables holding 3 and 4 rows give 7.
	 */
	public static int countRecords(Database db) throws ActiveRecordException {
		int recordCount = 0;
		// base classes are the ones whose baseId equals their own id
		String classTableSql = "SELECT className FROM _class WHERE baseId = id";
		List<String> names = new ArrayList<String>();
		{
			List<Column> columns = new ArrayList<Column>();
			Column col = Column.create("className", String.class);
			columns.add(col);
			List<List<Attribute>> records = Table.sqlReadAll(db, columns,
					classTableSql);
			// Each row is a list of attributes; the className value is picked by name and null
			// names are dropped.
			for (List<Attribute> list : records) {
				String name = null;
				for (Attribute attribute : list) {
					if (attribute.getName().equals("className")) {
						name = (String) attribute.getValue();
						if (name != null) {
							names.add(name);
						}
						break;
					}
				}
			}
		}
		{
			String countSql = "SELECT count(*) AS count FROM ";
			List<Column> countColumns = new ArrayList<Column>();
			Column col = Column.create("count", int.class);
			countColumns.add(col);
			for (String name : names) {
				Class<?> klass = null;
				try {
					// A failed load only logs, leaving klass null so the class is skipped.
					klass = Class.forName(name);
				} catch (ClassNotFoundException e) {
					logger.warning("Class not found while counting AR records: "
							+ name);
				}
				if (klass != null) {
					Class<? extends ActiveRecordBase> arClass = null;
					if (ActiveRecordBase.class.isAssignableFrom(klass)) {
						@SuppressWarnings("unchecked")
						Class<? extends ActiveRecordBase> castClass = (Class<? extends ActiveRecordBase>) klass;
						arClass = castClass;
					}
					if (arClass != null) {
						String tableName = ActiveRecord.tableName(arClass);
						int count = 0;
						// count(*) returns one row, so each table adds its single count to the
						// total.
						List<List<Attribute>> records = Table.sqlReadAll(db,
								countColumns, countSql + tableName);
						for (List<Attribute> list : records) {
							for (Attribute attribute : list) {
								if (attribute.getName().equals("count")) {
									count = (Integer) attribute.getValue();
									recordCount += count;
									break;
								}
							}
						}
					}

				} else {
					logger.info("Can't load class: " + name);
				}

			}
		}
		return recordCount;
	}

	/**
	 * Retries the query, each time replacing one missing column in the select list with the
	 * literal null, until it succeeds or the error is not a fixable missing column. For example,
	 * on "no such column: foo", "SELECT a AS a, foo AS foo FROM t" becomes "SELECT a AS a, null AS
	 * foo FROM t", so the alias foo is kept.
	 */
	public static List<HashMap<String, Object>> sqlReadAllIntoMapIgnoreMissingColumns
	    (Database database,
	     List<Column> columns,
	     String sql, final Object... params)
	    throws ActiveRecordException {
	  List<HashMap<String, Object>> records = null;
	  while (records == null) {
	    try {
	      records = Table.sqlReadAllIntoMap(database, columns, sql, params);
	    } catch (ActiveRecordException ex) {
	      boolean fixed = false;

	      /* check if we shall fix this problem by removing the column
	       * from the columns query. */
	      String msg = ex.getMessage();
	      if (msg.startsWith(NO_SUCH_COLUMN_PREFIX)) {
	        String columnName = msg.substring(NO_SUCH_COLUMN_PREFIX.length());
	        // Only text before the first "from", matched case-insensitively, counts as the select
	        // list.
	        int maxIndex = sql.toLowerCase().indexOf("from");
	        Matcher m = Pattern.compile(" " + Pattern.quote(columnName) + "\\b").matcher(sql);
	        int i = m.find() ? m.start() : -1; //requires space before and a word end after column name to prevent false hit in other column earlier in list
	        if (i >= 0 && maxIndex >= 0 && i < maxIndex) {
	          // Replaces the leading space and column name found at i with " null", keeping
	          // whatever alias follows it.
	          sql = sql.substring(0, i) + " null" + sql.substring(i + columnName.length() + 1);
	          System.out.println( "no such column '" + columnName + "', removing from query" );
	          fixed = true;
	        }
	      }

	      // Any other failure, or a missing column that cannot be located before from, is rethrown
	      // unchanged.
	      if (!fixed) throw ex;
	    }
	  }
	  return records;
	}

	/**
	 * Writes every row of the query as a record of kindName, calling modifier on each first. When
	 * sql has " from " and no " limit ", it is paged: " LIMIT ? OFFSET ?" is appended and two
	 * slots are added after the caller's params in a new array, so the caller's array is left as
	 * it was. Queries that already carry a limit run once.
	 */
	public static void exportData(Database db, String kindName,
			List<Column> columns, String sql, Object[] params,
			DataModifier modifier) throws ActiveRecordException, IOException,
			JSONException {
		// we will automatically split queries into batches
		Object[] realParams = params;
		String realSql = sql;
		boolean addedLimit = false;
		if (!sql.toLowerCase().contains(" limit ")
				&& sql.toLowerCase().contains(" from ")) {
			realSql = sql + " LIMIT ? OFFSET ?";
			if (params != null) {
				realParams = new Object[params.length + 2];
				for (int i = 0; i < params.length; i++) {
					realParams[i] = params[i];
				}
			} else {
				realParams = new Object[2];
			}
			addedLimit = true;
			realParams[realParams.length - 2] = BATCH_SIZE;
			realParams[realParams.length - 1] = 0;
		}
		// batch counts pages already read and the next offset is BATCH_SIZE times batch, so with
		// BATCH_SIZE 100 pages start at 0, 100, 200 and the loop stops at the first empty page.
		int batch = 1;
		List<HashMap<String, Object>> records = Table.sqlReadAllIntoMap(db,
				columns, realSql, realParams);
		while (records.size() > 0) {
			logger.warning(kindName + " batch # " + batch);

			for (HashMap<String, Object> hashMap : records) {
				hashMap.put(KIND, kindName);
				if (modifier != null) {
					modifier.modify(db, hashMap);
				}
				writeObject(hashMap);

			}

			if (addedLimit) {
				realParams[realParams.length - 2] = BATCH_SIZE;
				realParams[realParams.length - 1] = BATCH_SIZE * batch;

				records = Table.sqlReadAllIntoMap(db, columns, realSql,
						realParams);
				batch++;
			} else {
				// Without paging, clearing the list ends the loop after one pass.
				records.clear();
			}
		}

	}

	/**
	 * Reads the first child row for parent, applies modifier to it and stores it under keyToAdd;
	 * with a single column only that column's value is stored, so columns [name] and a row {name:
	 * "x"} store "x" rather than the map. With no rows nothing is stored and null is returned.
	 */
	public static HashMap<String, Object> collectFirstAssociate(Database db,
			HashMap<String, Object> parent, String keyToAdd, String sql,
			Object[] params, List<Column> columns, AssociateModifier modifier)
			throws ActiveRecordException {
		// turn the "id' column in the master record into
		// a parameter for the sql query
		HashMap<String, Object> toReturn = null;
		boolean assignedId = false;
		// A null first slot is a placeholder for the parent's _ar_id, which must be a String; it
		// is reset to null afterwards so the same array serves the next parent.
		if (params != null && params.length >= 1 && params[0] == null) {
			String parentId = (String) parent.get(DataExport.AR_ID);
			params[0] = parentId;
			assignedId = true;
		}

		List<HashMap<String, Object>> associates = Table.sqlReadAllIntoMap(db,
				columns, sql, params);
		if (assignedId) {
			// restore params to null
			params[0] = null;
		}
		if (associates.size() >= 1) {
			toReturn = associates.get(0);
			if (modifier != null) {
				modifier.modify(keyToAdd, toReturn);
			}
			if (columns.size() == 1) {
				String key = columns.get(0).getName();
				if (key != null) {
					Object value = toReturn.get(key);
					parent.put(keyToAdd, value);
				}
			} else {
				parent.put(keyToAdd, toReturn);
			}
		}
		return toReturn;
	}

	/**
	 * Single-parent form; the children are still attached to parent under key.
	 */
	public static Collection<HashMap<String, Object>> collectAssociates(Database db,
			HashMap<String, Object> parent, String key, String sql,
			Object[] params, List<Column> columns, AssociateModifier modifier)
			throws ActiveRecordException {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		list.add(parent);
		return collectAssociatesAndDeDup(db, list, key, sql, params, columns, modifier, null);
	}

	public static Collection<HashMap<String, Object>> collectAssociates(Database db,
			List<HashMap<String, Object>> parentRecords, String key, String sql,
			Object[] params, List<Column> columns, AssociateModifier modifier)
			throws ActiveRecordException {
		return collectAssociatesAndDeDup(db, parentRecords, key, sql, params, columns, modifier, null);
	}

	/**
	 * For each parent, binds its id as in collectFirstAssociate, runs sql, applies modifier to
	 * every child and attaches the full child list to the parent under key, even when empty. The
	 * return value gathers children over all parents: with a hasher, children with equal hashes
	 * collapse and the last one seen is kept; without one, every child is returned in query order.
	 * Lists attached to parents are never deduplicated.
	 */
	public static Collection<HashMap<String, Object>> collectAssociatesAndDeDup(Database db,
			List<HashMap<String, Object>> parentRecords, String key, String sql,
			Object[] params, List<Column> columns, AssociateModifier modifier,
			AssociateHasher hasher)
			throws ActiveRecordException {
		Map<String, HashMap<String, Object>> deduped = new HashMap<String, HashMap<String,Object>>();
		List<HashMap<String, Object>> allAssociates = new ArrayList<HashMap<String, Object>>();

		for (HashMap<String, Object> parent: parentRecords) {
			// turn the "id" column in the master record into
			// the first parameter for the sql query
			boolean assignedId = false;
			if (params != null && params.length >= 1 && params[0] == null) {
				String parentId = (String) parent.get(DataExport.AR_ID);
				params[0] = parentId;
				assignedId = true;
			}

			List<HashMap<String, Object>> associates = Table.sqlReadAllIntoMap(db,
					columns, sql, params);
			for (HashMap<String, Object> assoc : associates) {
				if (modifier != null) {
					modifier.modify(key, assoc);
				}

				if (hasher != null) {
					deduped.put(hasher.getHash(assoc), assoc);
				} else {
					allAssociates.add(assoc);
				}
			}

			// add all of these associates to the parent using
			// the provided key
			parent.put(key, associates);

			if (assignedId) {
				// restore params to null
				params[0] = null;
			}
		}

		if (hasher != null) {
			return deduped.values();
		}
		else {
			return allAssociates;
		}
	}

	/**
	 * Serialises object as one line of the shared output; a record without _kind fails with
	 * RuntimeException before anything is written.
	 */
	public static void writeObject(HashMap<String, Object> object)
			throws JSONException, IOException {
		if (!object.containsKey(KIND)) {
			throw new RuntimeException("Invalid object, kind not specified: "
					+ object);
		}
		Writer writer = new StringWriter();
		JSONWriter jwriter = new JSONWriter(writer);
		writeObjectImpl(jwriter, object);
		buff.write(writer.toString());
		buff.write(newline);
	}

	/**
	 * Each completed step appends one byte to the progress file, so its length is the number of
	 * steps done.
	 */
	private static void incrementProgress() {
		if (progressStream != null) {
			try {
				progressStream.write('a');
				progressStream.flush();
				System.out.println("Incremented progress");
			} catch (IOException e) {
				logger.warning("Error updating progress: " + e);
			}
		}
	}

	/**
	 * A failure to write the total only logs; the export continues.
	 */
	private static void writeTotalProgressSteps(String path, int steps) {
		try {
			PrintWriter writer = new PrintWriter(path);
			writer.println(steps);
			writer.close();
		} catch (java.io.IOException e) {
			logger.warning("Unable to write total progress steps to " + path, e);
		}
	}

	/**
	 * Writes a map as a JSON object, skipping keys that includeKey rejects; nested maps and
	 * collections recurse through setValue.
	 */
	private static void writeObjectImpl(JSONWriter jwriter,
			HashMap<String, Object> object) throws JSONException {
		if (buff == null) {
			throw new RuntimeException("buffer not initialized");
		}

		jwriter.object();
		for (String key : object.keySet()) {
			Object value = object.get(key);
			if (includeKey(key)) {
				jwriter.key(key);
				setValue(jwriter, value);
			}
		}
		jwriter.endObject();
	}

	/**
	 * Underscore keys are internal except _kind, _rev, _id and _del; for example _ar_id is never
	 * written while name is.
	 */
	private static boolean includeKey(String key) {
		if (key.startsWith("_")) {
			if (key.equals(KIND) || key.equals(REV) || key.equals(ID)
					|| key.equals(DEL)) {
				// include these fields
				return true;
			}
			// do NOT include the rest
			else {
				return false;
			}
		}
		// include regular fields
		else {
			return true;
		}
	}

	public static void addAssociatesToJSON(JSONWriter jwriter,
			Collection<Object> associateList) throws JSONException {
		jwriter.array();
		for (Object associate : associateList) {
			setValue(jwriter, associate);
		}
		jwriter.endArray();
	}

	/**
	 * Collections become JSON arrays, maps become objects and other values are written directly.
	 * If writing fails, a NaN is written as 0 and either infinity as the MAX_VALUE of its type,
	 * while a failing value that is neither Double nor Float raises RuntimeException.
	 */
	public static void setValue(JSONWriter jwriter, Object value)
			throws JSONException {
		try {
			if (value instanceof Collection) {
				addAssociatesToJSON(jwriter, (Collection<Object>) value);
			} else if (value instanceof Map) {
				writeObjectImpl(jwriter, (HashMap<String, Object>) value);
			} else {
				jwriter.value(value);
			}
		} catch (Exception e) {
			if (value instanceof Double) {
				Double d = (Double) value;
				if (d.isNaN()) {
					jwriter.value(new Double(0));
				} else if (d.isInfinite()) {
					jwriter.value(Double.MAX_VALUE);
					System.out
							.println("Encounterd double data that cannot be JSON serialized");
				}
			} else if (value instanceof Float) {
				Float f = (Float) value;
				if (f.isNaN()) {
					jwriter.value(new Float(0));
				} else if (f.isInfinite()) {
					jwriter.value(Float.MAX_VALUE);
					System.out
							.println("Encounterd float data that cannot be JSON serialized");
				}
			} else {
				throw new RuntimeException("Cannot parse the object to Json");
			}
		}
	}
}
