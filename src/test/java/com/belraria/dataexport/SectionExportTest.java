/*
 * Reads single records of several small kinds from the shared test-mode export and checks how each
 * section maps stored values: notes, location preferences, custom APNs, video links, call-log
 * entries and backup preferences.
 */
package com.belraria.dataexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The sections that each export one table or two. */
public class SectionExportTest {
	@Test
	public void notesKeepANumericFontAndDropAnother() throws Exception {
		List<JSONObject> notes = ExportRun.ofKind("com.belraria.note:1");
		// The first note keeps its numeric font 2, while the second note has no "font" key at all,
		// so a font the export does not keep is dropped rather than written.
		assertEquals(2, notes.get(0).get("font"));
		assertEquals(1767225600000L, notes.get(0).get("createdTimestamp"));
		assertFalse(notes.get(1).has("font"));
	}

	@Test
	public void locationPrefsComeOutAsBooleans() throws Exception {
		JSONObject prefs = ExportRun.ofKind("com.belraria.location.LocationServicesPrefs:1").get(0);
		// The three flags are joined into one string so a single assertion checks that each one is
		// a boolean with its value.
		assertEquals("true false true", prefs.get("useGps") + " " + prefs.get("geotagPhotos") + " " + prefs.get("webSetting"));
		assertEquals("pkey-1", prefs.get("pkey"));
	}

	@Test
	public void customApnsCarryTheirApns() throws Exception {
		JSONObject apn = ExportRun.ofKind("com.belraria.carrierdb.settings.override:1").get(0);
		assertEquals(true, apn.get("enabled"));
		assertEquals(2, apn.getJSONArray("apns").length());
		assertEquals("internet.example", apn.getJSONArray("apns").getJSONObject(0).get("apn"));
	}

	@Test
	public void videoLinksPointAtTheYouTubeAndFacebookAccounts() throws Exception {
		List<JSONObject> videos = ExportRun.ofKind("com.belraria.videolink:1");
		JSONArray links = videos.get(0).getJSONArray("links");
		assertEquals("++1 http://youtube.example/watch?v=1", links.getJSONObject(0).get("accountId") + " "
				+ links.getJSONObject(0).get("path"));
		assertEquals("++4 http://facebook.example/video/1", links.getJSONObject(1).get("accountId") + " "
				+ links.getJSONObject(1).get("path"));
		// A video with no links still gets an empty "links" array rather than a missing key.
		assertEquals(0, videos.get(1).getJSONArray("links").length());
	}

	@Test
	public void callLogEntriesComeOutAsPhoneCalls() throws Exception {
		JSONObject call = ExportRun.ofKind("com.belraria.phonecall:1").get(0);
		assertEquals("+15551234", call.get("number"));
		// timestampInSecs is in seconds: 1767225600 is the note timestamp 1767225600000 ms divided
		// by 1000.
		assertEquals(1767225600, call.get("timestampInSecs"));
		assertEquals("++1", call.get("personId"));
	}

	@Test
	public void backupOptInNoBecomesOptOut() throws Exception {
		JSONObject prefs = ExportRun.ofKind("com.belraria.service.backup.prefs:1").get(0);
		// A stored opt-in of no is inverted into optOut true, and no optIn key is written.
		assertEquals(true, prefs.get("optOut"));
		assertFalse(prefs.has("optIn"));
	}
}
