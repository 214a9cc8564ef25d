/*
 * Runs DataExport.main on the test database file, in this JVM or, where the exit status matters,
 * in a child JVM. It checks what main writes besides the section records: progress bytes, the palm
 * profile, the generic export of each base class, status 255 on bad usage or failure, and
 * countRecords. The generic and count tests first rebuild the default database from TestData.
 */
package com.belraria.dataexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.oasis.activerecord.Database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** What DataExport.main does itself: progress, palm profile, generic export, exit status, record count. */
public class MainTest {
	private static final String DB = "dbdata/PalmDatabase.db3";

	@Test
	public void progressGetsOneBytePerStep() throws Exception {
		// The progress file is deleted first so that the bytes read back cannot be left over from
		// an earlier run.
		new File("progress").delete();
		ExportRun.main(DB, "progress.json.gz", "progress", "test");
		// One byte per step gives five bytes, "aaaaa", for the five steps of a test-mode run.
		assertEquals("aaaaa", new String(Files.readAllBytes(new File("progress").toPath())));
	}

	@Test
	public void palmProfileIsExportedFromTheAccountDatabaseOrSkipped() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// stdout is swapped for a buffer so the skip message can be checked; the finally restores
		// it even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			assertEquals(0, ExportRun.ofKind(ExportRun.main(DB, "profile.json.gz", "", "test"),
					"com.belraria.palmprofile:1").size());
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("palm profile database does not exist, skipping palm profile export"));

		// Once the token table exists in the account database, the next run finds the profile and
		// exports one record whose id is row 7 with the "++" prefix.
		Database accounts = Database.getDatabase("dbdata/PalmAccountDatabase.db3");
		try {
			accounts.execute("CREATE TABLE com_belraria_accountservices_data_AccountToken (id INTEGER PRIMARY KEY,"
					+ " alias TEXT, token TEXT, state TEXT, authenticatedTime TEXT, tokenexpireTime TEXT,"
					+ " accountexpirationTime TEXT, jabberId TEXT, phoneNumber TEXT, uniqueId TEXT, accountServerUrl TEXT)");
			accounts.execute("INSERT INTO com_belraria_accountservices_data_AccountToken VALUES (7, 'jane', 'tok', 'ok',"
					+ " '1', '2', '3', 'jane@jabber.example', '+15551234', 'u-1', 'https://accounts.example')");
			List<JSONObject> profiles = ExportRun.ofKind(ExportRun.main(DB, "profile.json.gz", "", "test"),
					"com.belraria.palmprofile:1");
			assertEquals(1, profiles.size());
			assertEquals("++7 tok +15551234", profiles.get(0).get("_id") + " " + profiles.get(0).get("token") + " "
					+ profiles.get(0).get("phoneNumber"));
		} finally {
			// Deleting the account database keeps the profile out of later runs, which the first
			// half of this test relies on to see it absent.
			accounts.delete();
		}
	}

	@Test
	public void genericExportWritesAKindPerBaseClassAndEveryRow() throws Exception {
		// Called for its effect of resetting the default database to the TestData rows before the
		// generic run reads it.
		ExportRun.testDatabase();
		List<JSONObject> records = ExportRun.main(DB, "generic.json.gz", "", "generic");

		// Generic mode writes one "Kind:1" record per base class, 15 here, each holding that
		// class's kind name in "id".
		List<JSONObject> kinds = ExportRun.ofKind(records, "Kind:1");
		assertEquals(15, kinds.size());
		assertEquals("com.belraria.pim.Memo:1", kinds.get(9).get("id"));
		List<JSONObject> tasks = ExportRun.ofKind(records, "com.belraria.pim.Task:1");
		assertEquals(3, tasks.size());
		// Both the row id and the task-list foreign key get the "++" prefix.
		assertEquals("++1", tasks.get(0).get("_id"));
		assertEquals("++1", tasks.get(0).get("com_belraria_pim_TaskList_id"));
		assertEquals("Call mom", tasks.get(0).get("subject"));
		assertEquals(6, ExportRun.ofKind(records, "com.belraria.pim.CalendarEvent:1").size());
	}

	@Test
	public void usageErrorsAndFailuresExitWith255() throws Exception {
		// Two arguments, one fewer than the three required, make the child print the usage message
		// and exit with 255.
		assertEquals(255, runChild("usage.txt", DB, "out.json.gz"));
		assertTrue(new String(Files.readAllBytes(new File("usage.txt").toPath())).contains("3 arguments required"));

		new File("empty.db3").delete();
		// The deleted file leaves an empty database with no tables, so the export fails with the
		// database's "no such table" message and the same status.
		assertEquals(255, runChild("failure.txt", "empty.db3", "out.json.gz", ""));
		assertTrue(new String(Files.readAllBytes(new File("failure.txt").toPath())).contains("no such table"));
	}

	/**
	 * Starts DataExport as the main class of a new JVM using the same java binary and classpath.
	 * It sends stdout and stderr to one file and returns the child's exit code, so the status
	 * comes from a real process exit.
	 */
	private static int runChild(String output, String... args) throws Exception {
		// Four slots come before the arguments: the java binary, "-cp", the classpath and the main
		// class name.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = DataExport.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(output)).start().waitFor();
	}

	@Test
	public void countRecordsCountsTheRowsOfEveryLoadableBaseClass() throws Exception {
		Database db = ExportRun.testDatabase();
		// accounts 11, folders 26, events 6, attendees 2, calendar prefs 1, emails 5, recipients 9,
		// parts 10, messages 6, memos 2, tasks 3, task lists 3, videos 2, YouTube accounts 1, calls 2
		assertEquals(89, DataExport.countRecords(db));
	}
}
