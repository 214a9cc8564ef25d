/*
 * Exercises the reading rules that the exports build on. These are Table.sqlReadAllIntoMap
 * converting columns by position, DataExport's reader that drops columns a table lacks, and
 * collectFirstAssociate reusing one params array. They also cover task export when the folder
 * column is gone and exportData paging in batches. Most tests rebuild the default database; the
 * batching test builds its own and restores BATCH_SIZE afterwards.
 */
package com.belraria.dataexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordExport;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Table;
import com.belraria.tasksexport.TasksDataExport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/** The rules of reading the old store that every export rests on. */
public class TableContractTest {

	@Test
	public void resultColumnsAreReadByPositionIntoTheirTypes() throws Exception {
		Column id = Column.create("accountId", String.class);
		id.setIdColumn(true);
		// The nine columns are matched to the selected values by position, so the tenth value,
		// 'extra', has no column and is ignored.
		List<Column> columns = Arrays.asList(Column.create("count", int.class), Column.create("big", Long.class),
				Column.create("small", byte.class), Column.create("on", boolean.class),
				Column.create("off", Boolean.class), Column.create("ratio", double.class),
				Column.create("text", String.class), Column.create("missing", String.class), id);

		// The bound parameter 7 fills the first column. The text '8' becomes a Long, the number 12
		// becomes the string "12", and 1 and 0 become booleans.
		HashMap<String, Object> record = Table.sqlReadAllIntoMap(Database.getDatabase("rules.db3"), columns,
				"SELECT ?, '8', 3, 1, 0, 2.5, 12, NULL, 42, 'extra'", 7).get(0);

		assertEquals(7, record.get("count"));
		assertEquals(8L, record.get("big"));
		assertEquals((byte) 3, record.get("small"));
		assertEquals(true, record.get("on"));
		assertEquals(false, record.get("off"));
		assertEquals(2.5, record.get("ratio"));
		assertEquals("12", record.get("text"));
		// A NULL value leaves its key out of the map instead of storing null.
		assertFalse(record.containsKey("missing"));
		// The id column stores its raw value under "_ar" plus the column name, and the value
		// converted by ActiveRecordExport.getId under the plain name.
		assertEquals("42", record.get("_araccountId"));
		assertEquals(ActiveRecordExport.getId("42"), record.get("accountId"));
		// Nine keys: one for each of the seven typed columns, none for the NULL column, and two
		// for the id column.
		assertEquals(9, record.size());
	}

	@Test
	public void missingColumnsAreDroppedFromTheQueryAndOtherErrorsKeepSQLitesMessage() throws Exception {
		Database db = ExportRun.testDatabase();
		List<Column> columns = Arrays.asList(Column.create("retired", String.class), Column.create("username", String.class));

		// The account table has no "retired" column, so the reader drops it from the query and the
		// row comes back without that key.
		List<HashMap<String, Object>> records = DataExport.sqlReadAllIntoMapIgnoreMissingColumns(db, columns,
				"SELECT retired, username FROM com_belraria_accounts_Account WHERE id = ?", 2);

		assertEquals(1, records.size());
		assertEquals("jane@gmail.example", records.get(0).get("username"));
		assertFalse(records.get(0).containsKey("retired"));
		// Here the column "user" is named only in the SQL and not in the column list, and the
		// query still succeeds with username read.
		records = DataExport.sqlReadAllIntoMapIgnoreMissingColumns(db, columns.subList(1, 2),
				"SELECT username, user FROM com_belraria_accounts_Account WHERE id = ?", 2);
		assertEquals("jane@gmail.example", records.get(0).get("username"));
		// An error that is not a missing column, here a missing table, is rethrown with the
		// database's message unchanged.
		try {
			DataExport.sqlReadAllIntoMapIgnoreMissingColumns(db, columns, "SELECT retired FROM nowhere");
			fail();
		} catch (ActiveRecordException e) {
			assertEquals("no such table: nowhere", e.getMessage());
		}
	}

