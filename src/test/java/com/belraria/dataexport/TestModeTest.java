/*
 * Checks that the shared test-mode export holds at least one record of each listed section kind.
 * The kind is the failure message, so a missing section is named.
 */
package com.belraria.dataexport;

import static org.junit.Assert.assertFalse;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class TestModeTest {
	@Test
	public void testModeExportsARecordOfEverySection() throws Exception {
		List<JSONObject> records = ExportRun.testExport();
		// Nineteen base kinds, one per section; per-service kinds such as the calendar and email
		// variants are checked in their own tests.
		String[] kinds = { "com.belraria.account:1", "com.belraria.calendar:1", "com.belraria.calendarevent:1",
				"com.belraria.calendarprefs:1", "com.belraria.contact:1", "com.belraria.contactset:1",
				"com.belraria.app.contacts.prefs:1", "com.belraria.app.email.prefs:1", "com.belraria.eas.account:1",
				"com.belraria.email.eas:1", "com.belraria.smsmessage:1", "com.belraria.note:1",
				"com.belraria.location.LocationServicesPrefs:1", "com.belraria.task:1", "com.belraria.tasklist:1",
				"com.belraria.carrierdb.settings.override:1", "com.belraria.videolink:1", "com.belraria.phonecall:1",
				"com.belraria.service.backup.prefs:1" };
		for (String kind : kinds) {
			assertFalse(kind, ExportRun.ofKind(records, kind).isEmpty());
		}
	}
}
