/*
 * Exports every account as a record of kind ACCOUNT_KIND carrying its id and username, through
 * DataExport.exportData with a Modifier that enriches each record before it is written. For each
 * record, the Modifier adds the account type name, taken from the first row of a join between
 * AccountType and Account. It also adds a list under capabilityProviders holding the service ids
 * from the Account_Service join table, with each of those rows passed through the handler's
 * acctTypeModifier. The Modifier builds its SQL strings and column lists once and reuses them for
 * every record.
 */
package com.belraria.accountexport;

import com.belraria.dataexport.DataExport;
import com.belraria.dataexport.DataModifier;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AccountsDataExport {

	/**
	 * Written as the kind of every record that exportAccounts emits.
	 */
	static final String ACCOUNT_KIND = "com.belraria.account:1";

	// the account's services, as the new store names them
	static final String CAPABILITIES = "capabilityProviders";
	static final String CAPABILITY_ID = "id";
	static final String CAPABILITY = "capability";

	private static String getAccountSql() {
		return "SELECT id AS " + DataExport.ID + ", username FROM com_belraria_accounts_Account";
	}

	private static List<Column> getAccountColumns() {
		List<Column> columns = new ArrayList<Column>();
		Column c = Column.create(DataExport.ID, String.class);
		// Marks the aliased id as the record's identifying column; username is a plain value.
		c.setIdColumn(true);
		columns.add(c);
		columns.add(Column.create("username", String.class));
		return columns;
	}

	private static String getAccountTypeSql() {
		return "SELECT T.name AS accountType" +
				" FROM com_belraria_accounts_AccountType T, com_belraria_accounts_Account A" +
				" WHERE T.id = A.com_belraria_accounts_AccountType_id AND A.id = ?";
	}

	private static List<Column> getAccountTypeColumns() {
		List<Column> columns = new ArrayList<Column>();
		columns.add(Column.create("accountType", String.class));
		return columns;
	}

	// the numeric ids of the services joined to the account
	private static String getCapabilitiesSql() {
		return "SELECT com_belraria_accounts_Service_id AS " + CAPABILITY_ID +
				" FROM com_belraria_accounts_Account_Service WHERE com_belraria_accounts_Account_id = ?";
	}

	private static List<Column> getCapabilitiesColumns() {
		List<Column> columns = new ArrayList<Column>();
		// Declared as long, so each capability id comes out as a number, not a string.
		columns.add(Column.create(CAPABILITY_ID, long.class));
		return columns;
	}

	public static void exportAccounts(Database db) throws ActiveRecordException, JSONException, IOException {
		DataExport.exportData(db, ACCOUNT_KIND, getAccountColumns(), getAccountSql(), null, new Modifier());
	}

	private static class Modifier implements DataModifier {
		/**
		 * One handler and one set of queries per Modifier, shared by all records of a single
		 * export run.
		 */
		private final AccountsDataHandler handler = new AccountsDataHandler();
		private final String accountTypeSql = getAccountTypeSql();
		private final List<Column> accountTypeColumns = getAccountTypeColumns();
		private final String capabilitiesSql = getCapabilitiesSql();
		private final List<Column> capabilitiesColumns = getCapabilitiesColumns();

		public void modify(Database db, HashMap<String, Object> record) throws ActiveRecordException {
			// The one-element array gives a slot for the single ? in the query; it is not filled
			// here. Passing null as the last argument means no per-row modifier is used.
			DataExport.collectFirstAssociate(db, record, "accountType", accountTypeSql,
					new Object[] { null }, accountTypeColumns, null);
			DataExport.collectAssociates(db, record, CAPABILITIES, capabilitiesSql,
					new Object[] { null }, capabilitiesColumns, handler.acctTypeModifier);
		}
	}
}
