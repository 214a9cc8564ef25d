/*
 * Checks the messaging records of the test-mode export: the messaging prefs, SMS status and
 * folder, an MMS with its parts and priority, and IM messages and login states, which come out
 * under one kind per service.
 */
package com.belraria.messagingexport;

import static org.junit.Assert.assertEquals;

import com.belraria.dataexport.ExportRun;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MessagingExportTest {
	@Test
	public void messagesAndLoginStatesComeOutByServiceWithTheirStatus() throws Exception {
		List<JSONObject> sms = ExportRun.ofKind("com.belraria.smsmessage:1");
		JSONObject mms = ExportRun.ofKind("com.belraria.mmsmessage:1").get(0);
		JSONObject aim = ExportRun.ofKind("com.belraria.immessage.libpurple:1").get(0);
		JSONObject aimState = ExportRun.ofKind("com.belraria.imloginstate.libpurple:1").get(0);

		assertEquals("ringtone", ExportRun.ofKind("com.belraria.app.messagingprefs:1").get(0).get("notificationSound"));
		assertEquals(2, sms.size());
		// Status and folder are joined so that one assertion checks both.
		assertEquals("successful inbox", sms.get(0).get("status") + " " + sms.get(0).get("folder"));
		assertEquals("permanent-fail outbox", sms.get(1).get("status") + " " + sms.get(1).get("folder"));
		// The second SMS, in the outbox, failed permanently and still carries its sender address.
		assertEquals("+15550000", sms.get(1).getJSONObject("from").get("addr"));
		assertEquals("pending", mms.get("status"));
		assertEquals(2, mms.get("priority"));
		assertEquals("Look", mms.getJSONArray("parts").getJSONObject(1).get("partText"));
		// The IM message keeps its failed status, and its service name comes out as the type
		// string "type_aim".
		assertEquals("failed type_aim", aim.get("status") + " " + aim.get("serviceName"));
		assertEquals(1, ExportRun.ofKind("com.belraria.immessage.yahoo:1").size());
		assertEquals("offline", aimState.get("state"));
		// The login state is a word while availability stays a number.
		assertEquals(4, aimState.get("availability"));
		assertEquals(1, ExportRun.ofKind("com.belraria.imloginstate.yahoo:1").size());
	}
}
