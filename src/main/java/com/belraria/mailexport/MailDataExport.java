/*
 * Builds the column layouts and SQL queries that read mail preferences, accounts, folders, emails,
 * recipients and parts from a local database, and passes them to DataExport.exportData along with
 * the modifiers of a MailDataHandler. init fills each static column list and its SQL string from
 * the private getters. exportMails calls init, creates a fresh handler, then exports preferences,
 * accounts, folders and emails in that order, skipping any whose table class is absent. The SMTP,
 * special-folder, outbox, recipient and part queries contain a ? placeholder and so need a bound
 * value when run; exportMails itself runs only the four queries without one.
 */
package com.belraria.mailexport;

import com.belraria.dataexport.DataExport;
import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MailDataExport {
	
	/**
	 * Kind strings label exported records; this one is both the literal first value selected by
	 * each preference query and the kind passed to exportData.
	 */
	static final String EMAIL_APP_PREFS_KIND = "com.belraria.app.email.prefs:1";
	static final String ACCOUNT_KIND = "accountType";
	static final String FOLDER_KIND = "folderType";
	static final String EMAIL_KIND = "com.belraria.email:1";
	static final String TASK_KIND = "com.belraria.task:1";

	// EAS Kinds
	static final String EAS_ACCOUNT_KIND = "com.belraria.eas.account:1";
	static final String EAS_FOLDER_KIND = "com.belraria.folder.eas:1";
	static final String EAS_EMAIL_KIND = "com.belraria.email.eas:1";
	static final String EAS_CONTACT_KIND = "com.belraria.contact.eas:1";
	static final String EAS_EVENT_KIND = "com.belraria.event.eas:1";
	static final String EAS_TASK_KIND = "com.belraria.task.eas:1";

	// IMAP Kinds
	static final String IMAP_ACCOUNT_KIND = "com.belraria.imap.account:1";
	static final String IMAP_FOLDER_KIND = "com.belraria.imap.folder:1";
	static final String IMAP_EMAIL_KIND = "com.belraria.imap.email:1";

	// POP Kinds
	static final String POP_ACCOUNT_KIND = "com.belraria.pop.account:1";
	static final String POP_FOLDER_KIND = "com.belraria.pop.folder:1";
	static final String POP_EMAIL_KIND = "com.belraria.pop.email:1";

	// Account Columns
	static final String ACCOUNT_KIND_COLUMN_NAME = "_accountKind";
	/**
	 * Receives LOWER(H.protocolName), so an IMAP account exports 'imap' here and a POP3 account
	 * 'pop3'.
	 */
	static final String ACCOUNT_DOMAIN_COLUMN_NAME = "_domain";
	static final String NOTIFY_COLUMN_NAME = "_notify";
	static final String PLAY_SOUND_COLUMN_NAME = "_playSound";
	static final String RINGTONE_NAME = "_ringtoneName";
	static final String RINGTONE_PATH = "_ringtonePath";
	// EAS
	static final String EAS_POLICY_KEY = "_policyKey";
	static final String EAS_SYNC_KEY = "_syncKey";
	/**
	 * Filled from the host's domain column, not the account's.
	 */
	static final String EAS_DOMAIN = "_easDomain";
	// POP attributes
	static final String POP_DELETE_FROM_SERVER_FLAG_COLUMN_NAME = "_deleteFromServer";
	/**
	 * Read from the account's deleteAfterSync column.
	 */
	static final String POP_DELETE_ON_DEVICE_FLAG_COLUMN_NAME = "_deleteOnDevice";
	
	// FOLDER
	static final String FOLDER_KIND_COLUMN_NAME = "_folderKind";
	static final String SORT_TYPE_COLUMN = "_sortType";
	/**
	 * Carries a folder's use value in the folder, special-folder and outbox queries alike.
	 */
	static final String FOLDER_TYPE_COLUMN_NAME = "_type";
	// EAS attributes
	static final String EAS_SERVER_PARENT_ID = "_serverParentId";
	// IMAP attributes
	static final String IMAP_SERVER_FOLDER_NAME = "_serverFolderName";
	
	// EMAIL
	static final String EMAIL_KIND_COLUMN_NAME = "_emailKind";
	static final String FLAGS_COLUMN_NAME = "_flags";
	static final String SERVER_UID_COLUMN_NAME = "_serverUid";
	static final String TEXT_CACHE_KEY_COLUMN_NAME = "_textCacheKey";
	static final String TEXT_LOCATION_COLUMN_NAME = "_textLocation";
	static final String HTML_LOCATION_COLUMN_NAME = "_htmlLocation";
	static final String EXTRA_DETAILS_COLUMN_NAME = "_extraDetails";
	// EAS attributes
	static final String SERVER_ID_COLUMN_NAME = "_serverId";

	//Internal Copies
	static final String FOLDER_USE = "_use";
	static final String ORIGINAL_MESSAGE_ID = "_originalMsgId";
	/**
	 * Holds the account id of the email's folder, taken from the joined folder row rather than
	 * from the email itself.
	 */
	static final String EAS_ACCOUNT_ID = "_accountId";
	static final String IMAP_LAST_SYNC_FLAGS = "_lastSyncFlags";
	static final String IMAP_ENVELOPE = "_envelope";

	// IMAP PART
	static final String AUTO_DOWNLOAD_COLUMN_NAME = "_autoDownload";
	static final String IMAP_ENCODING_COLUMN_NAME = "_encoding";
	static final String IMAP_CHARSET_COLUMN_NAME = "_charset";
	/**
	 * Filled from the part's location column.
	 */
	static final String IMAP_EAS_LOCATION_COLUMN_NAME = "_location";
	
	/**
	 * Each column list pairs with the SQL string below it; all stay null until init runs.
	 */
	static List<Column> appPrefsColumns;
	static String appPrefsSql;

	static List<Column> accountColumns;
	static String accountSql;
	
	static List<Column> smtpAccountColumns;
	static String smtpAccountSql;
	
	static List<Column> accountSpecialFolderColumns;
	static String accountSpecialFolderSql;
	
	static String accountOutboxFolderSql;
	
	static List<Column> folderColumns;
	static String folderSql;

	static List<Column> emailColumns;
	static String emailSql;
	
	static List<Column> recipientColumns;
	static String recipientSql;
	
	static List<Column> partColumns;
	static String partSql;

	/**
	 * Replaced on every exportMails call, so modifier state from an earlier export does not carry
	 * over.
	 */
	static MailDataHandler exportHandler;
	
	/**
	 * Every getter only builds new lists or strings, so repeated calls are harmless; a repeat also
	 * puts back the full preference query after exportMails has swapped in the default one.
	 */
	public static void init() {
		appPrefsColumns = getAppPrefsColumns();
		appPrefsSql = getAppPrefsSql();
		
		accountColumns = getAccountColumns();
		accountSql = getAccountSql();
		
		smtpAccountColumns = getSmtpAccountColumns();
		smtpAccountSql = getSmtpAccountSql();
		
		accountSpecialFolderColumns = getAccountSpecialFolderColumns();
		accountSpecialFolderSql = getAccountSpecialFolderSql(); 
		accountOutboxFolderSql = getOutboxFolderSql();
		
		folderColumns = getFolderColumns();
		folderSql = getFolderSql();
		
		emailColumns = getEmailColumns();
		emailSql = getEmailSql();
		
		recipientColumns = getRecipientColumns();
		recipientSql = getRecipientSql();
		
		partColumns = getPartColumns();
		partSql = getPartSql();
	}
	
	public static void exportMails(Database db) throws ActiveRecordException, JSONException, IOException {
	    
	    // Must run before the EmailAccount check below, or appPrefsSql could still hold the
	    // default query from an earlier call even when the account table now exists.
	    init();
	    
		exportHandler = new MailDataHandler();

		// The full preference query reads the account and synthetic-folder tables, so without an
		// EmailAccount table the fixed one-row query is used instead.
		if(!Table.classExists(db, EmailAccount.class)) {
		    appPrefsSql = getDefaultAppPrefsSql();
		}
	    
		// Preferences are exported on every call; only the three queries below depend on their
		// table existing.
		DataExport.exportData(db, EMAIL_APP_PREFS_KIND, appPrefsColumns, appPrefsSql, null, exportHandler.prefsModifier);
		if(Table.classExists(db, EmailAccount.class))
			DataExport.exportData(db, ACCOUNT_KIND, accountColumns, accountSql, null, exportHandler.accountModifier);
		
		if(Table.classExists(db, EmailFolder.class))
			DataExport.exportData(db, FOLDER_KIND,  folderColumns, folderSql, null, exportHandler.folderModifier);
		if(Table.classExists(db, Email.class)) {
			DataExport.exportData(db, EMAIL_KIND,   emailColumns, emailSql, null, exportHandler.emailModifier);
		}
	}

	/**
	 * Four columns: the record kind, the default account id marked as an id column, and two
	 * integer show flags.
	 */
	private static List<Column> getAppPrefsColumns() {
		List<Column> columns = new ArrayList<Column>();
		Column c = null;
		
		c = Column.create(DataExport.KIND, String.class);
		columns.add(c);
		
		c = Column.create("defaultAccountId", String.class);
		c.setIdColumn(true);
		columns.add(c);
		
		c = Column.create("showAllInboxes", Integer.class);
		columns.add(c);
		
		c = Column.create("showAllFlagged", Integer.class);
		columns.add(c);
		
		return columns;
	}
	
	private static String getAppPrefsSql() {
		// The three subqueries are cross-joined, so one default account and one folder of each
		// name give one row; two accounts with defaultAccountFlag = 1 give two rows, and if any
		// subquery is empty the result has no rows and no preference record is exported.
		String sql =  "SELECT '"+
				EMAIL_APP_PREFS_KIND + "', D.id AS defaultAccountId, I.flags AS showAllInboxes, F.flags AS showAllFlagged " +
                "FROM (SELECT id FROM com_belraria_accounts_Account WHERE defaultAccountFlag = 1) D, " + 
                "(SELECT flags FROM com_belraria_mail_SyntheticEmailFolder WHERE name = 'All inboxes') I, " +
                "(SELECT flags FROM com_belraria_mail_SyntheticEmailFolder WHERE name = 'All flagged') F";

		return sql;
	}

	/**
	 * With no FROM clause this always yields exactly one row: a null default account and both show
	 * flags set to 1.
	 */
	private static String getDefaultAppPrefsSql() {
		// Fixed prefs used when there is no EmailAccount table to read from.
		String sql =  "SELECT '"+
				EMAIL_APP_PREFS_KIND + "', null AS defaultAccountId, 1 AS showAllInboxes, 1 AS showAllFlagged";

		return sql;
	}	

	private static List<Column> getAccountColumns() {
		List<Column> columns = new ArrayList<Column>();
		Column c = null;

		// Marked as an id column, unlike the other account columns.
		c = Column.create("accountId", String.class);
		c.setIdColumn(true);
		columns.add(c);

		c = Column.create(ACCOUNT_KIND_COLUMN_NAME, String.class);
		columns.add(c);

		c = Column.create("username", String.class);
		columns.add(c);

		c = Column.create(ACCOUNT_DOMAIN_COLUMN_NAME, String.class);
		columns.add(c);

		c = Column.create("server", String.class);
		columns.add(c);

		c = Column.create("port", Integer.class);
		columns.add(c);

		c = Column.create("encryption", String.class);
		columns.add(c);

		// Notify is read as a Boolean, while play sound stays an Integer.
		c = Column.create(NOTIFY_COLUMN_NAME, Boolean.class);
		columns.add(c);

		c = Column.create(PLAY_SOUND_COLUMN_NAME, Integer.class);
		columns.add(c);

		c = Column.create(RINGTONE_NAME, String.class);
		columns.add(c);

		c = Column.create(RINGTONE_PATH, String.class);
		columns.add(c);

		c = Column.create("realName", String.class);
		columns.add(c);

		c = Column.create("replyTo", String.class);
		columns.add(c);

		c = Column.create("signature", String.class);
		columns.add(c);

		c = Column.create("syncWindowDays", Integer.class);
		columns.add(c);

		c = Column.create("syncFrequencyMins", Integer.class);
		columns.add(c);

		c = Column.create(EAS_POLICY_KEY, String.class);
		columns.add(c);

		c = Column.create(EAS_SYNC_KEY, String.class);
		columns.add(c);

		c = Column.create(EAS_DOMAIN, String.class);
		columns.add(c);
		
		c = Column.create(POP_DELETE_FROM_SERVER_FLAG_COLUMN_NAME, Boolean.class);
		columns.add(c);

		c = Column.create(POP_DELETE_ON_DEVICE_FLAG_COLUMN_NAME, Boolean.class);
		columns.add(c);
		
		return columns;
	}

	/**
	 * The kind is the first non-null CASE: 'EAS', 'IMAP' and 'POP3' map to their account kinds,
	 * and any other protocol name gives a null kind. Port: with ssl = 0 and tls 0 or 1 it is
	 * H.port, with ssl = 1 it is H.sslPort, otherwise null; ssl = 0 with tls = 2 gives null.
	 * Encryption checks ssl first, so ssl = 1 with tls = 1 gives 'ssl', ssl = 0 with tls = 1 gives
	 * 'tls' and the rest 'none'.
	 */
	private static String getAccountSql() {
		// Joins each email account with the host definition of its incoming account.
		String sql = "SELECT "+
				"A.id AS accountId, " +
				"COALESCE(" +
					"CASE WHEN (H.protocolName = 'EAS') THEN " + "'" + EAS_ACCOUNT_KIND 	+ "' END, " +
					"CASE WHEN (H.protocolName = 'IMAP') THEN " + "'" + IMAP_ACCOUNT_KIND 	+ "' END, " +
					"CASE WHEN (H.protocolName = 'POP3') THEN " + "'" + POP_ACCOUNT_KIND 	+ "' END" +
				") AS " 		+ ACCOUNT_KIND_COLUMN_NAME 	+ ", " + 
				"A.username AS username, " +
				"LOWER(H.protocolName) AS " 				+ ACCOUNT_DOMAIN_COLUMN_NAME 				+ ", " +
				"H.hostName AS server, " +
				"COALESCE(" +
					"CASE WHEN (H.ssl = 0 AND (H.tls = 0 OR H.tls = 1)) THEN H.port END, " +
					"CASE WHEN (H.ssl=1) THEN H.sslPort END, " +
					"null) AS port, " +
				"COALESCE(" +
					"CASE WHEN (H.ssl = 1) THEN 'ssl' END, " +
					"CASE WHEN (H.tls=1) THEN 'tls' END, " +
					"'none') AS encryption, " +
				"notify AS " + NOTIFY_COLUMN_NAME + ", " +
				"playSound AS " + PLAY_SOUND_COLUMN_NAME +", " + 
				"ringtoneName AS " + RINGTONE_NAME + ", " +
				"ringtonePath AS " + RINGTONE_PATH + ", " + 
				"A.realName AS realName, " + 
				"A.replyTo AS replyTo, " +
				"signature, " +
				"syncLookback AS syncWindowDays, " +
				"syncFrequencyMins, " + 
				// EAS attributes 
				"policyKey AS " + EAS_POLICY_KEY + ", " + 
				"syncKey AS " + EAS_SYNC_KEY + ", " +
				"H.domain AS " + EAS_DOMAIN + ", " + 
				// POP specific
				"deleteFromServer AS " + POP_DELETE_FROM_SERVER_FLAG_COLUMN_NAME + ", " +
				"deleteAfterSync AS " + POP_DELETE_ON_DEVICE_FLAG_COLUMN_NAME +"" +
			" FROM com_belraria_mail_EmailAccount A, com_belraria_mail_EmailHost H" + 
			" WHERE H.com_belraria_mail_EmailAccountDefinition_IncomingEmailAccount_id = " +
			"A.com_belraria_mail_EmailAccountDefinition_id ";
		
		// The comma join is an inner join, so an account whose definition has no incoming host
		// yields no row, and a definition with two such hosts yields two rows for the same
		// accountId.
		return sql;
	}

	/**
	 * Five plain columns with no id column; username and email both come from the account
	 * username.
	 */
	private static List<Column> getSmtpAccountColumns() {
		List<Column> columns = new ArrayList<Column>();
		Column c = null;
		
		c = Column.create("username", String.class);
		columns.add(c);
		
		c = Column.create("email", String.class);
		columns.add(c);
		
		c = Column.create("server", String.class);
		columns.add(c);
		
		c = Column.create("port", Integer.class);
		columns.add(c);
		
		c = Column.create("encryption", String.class);
		columns.add(c);
		
		return columns;
	}

	/**
	 * Unlike the account query, the host is joined through the account's own host id, and ? is the
	 * linked SMTP account id; port and encryption follow the same ssl-then-tls rules as
	 * getAccountSql.
	 */
	private static String getSmtpAccountSql() {
		String sql = "SELECT " +
				"A.username AS username, " +
				"A.username AS email, " +
				"H.hostName AS server, " +
				"COALESCE(" +
					"CASE WHEN (H.ssl = 0 AND (H.tls = 0 OR H.tls = 1)) THEN H.port END, " +
					"CASE WHEN (H.ssl=1) THEN H.sslPort END, " +
					"null" +
				") AS port, " +
				"COALESCE(" +
					"CASE WHEN (H.ssl = 1) THEN 'ssl' END, " +
					"CASE WHEN (H.tls=1) THEN 'tls' END, " +
					"'none') AS encryption " +
				"FROM com_belraria_mail_EmailAccount A, com_belraria_mail_EmailHost H " + 
					"WHERE H.id = A.com_belraria_mail_EmailHost_id AND " +
					"A.com_belraria_accounts_Account_LinkedSmtpAccount_id=?";
				
		return sql;
	}
	
	/**
	 * An id column plus the integer folder use, matching the aliases of both the special-folder
	 * and the outbox queries.
	 */
	private static List<Column> getAccountSpecialFolderColumns() {
		List<Column> columns = new ArrayList<Column>();
		Column c = null;
		
		c = Column.create(DataExport.ID, String.class);
		c.setIdColumn(true);
		columns.add(c);

		c = Column.create(FOLDER_TYPE_COLUMN_NAME, Integer.class);
		columns.add(c);
		
		return columns;
	}

	/**
	 * ? is the owning account id; only folders whose use equals one of the five MailDataHandler
	 * constants (inbox, drafts, trash, sent, outbox) are returned.
	 */
	private static String getAccountSpecialFolderSql() {
		String sql = "SELECT id AS " + DataExport.ID + ", use AS " + FOLDER_TYPE_COLUMN_NAME +
				" FROM com_belraria_accounts_ActiveRecordFolder" +
				" WHERE com_belraria_accounts_Account_id=? AND (use IN (" + 
					MailDataHandler.FOLDER_INBOX_AR_TYPE 	+ ", " + 
					MailDataHandler.FOLDER_DRAFTS_AR_TYPE 	+ ", " + 
					MailDataHandler.FOLDER_TRASH_AR_TYPE 	+ ", " + 
					MailDataHandler.FOLDER_SENT_AR_TYPE 	+ ", " + 
					MailDataHandler.FOLDER_OUTBOX_AR_TYPE 	+ "" + 
					"))";

		return sql;
	}
	
	/**
	 * Filters only by account, so every EmailFolder of the email account linked to the SMTP
	 * account id bound to ? is returned, each with its use in the type column.
	 */
	private static String getOutboxFolderSql() {
		// The outbox folders are looked up through the email account linked to the given SMTP account.

		String sql = "SELECT id AS " + DataExport.ID + ", use AS " + FOLDER_TYPE_COLUMN_NAME +
				" FROM com_belraria_mail_EmailFolder" +
				" WHERE com_belraria_accounts_Account_id =" + 
				" (SELECT id FROM com_belraria_mail_EmailAccount I" + 
				" WHERE I.com_belraria_accounts_Account_LinkedSmtpAccount_id=?)";

		return sql;

	}
	
	/**
	 * Three columns are marked as ids here: the folder id, the owning account id and the parent
	 * folder id.
	 */
	private static List<Column> getFolderColumns() {
		List<Column> columns = new ArrayList<Column>();
		Column c = null;
		
		c = Column.create(DataExport.ID,  String.class);
		c.setIdColumn(true);
		columns.add(c);

		c = Column.create(DataExport.KIND,  String.class);
		columns.add(c);
		
		c = Column.create("displayName",  String.class);
		columns.add(c);
		
		c = Column.create("accountId", String.class);
		c.setIdColumn(true);
		columns.add(c);
		
		c = Column.create("favorite",  Boolean.class);
		columns.add(c);
		
		// The same sync-key column name as on accounts, here filled from each folder's syncKey.
		c = Column.create(EAS_SYNC_KEY,
				String.class);
		columns.add(c);
		
		c = Column.create("parentId",  String.class);
		c.setIdColumn(true);
		columns.add(c);
		
		c = Column.create("serverId",  String.class);
		columns.add(c);
		
		c = Column.create(EAS_SERVER_PARENT_ID,  String.class);
		columns.add(c);

		c = Column.create(IMAP_SERVER_FOLDER_NAME,  String.class);
		columns.add(c);
		
		c = Column.create(FOLDER_TYPE_COLUMN_NAME,  Integer.class);
		columns.add(c);
		
		c = Column.create(SORT_TYPE_COLUMN,  Integer.class);
		columns.add(c);
	        
		return columns;
	}

	/**
	 * Favorite tests bit 0 of flags: flags = 5 gives 5 & 1 = 1, so true; flags = 4 gives 0, so
	 * false. A folder is skipped only when both its name and marker match, so a user folder named
	 * 'All inboxes' with another syncKey is still exported.
	 */
	private static String getFolderSql() {
		// Virtual folders (All inboxes, All flagged, All unread and the invisible EAS root) are excluded from the export.

		String sql =
		"SELECT id AS " + DataExport.ID + ", " +
				"'" + FOLDER_KIND + "'" + " AS " + DataExport.KIND + ", " +
				"name AS displayName, " +
				"com_belraria_accounts_Account_id AS accountId, " +
				"((flags & (1<<0)) != 0) AS favorite, " +
				"syncKey AS " + EAS_SYNC_KEY + ", " +
				"com_belraria_accounts_ActiveRecordFolder_Folder_Hierarchy_id AS parentId, " + 
				"serverId, " +
				"parentId AS " + EAS_SERVER_PARENT_ID + ", " +
				"folderId AS " + IMAP_SERVER_FOLDER_NAME + ", " +
				"use AS " + FOLDER_TYPE_COLUMN_NAME + ", " +
				"sortType AS " +  SORT_TYPE_COLUMN +
			" FROM com_belraria_mail_EmailFolder" +
			" WHERE " + 
				"(NOT (" +
					"(" +
				     "name='All inboxes' AND " +
				     "syncKey='_All_Inboxes_'" +
				    ") OR (" +  
				     "name='All flagged' AND " +
				     "syncKey='_All_Flagged_'" +
				    ") OR (" +  
				    "name='All unread' AND " +
				    "syncKey='_All_Unread_'" +
				    ") OR (" +  
				    "name='EAS' AND " +
				    "invisible=1 AND " +
				    "serverId='ROOT'" +
				    ")" +
				  "))" +
			" Order By accountId";

		// Ordering by accountId keeps each account's folders together in the output.
		return sql;
	}

	/**
	 * Four id columns: the email id, its folder id, its folder's account id and the id of the
	 * message it replies to.
	 */
	private static List<Column> getEmailColumns() {
		List<Column> columns = new ArrayList<Column>();
		Column c = null;
		
		c = Column.create(DataExport.ID, String.class);
		c.setIdColumn(true);
		columns.add(c);
		
		c = Column.create(DataExport.KIND, String.class);
		columns.add(c);

		c = Column.create(FLAGS_COLUMN_NAME, Integer.class);
		columns.add(c);
		
		// Read from lastSyncedFlags and kept beside the current flags.
		c = Column.create(IMAP_LAST_SYNC_FLAGS, Integer.class);
		columns.add(c);
		
		c = Column.create("folderId", String.class);
		c.setIdColumn(true);
		columns.add(c);
		
		c = Column.create(EAS_ACCOUNT_ID, String.class);
		c.setIdColumn(true);
		columns.add(c);
		
		c = Column.create("subject", String.class);
		columns.add(c);
		
		c = Column.create("summary", String.class);
		columns.add(c);

		// The only Long column, holding the raw timestamp value.
		c = Column.create("timestamp", Long.class);
		columns.add(c);

		c = Column.create(SERVER_ID_COLUMN_NAME, String.class);
		columns.add(c);

		c = Column.create(SERVER_UID_COLUMN_NAME, String.class);
		columns.add(c);		
		
		c = Column.create(TEXT_CACHE_KEY_COLUMN_NAME, String.class);
		columns.add(c);

		c = Column.create(TEXT_LOCATION_COLUMN_NAME, Integer.class);
		columns.add(c);
		
		c = Column.create(HTML_LOCATION_COLUMN_NAME, Integer.class);
		columns.add(c);
		
		c = Column.create(EXTRA_DETAILS_COLUMN_NAME, String.class);
		columns.add(c);
		
		c = Column.create(FOLDER_USE, Integer.class);
		columns.add(c);
		
		c = Column.create("priority",  Integer.class);
		columns.add(c);

		c = Column.create(ORIGINAL_MESSAGE_ID,  String.class);
		c.setIdColumn(true);
		columns.add(c);		
		
		c = Column.create(IMAP_ENVELOPE,  String.class);
		columns.add(c);
		
		return columns;
	}

	/**
	 * Names swap on the way out: E.summary becomes subject and E.previewText becomes summary. The
	 * inner join drops any email whose folder row is missing, and ORDER BY folderId keeps each
	 * folder's emails together.
	 */
	private static String getEmailSql() {
			String sql = "SELECT " +
					"E.id AS " + DataExport.ID  + ", " + 
					"'"+ EMAIL_KIND + "' AS " + DataExport.KIND + ", " +
					"E.flags AS " + FLAGS_COLUMN_NAME + ", " +
					"E.lastSyncedFlags AS " + IMAP_LAST_SYNC_FLAGS + ", " +
					"E.com_belraria_accounts_ActiveRecordFolder_id AS folderId, " +
					"F.com_belraria_accounts_Account_id AS " + EAS_ACCOUNT_ID + ", " +
					"E.summary AS subject, " +
					"E.previewText AS summary, " +
					"E.timestamp, " +
					"E.serverId AS " + SERVER_ID_COLUMN_NAME + ", " +
					"E.uid AS " + SERVER_UID_COLUMN_NAME + ", " +
					"E.textCacheKey AS " + TEXT_CACHE_KEY_COLUMN_NAME + ", " +
					"E.textLocation AS " + TEXT_LOCATION_COLUMN_NAME + ", " +
					"E.htmlLocation AS " + HTML_LOCATION_COLUMN_NAME + ", " +
					"E.extraDetails AS " + EXTRA_DETAILS_COLUMN_NAME + ", " +
					"F.use AS " + FOLDER_USE + ", " +
					"E.priority "  + ", " +
					"E.replyId AS " + ORIGINAL_MESSAGE_ID + ", " +
					"E.envelope AS " + IMAP_ENVELOPE + "" + 
					" FROM com_belraria_mail_Email E, com_belraria_mail_EmailFolder F" + 
					" WHERE E.com_belraria_accounts_ActiveRecordFolder_id = F.id"
					+ " ORDER BY folderId"
					;
				
		// Priority keeps its own column name, so its column entry is simply "priority".
		return sql;
	}
	
	/**
	 * All three recipient columns are strings, including the role label.
	 */
	private static List<Column> getRecipientColumns() {
		List<Column> columns = new ArrayList<Column>();
		Column c = null;
		
		c = Column.create("addr", String.class);
		columns.add(c);
		
		c = Column.create("name", String.class);
		columns.add(c);
		
		c = Column.create("type", String.class);
		columns.add(c);
		
		return columns;
	}
	
	/**
	 * Role 0 to 4 map to from, to, cc, bcc and replyTo; any other value, and a null role, falls
	 * through every CASE to 'from', so role = 7 exports as 'from'. ? is the email's folder-entry
	 * id.
	 */
	private static String getRecipientSql() {
		String sql = "SELECT address AS addr, displayName AS name, (" + 
				"COALESCE(" +
					"CASE WHEN (role=0) THEN 'from' END, " +
					"CASE WHEN (role=1) THEN 'to' END, " +
					"CASE WHEN (role=2) THEN 'cc' END, " +
					"CASE WHEN (role=3) THEN 'bcc' END, " +
					"CASE WHEN (role=4) THEN 'replyTo' END, " +
					"'from')" +
				") AS type FROM com_belraria_mail_EmailRecipient" +
					" WHERE com_belraria_pim_FolderEntry_id=?";

		return sql;
	}

	/**
	 * Ten columns; the IMAP and EAS ones are null where the part row has no such value.
	 */
	private static List<Column> getPartColumns() {
		List<Column> columns = new ArrayList<Column>();
		Column c = null;
		
		c = Column.create("path", String.class);
		columns.add(c);
		
		c = Column.create("type", String.class);
		columns.add(c);
		
		c = Column.create("name", String.class);
		columns.add(c);
		
		// Filled from the part's size column.
		c = Column.create("estimatedSize", Integer.class);
		columns.add(c);
		
		c = Column.create("mimeType", String.class); // e.g. application/pdf
		columns.add(c);
		
		// NOTE: contentId is null for normal attachments and set for inline ones.
		c = Column.create("contentId", String.class);
		columns.add(c);
		
		c = Column.create(IMAP_ENCODING_COLUMN_NAME, String.class); // IMAP
		columns.add(c);

		c = Column.create(IMAP_CHARSET_COLUMN_NAME, String.class); // IMAP
		columns.add(c);
		
		c = Column.create(AUTO_DOWNLOAD_COLUMN_NAME, Integer.class);
		columns.add(c);

		c = Column.create(IMAP_EAS_LOCATION_COLUMN_NAME, String.class); // EAS/IMAP
		columns.add(c);
		
		return columns;
	}
	
	/**
	 * Type checks displayName before contentId: a null displayName gives 'body' even when
	 * contentId is set; displayName 'a.pdf' with no contentId gives 'attachment'; both set gives
	 * 'inline'.
	 */
	private static String getPartSql() {
		String sql = "SELECT uri AS path, COALESCE (" +
				"CASE WHEN (displayName IS NULL) THEN 'body' END, " +
				"CASE WHEN (contentId IS NULL) THEN 'attachment' END, 'inline') AS type, displayName AS name, size AS estimatedSize, " +
				"mimeType AS mimeType, " +
				"contentId AS contentId, " +
				"encoding AS " + IMAP_ENCODING_COLUMN_NAME + ", " +
				"charset AS " + IMAP_CHARSET_COLUMN_NAME + ", " +
				"autoDownload AS " + AUTO_DOWNLOAD_COLUMN_NAME + ", " +
				"location AS " + IMAP_EAS_LOCATION_COLUMN_NAME + "" +
				" FROM com_belraria_pim_Part" + 
				" WHERE com_belraria_pim_FolderEntry_id=?";
		
		// ? is the owning email's folder-entry id, as in the recipient query.
		return sql;
	}
}
