/*
 * Exports messaging preferences, text and chat messages and IM login states through
 * DataExport.exportData, one pass per record kind. exportMessaging() first rebuilds every column
 * list and SQL string via init(), then reads the IM folders to fill the static folderTypeHash. It
 * then creates a new MessagingDataHandler and runs the exports, passing each one the matching
 * modifier from that handler. Column lists and SQL strings are built in pairs, so a change to one
 * side of a pair needs the matching change on the other. The message and login-state passes are
 * skipped when their tables are absent from the database.
 */
package com.belraria.messagingexport;

import com.belraria.dataexport.DataExport;
import com.belraria.messaging.accounts.IMAccount;
import com.belraria.messaging.data.RichMessage;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class MessagingDataExport {

	/**
	 * Written into every prefs row as the first selected value, and also passed as the kind of
	 * that export.
	 */
	static final String MESSAGING_APP_PREFS_KIND = "com.belraria.app.messagingprefs:1";
	
	static final String MESSAGE_KIND_SMS = "com.belraria.smsmessage:1";
	static final String MESSAGE_KIND_MMS = "com.belraria.mmsmessage:1";
	static final String MESSAGE_KIND_LIBPURPLE = "com.belraria.immessage.libpurple:1";
	static final String LOGINSTATE_KIND_LIBPURPLE = "com.belraria.imloginstate.libpurple:1";
	static final String MESSAGE_KIND_YAHOO = "com.belraria.immessage.yahoo:1";
	static final String LOGINSTATE_KIND_YAHOO = "com.belraria.imloginstate.yahoo:1";
	static final String MESSAGE_KIND_SKYPE = "com.skype.immessage:1";
	static final String LOGINSTATE_KIND_SKYPE = "com.skype.imloginstate:1";
		
	/**
	 * Static column/SQL pairs that init() rebuilds on every exportMessaging() call.
	 */
	static List<Column> appPrefsColumns;
	static String appPrefsSql;
	
	static List<Column> smsMessageColumns;
	static String smsMessageSql;
	
	static List<Column> folderColumns;
	static String folderSql;
	/**
	 * Maps a folder id to "inbox" or "outbox"; rebuilt in exportMessaging() before any export
	 * runs.
	 */
	static HashMap<String, String> folderTypeHash;

	static List<Column> recipientColumns;
	static String recipientSql;
	
	static List<Column> partColumns;
	static String partSql;

	static List<Column> accountColumns;
	static String accountSql;
	
	/**
	 * Replaced by a new handler on each exportMessaging() call; its prefs, messages and loginstate
	 * modifiers are handed to the three exports below.
	 */
	static MessagingDataHandler exportHandler;
	
	public static void init() {
		appPrefsColumns = getAppPrefsColumns();
		appPrefsSql = getDefaultAppPrefsSql();
		
		smsMessageColumns = getSmsMessageColumns();
		smsMessageSql = getSmsMessageSql();
		
		folderColumns = getFolderColumns();
		folderSql = getFolderSql();

		recipientColumns = getRecipientColumns();
		recipientSql = getRecipientSql();
		
		partColumns = getPartColumns();
		partSql = getPartSql();
		
		accountColumns = getAccountColumns();
		accountSql = getAccountSql();
	}

	/**
	 * Order matters: the folder map is filled and the handler created before any exportData call
	 * that receives the handler's modifiers.
	 */
	public static void exportMessaging(Database db) throws ActiveRecordException, JSONException, IOException {
		String folderId, folderType, folderName;
		
		// Rebuilds the static columns and SQL first, so callers need not call init() themselves.
		init();

		List<HashMap<String, Object>> folderList =
			Table.sqlReadAllIntoMap(db, folderColumns, folderSql);
		
		// Sized to the folder count; if a folder id appears twice, the later row's type wins.
		folderTypeHash = new HashMap<String, String>(folderList.size());
		for(HashMap<String,Object> f : folderList)
		{
			folderId = (String) f.get("_id");
			folderName = (String) f.get("name");
			// Case-insensitive substring test: a folder named "Inbox" or "IM inbox" maps to
			// "inbox", while "Sent" or any other name maps to "outbox".
			folderType = (folderName.toLowerCase().contains("inbox")) ? "inbox" : "outbox";
			folderTypeHash.put(folderId, folderType);
		}
		
		//Initialize exportHandler object
		exportHandler = new MessagingDataHandler();
		
		// Prefs are exported unconditionally; the next two exports first check that their model
		// class has a table.
		DataExport.exportData(db, MESSAGING_APP_PREFS_KIND, appPrefsColumns, appPrefsSql, null, exportHandler.prefsModifier);
		
		if (Table.classExists(db, RichMessage.class)) {
			DataExport.exportData(db, MESSAGE_KIND_SMS, smsMessageColumns, smsMessageSql, null, exportHandler.messagesModifier);
		}
		
		// Login states come from Account rows joined to their AccountType and limited to the IM
		// account class.
		if (Table.classExists(db, IMAccount.class)) {
			DataExport.exportData(db, LOGINSTATE_KIND_LIBPURPLE, accountColumns, accountSql, null, exportHandler.loginstateModifier);
		}
	}
	
	/**
	 * Every prefs column is Boolean except the kind, the two ringtone strings, and
	 * _enableNotificationSound, which is read as an Integer.
	 */
	private static List<Column> getAppPrefsColumns() {
		List<Column> columns = new ArrayList<Column>();
		
		Column kind = Column.create(DataExport.KIND, String.class);
		columns.add(kind);
		
		Column supportDelayedRetrievalOption = Column.create("supportDelayedRetrievalOption", Boolean.class);
		columns.add(supportDelayedRetrievalOption);
		
		Column useImmediateMmsRetrieval = Column.create("useImmediateMmsRetrieval", Boolean.class);
		columns.add(useImmediateMmsRetrieval);
		
		Column notificationRingtonePath = Column.create("_notificationRingtonePath", String.class);
		columns.add(notificationRingtonePath);
		
		Column enableNotification = Column.create("enableNotification", Boolean.class);
		columns.add(enableNotification);
		
		Column enableNotificationSound = Column.create("_enableNotificationSound", Integer.class);
		columns.add(enableNotificationSound);
		
		Column notificationRingtoneName = Column.create("_notificationRingtoneName", String.class);
		columns.add(notificationRingtoneName);
		
		Column isHistoryViewSelected = Column.create("isHistoryViewSelected", Boolean.class);
		columns.add(isHistoryViewSelected);
		
		Column showOnlineBuddiesOnly = Column.create("showOnlineBuddiesOnly", Boolean.class);
		columns.add(showOnlineBuddiesOnly);
		
		Column firstUseMode = Column.create("firstUseMode", Boolean.class);
		columns.add(firstUseMode);
		
		return columns;
	}
	
	/**
	 * The kind literal is the first selected value, in the same position as the KIND column, which
	 * also comes first in getAppPrefsColumns.
	 */
	private static String getDefaultAppPrefsSql() {
		String sql = "SELECT " +
			"'" + MESSAGING_APP_PREFS_KIND + "'" + ", " +
			"supportDelayedRetrievalOption AS supportDelayedRetrievalOption" + ", " +
			"useImmediateMmsRetrieval AS useImmediateMmsRetrieval" + ", " +
			"notificationRingtonePath AS _notificationRingtonePath" + ", " +
			"enableNotification AS enableNotification" + ", " +
			"enableNotificationSound AS _enableNotificationSound" + ", " +
			"notificationRingtoneName AS _notificationRingtoneName" + ", " +
			"isHistoryViewSelected AS isHistoryViewSelected" + ", " +
			"showOnlineBuddiesOnly AS showOnlineBuddiesOnly" + ", " +
			"firstUseMode AS firstUseMode" +
			" FROM com_belraria_messaging_data_MessagingPrefs";
		
		return sql;
	}
	
	/**
	 * The 21 columns follow getSmsMessageSql alias for alias and in order, starting with the id
	 * column, which is marked as the record id, and the kind.
	 */
	private static List<Column> getSmsMessageColumns() {
		List<Column> columns = new ArrayList<Column>();
		
		Column id = Column.create(DataExport.ID, String.class);
		id.setIdColumn(true);
		columns.add(id);
		
		Column kind = Column.create(DataExport.KIND, String.class);
		columns.add(kind);
		
		Column messageType = Column.create("_messageType", String.class);
		columns.add(messageType);
		
		Column folderId = Column.create("_folderId", String.class);
		columns.add(folderId);
		
		Column fromAddr = Column.create("_fromAddress", String.class);
		columns.add(fromAddr);	
		
		Column flags = Column.create("flags", Integer.class);
		columns.add(flags);
		
		Column status = Column.create("_status", Integer.class);
		columns.add(status);
		
		Column summary = Column.create("summary", String.class);
		columns.add(summary);
		
		Column timestamp = Column.create("timestamp", Long.class);
		columns.add(timestamp);
		
		Column localTimestamp = Column.create("localTimestamp", Long.class);
		columns.add(localTimestamp);
		
		Column messageText = Column.create("messageText", String.class);
		columns.add(messageText);
		
		Column serviceName = Column.create("serviceName", String.class);
		columns.add(serviceName);
		
		Column callbackNumber = Column.create("callbackNumber", String.class);
		columns.add(callbackNumber);
		
		Column smsType = Column.create("smsType", Integer.class);
		columns.add(smsType);
		
		Column priority = Column.create("priority", Integer.class);
		columns.add(priority);
		
		Column mmsTransactionId = Column.create("_mmsTransactionId", Integer.class);
		columns.add(mmsTransactionId);
		
		Column mmsMessageClass = Column.create("_mmsMessageClass", Integer.class);
		columns.add(mmsMessageClass);
		
		Column mmsMessageId = Column.create("_mmsMessageId", Integer.class);
		columns.add(mmsMessageId);
		
		Column mmsPriority = Column.create("_mmsPriority", Integer.class);
		columns.add(mmsPriority);
		
		Column mmsContentType = Column.create("_mmsContentType", Integer.class);
		columns.add(mmsContentType);
		
		Column attachmentPath = Column.create("_attachmentPath", String.class);
		columns.add(attachmentPath);
		
		return columns;
	}
	
	private static String getSmsMessageSql() {
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT ");
		sql.append("id AS ").append(DataExport.ID).append(", " );
		sql.append("'").append(MESSAGE_KIND_SMS).append("' AS ").append(DataExport.KIND).append(", " );
		sql.append("messageType AS _messageType");
		// Holds the id of a row in the folder table that getFolderSql reads.
		sql.append(", ").append("com_belraria_accounts_ActiveRecordFolder_id AS _folderId");
		sql.append(", ").append("fromAddress AS _fromAddress");
		sql.append(", ").append("flags AS flags");
		sql.append(", ").append("status AS _status");
		sql.append(", ").append("summary AS summary");
		sql.append(", ").append("timeStamp AS timestamp");
		sql.append(", ").append("deviceTimestamp AS localTimestamp");
		sql.append(", ").append("messageText AS messageText");
		sql.append(", ").append("messageServiceName AS serviceName");
		sql.append(", ").append("callbackNumber AS callbackNumber");
		sql.append(", ").append("smsType AS smsType");
		sql.append(", ").append("priority AS priority");
		sql.append(", ").append("mmsTransactionId AS _mmsTransactionId");
		sql.append(", ").append("mmsMessageClass AS _mmsMessageClass");
		sql.append(", ").append("mmsMessageId AS _mmsMessageId");
		sql.append(", ").append("mmsPriority AS _mmsPriority");
		sql.append(", ").append("mmsContentType AS _mmsContentType");
		sql.append(", ").append("uniqueAttachmentFolderName AS _attachmentPath");
		sql.append(" FROM com_belraria_messaging_data_RichMessage");
		// Keeps SMS and MMS rows from any service, but IM rows only from the aol, gmail, yahoo and
		// skype services; an IM row from any other service is left out.
		sql.append(" WHERE (messageType='SMS' OR messageType='MMS' OR (messageType='IM' AND messageServiceName IN ('aol','gmail','yahoo','skype')))");
		
		return sql.toString();
	}
	
/**
 * Folder rows carry the id, name and owning account id; exportMessaging reads only the id and the
 * name.
 */
private static List<Column> getFolderColumns() {
	List<Column> columns = new ArrayList<Column>();
	
	Column id = Column.create(DataExport.ID, String.class);
	columns.add(id);
	
	Column displayName = Column.create("name", String.class);
	columns.add(displayName);
	
	Column accountId = Column.create("accountId", String.class);
	columns.add(accountId);
	
	return columns;
}

private static String getFolderSql() {
	StringBuilder sql = new StringBuilder();
	
	sql.append("SELECT ");
	sql.append("id AS ").append(DataExport.ID);
	sql.append(", ").append("name AS name");
	sql.append(", ").append("com_belraria_accounts_Account_id AS accountId");
	// Only IM folders are read, so folderTypeHash holds entries just for them, in _id order.
	sql.append(" FROM com_belraria_accounts_ActiveRecordFolder WHERE dataType='IM'");
	sql.append(" Order By _id");
	
	return sql.toString();
}

/**
 * Three string columns whose names match the aliases of getRecipientSql.
 */
private static List<Column> getRecipientColumns() {
	List<Column> columns = new ArrayList<Column>();
	Column address = Column.create("addr", String.class);
	columns.add(address);
	
	Column name = Column.create("name", String.class);
	columns.add(name);
	
	Column type = Column.create("type", String.class);
	columns.add(type);
	
	return columns;
}

private static String getRecipientSql() {
	// Reads the recipients of one folder entry, whose id binds to the single ? placeholder; role 0
	// gives 'from', role 1 gives 'to', and any other role, NULL included, falls through COALESCE
	// to 'from'.
	String sql = "SELECT " +
		"address AS addr" + ", " +
		"displayName AS name" + ", " +
		"(COALESCE(CASE WHEN (role=0) THEN 'from' END, CASE WHEN (role=1) THEN 'to' END, 'from')) AS type" +
		" FROM com_belraria_pim_Recipient WHERE com_belraria_pim_FolderEntry_id=?";
	return sql;
}

private static List<Column> getPartColumns() {
	List<Column> columns = new ArrayList<Column>();
	Column path = Column.create("path", String.class);
	columns.add(path);
	
	Column displayName = Column.create("displayName", String.class);
	columns.add(displayName);
	
	Column mimeType = Column.create("mimeType", String.class);
	columns.add(mimeType);
	
	Column size = Column.create("size", Integer.class);
	columns.add(size);
	
	Column contentLoc = Column.create("contentLoc", String.class);
	columns.add(contentLoc);
	
	Column contentId = Column.create("contentId", String.class);
	columns.add(contentId);
	
	Column partText = Column.create("partText", String.class);
	columns.add(partText);

	Column displayOrder = Column.create("displayOrder", String.class);
	columns.add(displayOrder);
	
	return columns;
}

private static String getPartSql() {
	// Reads the parts of one folder entry through the single ? placeholder; partNumber is exported
	// as displayOrder, which its column declares as a String.
	String sql = "SELECT " +
		"uri AS path" + ", " +
		"displayName AS displayName" + ", " +
		"mimeType AS mimeType" + ", " +
		"size AS size" + ", " +
                "location AS contentLoc" + ", " +
		"contentId AS contentId" + ", " +
		"partText AS partText" + ", " +
		"partNumber AS displayOrder" +
		" FROM com_belraria_pim_Part WHERE com_belraria_pim_FolderEntry_id=?";
	return sql;
}

private static List<Column> getAccountColumns() {
	List<Column> columns = new ArrayList<Column>();

	// accountId is marked as the id column of login-state records.
	Column id = Column.create("accountId", String.class);
	id.setIdColumn(true);
	columns.add(id);

	Column username = Column.create("username", String.class);
	columns.add(username);

	Column alias = Column.create("serviceName", String.class);
	columns.add(alias);

	Column availability = Column.create("availability", Integer.class);
	columns.add(availability);

	Column customMessage = Column.create("customMessage", String.class);
	columns.add(customMessage);

	return columns;
}

private static String getAccountSql() {
	StringBuilder sql = new StringBuilder();

	sql.append("SELECT ");
	sql.append("Account.id AS accountId");
	sql.append(", ").append("Account.username AS username");
	sql.append(", ").append("AccountType.domain AS serviceName");
	sql.append(", ").append("Account.availability AS availability");
	sql.append(", ").append("Account.customMessage AS customMessage");
	sql.append(" FROM com_belraria_accounts_Account AS Account");
	// The INNER JOIN drops accounts that have no matching type row; the type's domain is exported
	// as serviceName.
	sql.append(" INNER JOIN com_belraria_accounts_AccountType AS AccountType ON Account.com_belraria_accounts_AccountType_id = AccountType.id");
	// Only IM accounts pass, by an exact string comparison on the account class name.
	sql.append(" WHERE AccountType.accountClass = 'com.belraria.messaging.accounts.IMAccount'");

	return sql.toString();
}
	
}