	@Test
	public void firstAssociatesAreReadForEachParentWithOneParamsArray() throws Exception {
		Database db = ExportRun.testDatabase();
		// Both calls share one params array; the different usernames below show that each call put
		// its own parent's id into it.
		Object[] params = { null };
		List<Column> columns = Arrays.asList(Column.create("username", String.class));
		String sql = "SELECT username FROM com_belraria_accounts_Account WHERE id = ?";
		HashMap<String, Object> first = new HashMap<String, Object>();
		// Parents are identified by their raw id stored under DataExport.AR_ID.
		first.put(DataExport.AR_ID, "1");
		HashMap<String, Object> second = new HashMap<String, Object>();
		second.put(DataExport.AR_ID, "2");

		DataExport.collectFirstAssociate(db, first, "username", sql, params, columns, null);
		DataExport.collectFirstAssociate(db, second, "username", sql, params, columns, null);

		// Account row 1 holds "jane.profile" and row 2 the mail address, so each parent got its
		// own first row.
		assertEquals("jane.profile", first.get("username"));
		assertEquals("jane@gmail.example", second.get("username"));
	}

	@Test
	public void taskListsWithoutAFolderColumnAreExportedWithoutAccount() throws Exception {
		List<JSONObject> records = exportTasksWithoutFolderColumn("com_belraria_pim_TaskList");
		// Without the folder column the lists come out as two plain tasklist records plus an
		// "Unfiled" list.
		assertEquals("Unfiled", ExportRun.ofKind(records, "com.belraria.tasklist.unfiled:1").get(0).get("name"));
		assertEquals(2, ExportRun.ofKind(records, "com.belraria.tasklist:1").size());
	}

	@Test
	public void tasksWithoutAFolderColumnAreExportedAsPlainTasks() throws Exception {
		List<JSONObject> records = exportTasksWithoutFolderColumn("com_belraria_pim_Task");
		assertEquals(3, ExportRun.ofKind(records, "com.belraria.task:1").size());
		// Tasks fall back to the plain task kind, yet one list still comes out under the
		// tasklist.eas kind.
		assertEquals(0, ExportRun.ofKind(records, "com.belraria.task.eas:1").size());
		assertEquals(1, ExportRun.ofKind(records, "com.belraria.tasklist.eas:1").size());
	}

	private static List<JSONObject> exportTasksWithoutFolderColumn(String table) throws Exception {
		final Database db = ExportRun.testDatabase();
		// Dropping the folder column makes the task export take its path for tables that lack it.
		db.execute("ALTER TABLE " + table + " DROP COLUMN com_belraria_accounts_ActiveRecordFolder_id");
		// capture runs the export with this database in scope and deletes the database afterwards.
		return ExportRun.capture(db, new ExportRun.Step() {
			public void run() throws Exception {
				TasksDataExport.exportTasks(db);
			}
		});
	}

	@Test
	public void exportDataReadsPastTheBatchSizeWritingEveryRowOnce() throws Exception {
		final Database db = Database.getDatabase("batches.db3");
		db.delete();
		db.execute("CREATE TABLE t (id INTEGER PRIMARY KEY)");
		db.execute("INSERT INTO t VALUES (1), (2), (3), (4), (5)");
		final Column id = Column.create(DataExport.ID, String.class);
		id.setIdColumn(true);
		// BATCH_SIZE is a mutable static, so it is saved here and restored in the finally to keep
		// later tests at the normal size.
		int batchSize = DataExport.BATCH_SIZE;
		// With a batch size of 2, five rows take three reads (2, 2, then 1). The set check fails
		// if any row is written twice across a batch boundary.
		DataExport.BATCH_SIZE = 2;
		try {
			List<JSONObject> records = ExportRun.capture(new ExportRun.Step() {
				public void run() throws Exception {
					// The id is aliased to DataExport.ID so each row matches the id column and
					// carries its "_id".
					DataExport.exportData(db, "t:1", Arrays.asList(id), "SELECT id AS _id FROM t ORDER BY id", null, null);
				}
			});
			Set<String> ids = new HashSet<String>();
			for (JSONObject record : records) {
				assertEquals("t:1", record.get(DataExport.KIND));
				// Set.add returns false on a duplicate, so a row written twice fails here.
				assertTrue(ids.add(record.getString(DataExport.ID)));
			}
			assertEquals(5, ids.size());
		} finally {
			DataExport.BATCH_SIZE = batchSize;
		}
	}
}
