/*
 * Reads calendar and calendar-event records from the shared test-mode export. It checks that each
 * calendar kind yields exactly one record, and that events carry attendees, alarms, exdates,
 * recurrence rules, extra fields and the sync keys of their accounts. The last assertion runs the
 * contact parser on input that ends early.
 */
package com.belraria.calendarexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belraria.contactexport.DeprecatedImapParser;
import com.belraria.dataexport.ExportRun;
import com.belraria.mail.MessageParseException;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CalendarExportTest {
	@Test
	public void calendarsAndEventsComeOutByKindWithAttendeesAlarmsExdatesAndSyncKeys() throws Exception {
		// Each name gets the package prefix and the ":1" suffix to form a full kind string. The
		// kind is also the assertion message, so a failure names the kind that did not come out
		// exactly once.
		for (String kind : new String[] { "calendar", "calendar.eas", "calendar.facebook", "calendar.google",
				"calendar.yahoo", "calendarevent.eas", "calendarevent.facebook", "calendarevent.google",
				"calendarevent.yahoo" }) {
			assertEquals(kind, 1, ExportRun.ofKind("com.belraria." + kind + ":1").size());
		}
		JSONObject yahoo = ExportRun.ofKind("com.belraria.calendar.yahoo:1").get(0);
		assertEquals("/dav/jane/calendar/", yahoo.get("remoteId"));

		JSONObject meeting = ExportRun.ofKind("com.belraria.calendarevent:1").get(0);
		// Ids come out with a "++" prefix before the stored row id, so "++100" refers to calendar
		// row 100 and "++1" to account row 1.
		assertEquals("++100", meeting.get("calendarId"));
		assertEquals("++1", meeting.get("accountId"));
		JSONArray attendees = meeting.getJSONArray("attendees");
		assertEquals("jane@corp.example", attendees.getJSONObject(0).get("email"));
		assertEquals(true, attendees.getJSONObject(0).get("organizer"));
		assertEquals("ACCEPTED", attendees.getJSONObject(0).get("participationStatus"));
		assertEquals(false, attendees.getJSONObject(1).get("organizer"));
		assertEquals("-PT15M", meeting.getJSONArray("alarm").getJSONObject(0).getJSONObject("alarmTrigger").get("value"));
		// The exact array, with the later entry first, shows that exdates are written in their
		// stored order and are not sorted.
		assertEquals("[\"20260126T170000Z\",\"20260112T170000Z\"]", meeting.getJSONArray("exdates").toString());

		JSONObject google = ExportRun.ofKind("com.belraria.account.calendar.google:1").get(0);
		assertEquals("++2", google.get("accountId"));
		// The sync key nests first by calendar and then by account username, and ends in a
		// last-modified time.
		assertEquals("2026-01-01T00:00:00Z", google.getJSONObject("syncKey").getJSONObject("calendar")
				.getJSONObject("jane@gmail.example").get("lastModifiedTime"));
		assertEquals("++3", ExportRun.ofKind("com.belraria.account.calendar.yahoo:1").get(0).get("accountId"));
	}

	@Test
	public void rrulePartsAndEasExtrasAreParsed() throws Exception {
		JSONObject rrule = ExportRun.ofKind("com.belraria.calendarevent:1").get(0).getJSONObject("rrule");
		assertEquals("WEEKLY", rrule.get("freq"));
		assertEquals(2, rrule.get("interval"));
		assertEquals(10, rrule.get("count"));
		// The week start and the BYDAY weekdays come out as numbers. The first BYDAY entry has day
		// 5 and ordinal -1, meaning the last such weekday in recurrence-rule terms. The second has
		// day 1 and no ordinal, so its "ord" is JSON null.
		assertEquals(0, rrule.get("wkst"));
		assertEquals(1769904000000L, rrule.get("until"));
		JSONObject byDay = rrule.getJSONArray("rules").getJSONObject(0);
		assertEquals("BYDAY", byDay.get("ruleType"));
		JSONArray days = byDay.getJSONArray("ruleValue");
		assertEquals(5, days.getJSONObject(0).get("day"));
		assertEquals(-1, days.getJSONObject(0).get("ord"));
		assertEquals(1, days.getJSONObject(1).get("day"));
		assertTrue(days.getJSONObject(1).isNull("ord"));

		JSONObject eas = ExportRun.ofKind("com.belraria.calendarevent.eas:1").get(0);
		assertEquals(1, eas.get("sensitivity"));
		assertEquals("20260101T000000Z", eas.get("dtstamp"));
		// meetingStatus is written as a string, while sensitivity and busyStatus are written as
		// numbers.
		assertEquals("3", eas.get("meetingStatus"));
		assertEquals(2, eas.get("busyStatus"));
		// The exported tzId must name a zone that TimeZone can resolve, with a raw offset of minus
		// eight hours (-8 * 3600000 ms) and daylight saving. An unknown id resolves to GMT and
		// fails both checks.
		TimeZone zone = TimeZone.getTimeZone(eas.getString("tzId"));
		assertEquals(-8 * 3600000, zone.getRawOffset());
		assertTrue(zone.useDaylightTime());
		// A lone space holds no complete string, so readString must throw with the message "end of
		// stream".
		try {
			new DeprecatedImapParser(" ").readString();
			fail();
		} catch (MessageParseException e) {
			assertEquals("end of stream", e.getMessage());
		}
	}
}
