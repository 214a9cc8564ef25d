/*
 * Exports contacts, their contact sets and the contacts app preferences as kinded JSON objects
 * through DataExport. All contacts are read into memory first. Six kinds of associated rows (phone
 * numbers, emails, IMs, postal addresses, URLs and custom fields) are then attached under their
 * own keys through the private collectAssociates helper and the handler's associateHandler. Next,
 * the account of each contact's folder is gathered and de-duplicated into the static contactSets.
 * Contacts are written before sets, and the prefs export comes last because its modifier reads
 * contactSets.
 */
package com.belraria.contactexport;

import com.belraria.dataexport.AssociateHasher;
import com.belraria.dataexport.DataExport;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ContactsDataExport {

	static final String CONTACT_KIND = "com.belraria.contact:1";
	static final String CONTACTSET_KIND = "com.belraria.contactset:1";
	static final String APP_PREFS_KIND = "com.belraria.app.contacts.prefs:1";

	static final String CONTACT_TABLE = "com_belraria_pim_Contact";

	/** One contact set per account whose folders hold contacts, read by the app prefs modifier */
	static Collection<HashMap<String, Object>> contactSets = new ArrayList<HashMap<String, Object>>();

	private static String getContactSql() {
		return "SELECT id AS " + DataExport.ID + ", firstName, middleName, lastName, nickname FROM " + CONTACT_TABLE;
	}

	private static List<Column> getContactColumns() {
		Column id = Column.create(DataExport.ID, String.class);
		id.setIdColumn(true);
		return Arrays.asList(id, Column.create("firstName", String.class), Column.create("middleName", String.class),
				Column.create("lastName", String.class), Column.create("nickname", String.class));
	}

	// the account of the contact's folder, if it has one
	private static String getContactSetSql() {
		return "SELECT F.com_belraria_accounts_Account_id AS accountId" +
				" FROM com_belraria_accounts_ActiveRecordFolder F, " + CONTACT_TABLE + " C" +
				" WHERE F.id = C.com_belraria_accounts_ActiveRecordFolder_id AND C.id = ?" +
				" AND F.com_belraria_accounts_Account_id IS NOT NULL";
	}

	private static List<Column> getContactSetColumns() {
		Column accountId = Column.create("accountId", String.class);
		// Marks the account id as the identifying column, so each contact set record is identified
		// by its account.
		accountId.setIdColumn(true);
		return Arrays.asList(accountId);
	}

	private static String getAppPrefsSql() {
		return "SELECT userDefaultAccountTag AS _userDefaultAccountTag, autoDefaultAccountTag AS _autoDefaultAccountTag" +
				" FROM com_belraria_contacts_ContactsPrefs";
	}

	private static List<Column> getAppPrefsColumns() {
		return Arrays.asList(Column.create("_userDefaultAccountTag", String.class),
				Column.create("_autoDefaultAccountTag", String.class));
	}

	public static void exportContactsData(Database db) throws ActiveRecordException, JSONException, IOException {
		ContactsDataHandler handler = new ContactsDataHandler();

		// Holds every contact in memory, because each associate step and the later write loop walk
		// the same list of maps.
		List<HashMap<String, Object>> contacts = Table.sqlReadAllIntoMap(db, getContactColumns(), getContactSql());
		// Each call adds a list under the given key to every contact. The list is built from the
		// rows of that table whose foreign key matches the contact.
		collectAssociates(db, contacts, handler, "phoneNumbers", "com_belraria_pim_PhoneNumber", "value, label",
				Column.create("value", String.class), Column.create("_label", Integer.class));
		collectAssociates(db, contacts, handler, "emails", "com_belraria_pim_EmailAddress", "value, label",
				Column.create("value", String.class), Column.create("_label", Integer.class));
		collectAssociates(db, contacts, handler, "ims", "com_belraria_pim_IMAddress", "value, serviceName, label",
				Column.create("value", String.class), Column.create("_serviceName", String.class),
				Column.create("_label", Integer.class));
		collectAssociates(db, contacts, handler, "addresses", "com_belraria_pim_PostalAddress",
				"street, city, state, zipCode, country, label",
				Column.create("streetAddress", String.class), Column.create("locality", String.class),
				Column.create("region", String.class), Column.create("postalCode", String.class),
				Column.create("country", String.class), Column.create("_label", Integer.class));
		collectAssociates(db, contacts, handler, "urls", "com_belraria_pim_Url", "value, label",
				Column.create("value", String.class), Column.create("_label", String.class));
		collectAssociates(db, contacts, handler, "customFields", "com_belraria_pim_CustomField", "name, value",
				Column.create("name", String.class), Column.create("value", String.class));

		// Assigns a new collection to the static field, replacing any earlier one. The hasher
		// returns the string stored under _araccountId, and that value serves as the key for
		// de-duplication.
		contactSets = DataExport.collectAssociatesAndDeDup(db, contacts, "_contactSets", getContactSetSql(),
				new Object[] { null }, getContactSetColumns(), null, new AssociateHasher() {
					public String getHash(HashMap<String, Object> record) {
						return (String) record.get("_araccountId");
					}
				});

		// Each record is given its kind just before it is written, so all contacts are emitted
		// before any contact set.
		for (HashMap<String, Object> contact : contacts) {
			contact.put(DataExport.KIND, CONTACT_KIND);
			DataExport.writeObject(contact);
		}
		for (HashMap<String, Object> contactSet : contactSets) {
			contactSet.put(DataExport.KIND, CONTACTSET_KIND);
			DataExport.writeObject(contactSet);
		}

		// Must run after contactSets is assigned above, since the app prefs modifier reads that
		// field.
		DataExport.exportData(db, APP_PREFS_KIND, getAppPrefsColumns(), getAppPrefsSql(), null,
				handler.appPrefsModifier);
	}

	// collects the rows of table that belong to each contact under key
	private static void collectAssociates(Database db, List<HashMap<String, Object>> contacts,
			ContactsDataHandler handler, String key, String table, String select, Column... columns)
			throws ActiveRecordException {
		// The filter column is CONTACT_TABLE plus "_id", e.g. com_belraria_pim_Contact_id = ?, so
		// every associate table needs that column. The select list is pasted into the SQL text
		// unchanged.
		DataExport.collectAssociates(db, contacts, key,
				"SELECT " + select + " FROM " + table + " WHERE " + CONTACT_TABLE + "_id = ?",
				new Object[] { null }, Arrays.asList(columns), handler.associateHandler);
	}
}
