/*
 * Reads one account record from the shared test-mode export and checks its username, its account
 * type and the capability providers listed with it.
 */
package com.belraria.accountexport;

import static org.junit.Assert.assertEquals;

import com.belraria.dataexport.ExportRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AccountsDataExportTest {
	@Test
	public void accountsComeOutWithTheirCapabilitiesMapped() throws Exception {
		// Index 1 picks the second account record in export order, so the assertions below depend
		// on the order of rows in the test data.
		JSONObject google = ExportRun.ofKind("com.belraria.account:1").get(1);

		assertEquals("jane@gmail.example", google.get("username"));
		assertEquals("Google", google.get("accountType"));
		JSONArray capabilities = google.getJSONArray("capabilityProviders");
		assertEquals(2, capabilities.length());
		assertEquals("com.belraria.google.contacts", capabilities.getJSONObject(1).get("id"));
		assertEquals("CONTACTS", capabilities.getJSONObject(1).get("capability"));
	}
}
