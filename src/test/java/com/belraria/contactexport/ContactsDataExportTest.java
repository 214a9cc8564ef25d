/*
 * Checks the contact, contact-set and contacts-preference records of the test-mode export. It
 * covers typed phone numbers and IMs, one contact set per account, and a default account id that
 * matches the second set.
 */
package com.belraria.contactexport;

import static org.junit.Assert.assertEquals;

import com.belraria.dataexport.ExportRun;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ContactsDataExportTest {
	@Test
	public void contactsComeOutWithTypedAssociatesContactSetsAndTheDefaultAccount() throws Exception {
		JSONObject jane = ExportRun.ofKind("com.belraria.contact:1").get(0);
		List<JSONObject> sets = ExportRun.ofKind("com.belraria.contactset:1");
		JSONObject prefs = ExportRun.ofKind("com.belraria.app.contacts.prefs:1").get(0);

		assertEquals("Jane", jane.get("firstName"));
		assertEquals("type_mobile", jane.getJSONArray("phoneNumbers").getJSONObject(0).get("type"));
		assertEquals("type_gtalk", jane.getJSONArray("ims").getJSONObject(0).get("type"));
		// one set per account, though the Google account keeps contacts in two folders
		assertEquals(2, sets.size());
		// The preference's default account must be the account of the second contact set, "++2",
		// tying the prefs to an exported set.
		assertEquals(sets.get(1).get("accountId"), prefs.get("defaultAccountId"));
		assertEquals("++2", prefs.get("defaultAccountId"));
	}
}
