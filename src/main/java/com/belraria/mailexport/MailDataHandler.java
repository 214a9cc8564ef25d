/*
 * Turns rows read from a mail database into export records by rewriting each row map in place,
 * through one DataModifier for app preferences, accounts, folders and emails. The modifiers share
 * two lookup tables: AccountModifier records account id to domain and special-folder id to account
 * id, FolderModifier records every folder it sees, and EmailModifier resolves an email's account
 * domain from its "_arfolderId" through both tables. Accounts must therefore be modified before
 * folders, and folders before emails; otherwise the domain lookup yields null and no
 * domain-specific fields or kind are written. Email body paths are built from an "emails" cache
 * directory found at construction.
 */
package com.belraria.mailexport;

import com.belraria.dataexport.DataExport;
import com.belraria.dataexport.DataModifier;
import com.belraria.mail.Email;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.util.ModifiedUTF7Encoder;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Table;
import com.belraria.pim.Recipient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MailDataHandler {
	/**
	 * Compared against an account's "_domain" value to pick the eas, pop3 or imap branch in each
	 * modifier; any other value gets only the shared conversions.
	 */
	static final String EAS_ACCOUNT_DOMAIN = "eas";		
	static final String IMAP_ACCOUNT_DOMAIN = "imap";
	static final String POP_ACCOUNT_DOMAIN = "pop3";
	
	/**
	 * These AR types are ordinals of EmailFolder.Use, so they are compared with the integer
	 * "_type" and "_use" columns and follow that enum's declaration order.
	 */
	static final int FOLDER_INBOX_AR_TYPE = EmailFolder.Use.INBOX.ordinal();
	static final int FOLDER_DRAFTS_AR_TYPE = EmailFolder.Use.DRAFTS.ordinal();
	static final int FOLDER_TRASH_AR_TYPE = EmailFolder.Use.TRASH.ordinal();
	static final int FOLDER_SENT_AR_TYPE = EmailFolder.Use.SENT.ordinal();
	static final int FOLDER_OUTBOX_AR_TYPE = EmailFolder.Use.OUTBOX.ordinal();
	
	/**
	 * Created once per handler; being inner classes, they read and write this handler's
	 * accountDomains, accountFolders and bodyCacheDir.
	 */
	AppPrefsModifier prefsModifier = new AppPrefsModifier();
	AccountModifier accountModifier = new AccountModifier();
	FolderModifier folderModifier = new FolderModifier();
	EmailModifier emailModifier = new EmailModifier();
	
	static final String BODY_CACHE_LOCATION = "emails";
	/**
	 * Number of bucket subdirectories that getBucketPath spreads cached body files over, by key
	 * hash.
	 */
	static final int BUCKET_COUNT = 20;
	/**
	 * Stays null when the cache directory is absent at construction; getParts then attaches no
	 * "path" to the body part.
	 */
	String bodyCacheDir;
	
	static final String HTML_TEXT_MIME_TYPE = "text/html";
	static final String PLAIN_TEXT_MIME_TYPE = "text/plain";
	
	//map of account AR id to account domain
	Map<String, String> accountDomains = new HashMap<String,String>(5);
	//map of folder AR id to account AR id
	Map<String, String> accountFolders = new HashMap<String,String>(5);
	
	/**
	 * The relative directory is resolved against the process working directory at the moment the
	 * handler is built.
	 */
	public MailDataHandler() {
		File root = new File(BODY_CACHE_LOCATION);
		if (root.exists()) {
			bodyCacheDir = root.getAbsolutePath();
		}		
	}
	
	/**
	 * Returns null when the folder was never recorded or its account has no recorded domain, so
	 * callers fall through every domain branch.
	 */
	private String getAccountDomainFromFolder(String folderARId) {
		String accountARId = accountFolders.get(folderARId);
		if (accountARId == null) {
			return null;
		}
		
		return accountDomains.get(accountARId);
	}
	
	/**
	 * Converts two integer preference columns to booleans in place; each key must hold an Integer,
	 * since unboxing a missing value throws NullPointerException.
	 */
	private class AppPrefsModifier implements DataModifier {

		@Override
		public void modify(Database db, HashMap<String, Object> associate)
				throws ActiveRecordException {
			// Only 1 becomes true: 1 → true, 0 → false, 2 → false.
			int flags = (Integer)associate.get("showAllInboxes");
			associate.put("showAllInboxes", (flags == 1));
			flags = (Integer)associate.get("showAllFlagged");
			associate.put("showAllFlagged", (flags == 1));		
		}

	}
	
	/**
	 * Builds an account record: shared conversions first, then special-folder ids, then fields for
	 * its domain.
	 */
	private class AccountModifier implements DataModifier {

		@Override
		public void modify(Database db, HashMap<String, Object> associate)
				throws ActiveRecordException {
			String arId = (String)associate.get("_araccountId");
			String domain = (String)associate.get("_domain");
			
			// Stored in the handler reached through MailDataExport.exportHandler, while
			// FolderModifier and EmailModifier read their own enclosing handler, so folder and
			// email domains resolve only when both are the same object.
			MailDataExport.exportHandler.accountDomains.put(arId, domain);
			
			associate.put(DataExport.KIND, associate.get("_accountKind"));
			
			convertSyncFrequency(associate);
			
			exportNotifications(associate);
			
			// Must run before addOutboxFolder below, whose outboxFolderId then overwrites any set
			// here.
			addAccountSpecialFolders(db, associate);
			
			// EAS accounts get no SMTP config or separate outbox query; POP and IMAP both receive
			// smtpConfig and an outbox lookup.
			if (EAS_ACCOUNT_DOMAIN.equals(domain)) {
				exportEASData(associate);
			} else if (POP_ACCOUNT_DOMAIN.equals(domain)) {
				exportPOPData(associate);
				exportSmtpConfig(db, associate);
				addOutboxFolder(db, associate);
			} else if (IMAP_ACCOUNT_DOMAIN.equals(domain)) {
				exportSmtpConfig(db, associate);
				addOutboxFolder(db, associate);
			}
		}
		
		/**
		 * Gathers the notification columns into one nested "notifications" map, leaving the
		 * underscored source keys in place.
		 */
		private void exportNotifications(HashMap<String, Object> associate) throws ActiveRecordException {
			HashMap<String, Object> notifications = new HashMap<String, Object>();
			
			notifications.put("enabled", associate.get("_notify"));
			notifications.put("ringtoneName", associate.get("_ringtoneName"));
			notifications.put("ringtonePath", associate.get("_ringtonePath"));
			// Sound codes 0 to 3 map to mute, system, vibrate and ringtone; e.g. 2 → "vibrate",
			// and any code outside 0 to 3 stays "mute".
			int type = (Integer)associate.get("_playSound");
			String typeStr = "mute";
			
			switch (type) {
				case 0:
					typeStr = "mute";
					break;
				case 1:
					typeStr = "system";
					break;
				case 2:
					typeStr = "vibrate";
					break;
				case 3:
					typeStr = "ringtone";
					break;
			}
			
			notifications.put("type", typeStr);
			
			associate.put("notifications", notifications);
		}
		
		/**
		 * Only two sentinel values change: 0 becomes -1 and 1000000 becomes 0; any other value,
		 * e.g. 15, is kept as is.
		 */
		private void convertSyncFrequency(HashMap<String, Object> associate) throws ActiveRecordException {
			String column = "syncFrequencyMins";
			int syncFrequencyMins = (Integer)associate.get(column);
			if (syncFrequencyMins == 0) {
				associate.put(column, -1);
			} else if (syncFrequencyMins == 1000000) {
				associate.put(column, 0);
			}
		}
		
		/**
		 * EAS records carry no port or encryption, and take policy key, sync key and domain from
		 * their underscored columns.
		 */
		private void exportEASData(HashMap<String, Object> associate) throws ActiveRecordException {
			associate.remove("port");
			associate.remove("encryption");
			associate.put("policyKey", associate.get("_policyKey"));
			associate.put("syncKey", associate.get("_syncKey"));
			associate.put("domain", associate.get("_easDomain"));
		}
		
		/**
		 * Copies the two POP delete flags to plain keys; a missing flag is copied as null.
		 */
		private void exportPOPData(HashMap<String, Object> associate) throws ActiveRecordException {
			Boolean deleteFromServerFlag = (Boolean)associate.get("_deleteFromServer");
			associate.put("deleteFromServer", deleteFromServerFlag);
			
			Boolean deleteOnDeviceFlag = (Boolean)associate.get("_deleteOnDevice");
			associate.put("deleteOnDevice", deleteOnDeviceFlag);
		}
		
		/**
		 * Queries the account's special folders and writes each one's id under a key chosen by
		 * folder type; if two rows share a type the later row's id wins.
		 */
		private void addAccountSpecialFolders(Database db, HashMap<String, Object> associate) throws ActiveRecordException {
			String accountARId = (String)associate.get("_araccountId");
			
			Object[] params = {
					accountARId
			};
			
			List<Column> attributes = MailDataExport.accountSpecialFolderColumns;
			String queryString = MailDataExport.accountSpecialFolderSql;
			
			List<HashMap<String, Object>> folders =  Table.sqlReadAllIntoMap(db, attributes, queryString, params);			
			for (HashMap<String, Object> folder : folders) {
				int folderType = ((Integer)folder.get("_type")).intValue();
				Object folderId = folder.get(DataExport.ID);
				String key = null;
						
				if (folderType == FOLDER_DRAFTS_AR_TYPE) { 
					key = "draftsFolderId";
				} else if (folderType == FOLDER_INBOX_AR_TYPE) {
					key = "inboxFolderId";
				} else if (folderType == FOLDER_OUTBOX_AR_TYPE) {
					key = "outboxFolderId";					
				}else if (folderType == FOLDER_SENT_AR_TYPE) {
					key = "sentFolderId";
				}else if (folderType == FOLDER_TRASH_AR_TYPE) {
					key = "trashFolderId";
				}
				
				associate.put(key, folderId);
				
				//record folder
				String folderARId = (String)folder.get(DataExport.AR_ID);
				// Lets EmailModifier later map emails in this folder back to the account.
				accountFolders.put(folderARId, accountARId);				
			}
		}
		
		/**
		 * Sets outboxFolderId from a separate outbox query; with several rows the last one wins,
		 * and with none any earlier value is kept.
		 */
		private void addOutboxFolder(Database db, HashMap<String, Object> associate) throws ActiveRecordException {
			String accountARId = (String)associate.get("_araccountId");
			
			Object[] params = {
					accountARId
			};
			
			List<Column> attributes = MailDataExport.accountSpecialFolderColumns;
			String queryString = MailDataExport.accountOutboxFolderSql;
			
			List<HashMap<String, Object>> folders =  Table.sqlReadAllIntoMap(db, attributes, queryString, params);			
			for (HashMap<String, Object> folder : folders) {
				Object folderId = folder.get(DataExport.ID);
				associate.put("outboxFolderId", folderId);
				
				//record folder
				String folderARId = (String)folder.get(DataExport.AR_ID);
				accountFolders.put(folderARId, accountARId);				
			}
		}		
		
		private void exportSmtpConfig(Database db, HashMap<String, Object> associate) throws ActiveRecordException {
			associate.put("smtpConfig", getSmtpConfig(db, associate));
		}
		
		/**
		 * Uses only the first SMTP row; with no rows an empty map is returned, so smtpConfig is
		 * always present for POP and IMAP accounts.
		 */
		private HashMap<String, Object> getSmtpConfig(Database db, HashMap<String, Object> associate) throws ActiveRecordException {
			Object[] params = {
					associate.get("_araccountId")
			};
			
			List<Column> attributes = MailDataExport.smtpAccountColumns;
			String queryString = MailDataExport.smtpAccountSql;
			
			List<HashMap<String, Object>> configs =  Table.sqlReadAllIntoMap(db, attributes, queryString, params);
			HashMap<String, Object> config = new HashMap<String, Object>();
			
			if (configs.size() > 0) {
				// The returned map is the query row itself, so useSmtpAuth is added to that row.
				config = configs.get(0);
				String username = (String)config.get("username");
				// True only for a non-blank username: "bob" → true, "  " or null → false.
				config.put("useSmtpAuth", (username != null && !username.trim().equals("")) ? true : false);
			}
			
			return config;
		}
	}
	
	private class FolderModifier implements DataModifier {
		/**
		 * Server-side folder type codes written as serverType for EAS folders; 12 covers every
		 * other use.
		 */
		static final int FOLDER_INBOX_SERVER_TYPE = 2;
		static final int FOLDER_DRAFTS_SERVER_TYPE = 3;
		static final int FOLDER_TRASH_SERVER_TYPE = 4;
		static final int FOLDER_SENT_SERVER_TYPE = 5;
		static final int FOLDER_OUTBOX_SERVER_TYPE = 6;		
		static final int FOLDER_GENERIC_MAIL_SERVER_TYPE = 12;
		
		static final String SORT_FIELD = "sortField";
		static final String SORT_DESCENDING = "sortDesc";

		@Override
		public void modify(Database db, HashMap<String, Object> associate)
				throws ActiveRecordException {
			
			String folderARId = (String)associate.get(DataExport.AR_ID); 
			String accountARId = (String)associate.get("_araccountId");
			
			int folderType = ((Integer)associate.get("_type")).intValue();

			// An outbox folder already recorded by the account step keeps that account, since its
			// own "_araccountId" may differ; every other folder records or overwrites its own
			// account.
			if (FOLDER_OUTBOX_AR_TYPE == folderType && accountFolders.containsKey(folderARId)){
				accountARId = accountFolders.get(folderARId);
			} else {
				accountFolders.put(folderARId, accountARId);
			}
			
			convertFolderSortKey(associate);
			
			// An account with no recorded domain matches no branch, so the folder gets no
			// domain-specific kind.
			String accountDomain = accountDomains.get(accountARId);
			
			if (EAS_ACCOUNT_DOMAIN.equals(accountDomain)) {
				exportEASFolder(associate);				
			} else if (IMAP_ACCOUNT_DOMAIN.equals(accountDomain)) {
				exportImapFolder(associate);								
			} else if (POP_ACCOUNT_DOMAIN.equals(accountDomain)) {
				associate.put(DataExport.KIND, "com.belraria.pop.folder:1");
			}			
		}
		
		/**
		 * Sort codes map to field and direction: 0 timestamp descending, 1 timestamp ascending, 2
		 * or 3 sender, 4 or 5 subject, with odd codes descending; any other code leaves both keys
		 * unset.
		 */
		private void convertFolderSortKey(HashMap<String, Object> associate) {
			int orgVal = ((Integer)associate.get("_sortType")).intValue();
			
			if (orgVal == 1) {
				associate.put(SORT_FIELD, "timestamp");
				associate.put(SORT_DESCENDING, false);
			} else if (orgVal == 0) {
				associate.put(SORT_FIELD, "timestamp");
				associate.put(SORT_DESCENDING, true);				
			} else if (orgVal == 2) {
				associate.put(SORT_FIELD, "sender");
				associate.put(SORT_DESCENDING, false);								
			} else if (orgVal == 3) {
				associate.put(SORT_FIELD, "sender");
				associate.put(SORT_DESCENDING, true);								
			} else if (orgVal == 4) {
				associate.put(SORT_FIELD, "subject");
				associate.put(SORT_DESCENDING, false);								
			} else if (orgVal == 5) {
				associate.put(SORT_FIELD, "subject");
				associate.put(SORT_DESCENDING, true);								
			}
		}
		
		/**
		 * Marks the folder as an EAS folder and copies parent id, server type and sync key.
		 */
		private void exportEASFolder(HashMap<String, Object> associate) throws ActiveRecordException {
			associate.put(DataExport.KIND, "com.belraria.folder.eas:1");
			associate.put("serverParentId", associate.get("_serverParentId"));
			associate.put("serverType", getFolderServerType(associate));
			associate.put("syncKey", associate.get("_syncKey"));
			// lastSyncRev is written as this literal text, unexpanded.
			associate.put("lastSyncRev", "${MAX_REV}");
		}
		
		/**
		 * Maps the AR use to a server type: e.g. the SENT ordinal → 5; any use not among the five
		 * special ones → 12.
		 */
		private int getFolderServerType(HashMap<String, Object> associate) {			
			int use = (Integer)associate.get("_type");
			
			if (use == FOLDER_INBOX_AR_TYPE)
				return FOLDER_INBOX_SERVER_TYPE;
			if (use == FOLDER_DRAFTS_AR_TYPE)
				return FOLDER_DRAFTS_SERVER_TYPE;
			if (use == FOLDER_TRASH_AR_TYPE)
				return FOLDER_TRASH_SERVER_TYPE;
			if (use == FOLDER_SENT_AR_TYPE)
				return FOLDER_SENT_SERVER_TYPE;
			if (use == FOLDER_OUTBOX_AR_TYPE)
				return FOLDER_OUTBOX_SERVER_TYPE;			
			
			return FOLDER_GENERIC_MAIL_SERVER_TYPE;
		}
		
		private void exportImapFolder(HashMap<String, Object> associate) throws ActiveRecordException {
			String name = (String)associate.get("displayName");
			// A folder displayed as "outbox" in any letter case gets the plain folder kind rather
			// than the IMAP kind.
			if ("outbox".equalsIgnoreCase(name)) {
				associate.put(DataExport.KIND, "com.belraria.folder:1");
			} else {
				associate.put(DataExport.KIND, "com.belraria.imap.folder:1");
			}
			
			// The server folder name is encoded with modified UTF-7; a null name stays null.
			String folderId = (String)associate.get("_serverFolderName");
			 if (folderId != null) {
				 folderId = ModifiedUTF7Encoder.encode(folderId);
			 }			 
			 
			 // Guarantees a parentId key exists, null when none was read.
			 if (!associate.containsKey("parentId")) {
				 associate.put("parentId", null);
			 }
			 
			 associate.put("serverFolderName", folderId);			
		}
	}
	
	/**
	 * Builds an email record; the steps run in a fixed order because later ones overwrite keys set
	 * by earlier ones.
	 */
	private class EmailModifier implements DataModifier {
		static final String HIGH_PRIORITY = "high";
		static final String NORMAL_PRIORITY = "normal";
		static final String LOW_PRIORITY = "low";
	
		@Override
		public void modify(Database db, HashMap<String, Object> associate)
				throws ActiveRecordException {

			convertMeetingInvitation(associate);
			
			// Sets "flags" from the bit field; the drafts/outbox branch below replaces it.
			convertEmailFlags(associate);
			
			handlePreviewText(associate);
			
			convertEmailPriority(associate);
			
			// Sets from, replyTo and to from recipient rows; for IMAP, convertIMAPEnvelope may
			// later replace to and replyTo, but fills from only when still absent.
			addRecipients(db, associate);
			
			// The same part maps are stored under "parts" and then changed by the domain writers
			// below, so their changes show in the record.
			List<HashMap<String, Object>> parts = getParts(db, associate);
			
			associate.put("parts", parts);
			
			String folderArId = (String)associate.get("_arfolderId");
			String acctDomain = getAccountDomainFromFolder(folderArId);
			
			if (EAS_ACCOUNT_DOMAIN.equals(acctDomain)) {
				writeEasEmail(db, associate, parts);				
			} else if (IMAP_ACCOUNT_DOMAIN.equals(acctDomain)) {
				writeImapEmail(db, associate, parts);								
			} else if (POP_ACCOUNT_DOMAIN.equals(acctDomain)) {
				writePopEmail(db, associate);
			}
			
			int folderType = (Integer)associate.get("_use");
			
			// Drafts and outbox emails get a fixed flag set and a send status; e.g. _flags 0x201
			// gives read true and fatalError true.
			if (folderType == FOLDER_DRAFTS_AR_TYPE || folderType == FOLDER_OUTBOX_AR_TYPE){
				String draftType = "new";
				associate.put("draftType", draftType);
				
				Map<String, Boolean> flagsHash = new HashMap<String,Boolean>(3);
				int flags = ((Integer)associate.get("_flags")).intValue();
				flagsHash.put("read", ((flags & 1) != 0));
				flagsHash.put("editedDraft", true);
				flagsHash.put("editedOriginal", true);
				flagsHash.put("visible", true);
				associate.put("flags", flagsHash);
				
				HashMap<String, Object> sendStatus = new HashMap<String, Object>();
				sendStatus.put("fatalError", ((flags & 0x200) != 0));
				associate.put("sendStatus", sendStatus);
						
				String originalMsgId = (String)associate.get("_originalMsgId");
				if (originalMsgId != null) {
					associate.put("originalMsgId", originalMsgId);
				}
					
			}
		}
		
		/**
		 * Adds meetingInfo only for meeting requests or cancellations, with cancellation checked
		 * last so it wins when both bits are set.
		 */
		private void convertMeetingInvitation(HashMap<String, Object> associate) throws ActiveRecordException {
			int flags = ((Integer)associate.get("_flags")).intValue();
			if (Email.isMeetingRequest(flags) || Email.isMeetingCancel(flags)) {
				HashMap<String, Object> meetingInfo = new HashMap<String, Object>();
				String typeStr = "request";				
				if (Email.isMeetingCancel(flags)) typeStr = "cancellation";				
				meetingInfo.put("type", typeStr);
				try {
					String extraDetailsStr = (String)associate.get("_extraDetails");
					// With empty or missing extra details, meetingInfo holds only its type.
					if (null != extraDetailsStr && extraDetailsStr.length() > 0) {
						JSONObject extraDetailsJson = new JSONObject(extraDetailsStr);
						meetingInfo.put("busyStatus", extraDetailsJson.optInt("busyStatus"));
						// optLong yields 0 for an absent key, so a missing start or end is
						// exported as 0.
						meetingInfo.put("startTime", Long.valueOf(extraDetailsJson.optLong("start")));
						meetingInfo.put("endTime", Long.valueOf(extraDetailsJson.optLong("end")));
						meetingInfo.put("location", extraDetailsJson.optString("location"));
						meetingInfo.put("organizer", extraDetailsJson.optString("organizerEmail"));
						meetingInfo.put("globalObjId", extraDetailsJson.optString("guid"));
						Integer responseRequested = extraDetailsJson.optInt("ResponseRequested");
						// optInt returns 0 for an absent key, so responseRequested is added only
						// when the JSON value is 1.
						if (null != responseRequested && responseRequested.intValue() == 1) {
							meetingInfo.put("responseRequested", true);
						}						
					}
					// Reached only if parsing succeeds; on a JSONException the warning is logged
					// and no meetingInfo is stored.
					associate.put("meetingInfo", meetingInfo);					
				} catch (JSONException e) {
					DataExport.logger.warning("MailDataHandler: Unable to parse extraDetails for meeting");					
				}
			}
		}
		
		private void convertEmailFlags(HashMap<String, Object> associate) {
			int flags = ((Integer)associate.get("_flags")).intValue();				
			Map<String, Boolean> flagsHash = getConvertedFlags(flags);
			
			associate.put("flags", flagsHash);
			
			// Bit 0x100 marks the email as deleted in the export.
			if ((flags & 0x100) != 0) {
				associate.put(DataExport.DEL, Boolean.TRUE);
			}
		}
		
		/**
		 * read is always present; flagged (0x20), replied (8) and forwarded (0x10) appear only
		 * when set; e.g. 0x29 → flagged, read true, replied.
		 */
		private Map<String, Boolean> getConvertedFlags(int flags) {
			Map<String, Boolean> flagsHash = new HashMap<String,Boolean>(3);
			if ((flags & 0x20) != 0) {
				flagsHash.put("flagged", Boolean.TRUE);
			}
			flagsHash.put("read", ((flags & 1) != 0));
			if ((flags & 8) != 0) {
				flagsHash.put("replied", Boolean.TRUE);
			}
			if ((flags & 0x10) != 0) {
				flagsHash.put("forwarded", Boolean.TRUE);
			}
			
			return flagsHash;
		}
		
		/**
		 * Replaces the numeric priority with a word: 1 or 2 → high, 4 or 5 → low, anything else,
		 * such as 3 or 0, → normal.
		 */
		private void convertEmailPriority(HashMap<String, Object> associate) throws ActiveRecordException {
			int priority = (Integer)associate.get("priority");
			
			String mojoValue = NORMAL_PRIORITY;
			if (priority == 2 || priority == 1)
				mojoValue = HIGH_PRIORITY;
			else if (priority == 4 || priority == 5)
				mojoValue = LOW_PRIORITY; 
			
			associate.put("priority", mojoValue);
		}
		
		/**
		 * Decodes four HTML entities in a non-blank summary; &amp; goes last, so "&amp;lt;"
		 * becomes "&lt;", not "<".
		 */
		private void handlePreviewText(HashMap<String, Object> associate) {
			String text = (String)associate.get("summary");
	        String summary = text;
	        if (summary != null && summary.trim().length() > 0) {
	        	if (summary.indexOf("&nbsp;") >= 0) 
	        		summary = summary.replaceAll("&nbsp;", " ");
	        	
	        	if (summary.indexOf("&lt;") >= 0)
	        		summary = summary.replaceAll("&lt;", "<");
	         
	        	if (summary.indexOf("&gt;") >= 0)
	        		summary = summary.replaceAll("&gt;", ">");
	         
	        	if (summary.indexOf("&amp;") >= 0)
	        		summary = summary.replaceAll("&amp;", "&");	       			
	         
	        	associate.put("summary", summary);
	        }
		}

		/**
		 * Recipient rows of type from or replyTo become single entries, where a later row wins;
		 * all other types, whatever their label, go into one "to" list, which is set only when
		 * non-empty.
		 */
		private void addRecipients(Database db, HashMap<String, Object> associate) throws ActiveRecordException {
			Object[] params = {
					associate.get(DataExport.AR_ID)
			};
			
			List<Column> attributes = MailDataExport.recipientColumns;
			String queryString = MailDataExport.recipientSql;
			
			List<HashMap<String, Object>> recipients =  Table.sqlReadAllIntoMap(db, attributes, queryString, params);
			List<HashMap<String, Object>> mojoRecps = new ArrayList<HashMap<String, Object>>(3);
			
			for (HashMap<String, Object> recp : recipients) {
				String type = (String)recp.get("type");
				if ("from".equals(type)) {
					associate.put("from", recp);
				} else if ("replyTo".equals(type)) {
					associate.put("replyTo", recp);					
				} else {
					mojoRecps.add(recp);
				}
			}
			if (mojoRecps.size() > 0) {
				associate.put("to", mojoRecps);
			}
		}
		
		/**
		 * Named parts are kept as attachments; unnamed text parts compete for one body part, and
		 * unnamed non-text parts are dropped.
		 */
		private List<HashMap<String, Object>> getParts(Database db, HashMap<String, Object> associate) throws ActiveRecordException {
			String emailId = (String)associate.get(DataExport.AR_ID);
			Object[] params = {
					emailId
			};
			
			List<Column> attributes = MailDataExport.partColumns;
			String queryString = MailDataExport.partSql;
			List<HashMap<String, Object>> parts =  Table.sqlReadAllIntoMap(db, attributes, queryString, params);
			List<HashMap<String, Object>> mojoParts = new ArrayList<HashMap<String, Object>>();
			
			List<HashMap<String, Object>> textParts = new ArrayList<HashMap<String, Object>>();
			for (HashMap<String, Object> part : parts) {
				String name = (String)part.get("name");
				String mimeType = (String)part.get("mimeType");
				if (name != null) {
					mojoParts.add(part);
				} else if (mimeType != null && mimeType.startsWith("text")) {
					textParts.add(part);
				}
			}
			
			String textCacheKey = (String)associate.get("_textCacheKey");
			
			HashMap<String, Object> textPart = null;
			if (textParts.size() == 1) {
				textPart = textParts.get(0);
			} else if (textParts.size() > 1) {
				boolean added = false;
				for (HashMap<String, Object> part : textParts) {
					String mimeType = (String)part.get("mimeType");
					if (HTML_TEXT_MIME_TYPE.equals(mimeType)) {
						textPart = part;
						added = true;
						break;
					}
				}
				
				if (!added) textPart = textParts.get(0);
			}
			
			// When a cache key exists, the body part gets its cached file path, and its MIME type
			// is made to match the key's extension: a ".html" key on a text/plain part becomes
			// text/html, and a ".txt" key on text/html becomes text/plain.
			if (textCacheKey != null && textPart != null) {
				String mimeType = (String)textPart.get("mimeType");
				
				String partPath = getEmailTextPartPath(textCacheKey);
				if (bodyCacheDir != null) textPart.put("path", partPath);
				
				if (textCacheKey.endsWith(".html") && PLAIN_TEXT_MIME_TYPE.equals(mimeType)) {
					textPart.put("mimeType", HTML_TEXT_MIME_TYPE);
				} else if (textCacheKey.endsWith(".txt") && HTML_TEXT_MIME_TYPE.equals(mimeType)) {
					textPart.put("mimeType", PLAIN_TEXT_MIME_TYPE);
				}
			}
			
			// The body part always comes after the attachments in the returned list.
			if (textPart != null) mojoParts.add(textPart);
			
			return mojoParts;
		}
		
		/**
		 * Builds bodyCacheDir/bucketN/key.
		 */
		private String getEmailTextPartPath(String textCacheKey) {
			return  getBucketPath(textCacheKey) + textCacheKey;
		}
		
		private String getBucketPath(String key) {
			// String.hashCode may be negative and Java's % keeps the sign, so N ranges from -19 to
			// 19; e.g. a hash of 45 gives "bucket5", -45 gives "bucket-5".
			String bucket = "bucket" + Integer.toString(key.hashCode() % BUCKET_COUNT);	
			return bodyCacheDir + "/" + bucket + "/";
		}		
		
		/**
		 * EAS emails take their server and account ids from underscored columns.
		 */
		private void writeEasEmail(Database db, HashMap<String, Object> associate, List<HashMap<String, Object>> parts) throws ActiveRecordException {
			associate.put(DataExport.KIND, "com.belraria.email.eas:1");
			associate.put("serverId", associate.get("_serverId"));
			associate.put("accountId", associate.get("_accountId"));

			//expose each part's location as its file reference
				for (HashMap<String, Object> part : parts) {
					String fileReference = (String)part.get("_location");
					part.put("fileReference", fileReference);
				}		
		}
		
		/**
		 * IMAP emails get uid, a converted lastSyncFlags with the same bit meanings as flags, and
		 * per-part download metadata; each part must carry Integer _autoDownload and estimatedSize
		 * values.
		 */
		private void writeImapEmail(Database db, HashMap<String, Object> associate, List<HashMap<String, Object>> parts) throws ActiveRecordException {
			associate.put(DataExport.KIND, "com.belraria.imap.email:1");
			associate.put("uid", associate.get("_serverUid"));
			associate.put("autoDownload", Boolean.TRUE);
			
			int lastSyncFlags = (Integer)associate.get("_lastSyncFlags");
			associate.put("lastSyncFlags", getConvertedFlags(lastSyncFlags));
			
			for (HashMap<String, Object> part : parts) {
				int autoDownload = (Integer)part.get("_autoDownload");
				part.put("autoDownload", (autoDownload == 1));
				
				String charset = (String)part.get("_charset");
				part.put("charset", charset);
				
				String encoding = (String)part.get("_encoding");
				part.put("encoding", encoding);
				
				String section = (String)part.get("_location");
				part.put("section", section);
			
				int estimatedSize = (Integer)part.get("estimatedSize");
				// The estimated size is exported as the encoded size.
				part.put("encodedSize", estimatedSize);
			}
			
			String envelope = (String)associate.get("_envelope");
			if (envelope != null) {
				convertIMAPEnvelope(db, associate, envelope);
			}
		}
		
		/**
		 * Rebuilds recipients from the stored IMAP envelope; roles 1 to 3 form a new "to" list
		 * that replaces any earlier one, and role 4 sets replyTo.
		 */
		private void convertIMAPEnvelope(Database db, HashMap<String, Object> associate, String envelope) throws ActiveRecordException {
			String msgARId = (String)associate.get(DataExport.AR_ID);
			
			try {
				Email msg = new Email();
				parseImapEnvelope(msg, msgARId, envelope);
				
				List<Recipient> arRecipients = msg.getAddressList();
				List<HashMap<String, Object>> mojoRecipients = new ArrayList<HashMap<String, Object>>();
				Recipient arRep;
				HashMap<String, Object> mojoRep;
				HashMap<String, Object> replyToRep = null;
			
				for (Iterator<Recipient> it = arRecipients.iterator(); it.hasNext();) {
					arRep = it.next();
					mojoRep = new HashMap<String, Object>();
					mojoRep.put("addr", arRep.getAddressString(false));
					mojoRep.put("name", arRep.getDisplayName());
					
					// roles: 0 from, 1 to, 2 cc, 3 bcc, 4 reply-to
					if (arRep.getRole() == 0 && associate.get("from") == null) {
						mojoRep.put("type", "from");
						associate.put("from", mojoRep); 
					} else if (arRep.getRole() == 1) {
						mojoRep.put("type", "to");
						mojoRecipients.add(mojoRep);
					} else if (arRep.getRole() == 2) {
						mojoRep.put("type", "cc");
						mojoRecipients.add(mojoRep);
					} else if (arRep.getRole() == 3) {
						mojoRep.put("type", "bcc");
						mojoRecipients.add(mojoRep);
					} else if (arRep.getRole() == 4) {
						mojoRep.put("type", "replyTo");
						replyToRep = mojoRep;
						associate.put("replyTo", mojoRep);
					}
				}
			
				if (mojoRecipients.size() > 0) {
					associate.put("to", mojoRecipients);
					
					// A reply-to address stands in as sender only when the envelope yielded any
					// to/cc/bcc recipient and no from exists.
					if (replyToRep != null && associate.get("from") == null) {
						HashMap<String, Object> fromRep = new HashMap<String, Object>(replyToRep);
						fromRep.put("type", "from");
						associate.put("from", fromRep);
					}
				}
			} catch (Exception e) {
				DataExport.logger.warning("Unable to parse IMAP envelope to retrieve recipient for email '" + msgARId + "': " + e);
			}
		}
		
		/**
		 * Reads the envelope fields in fixed order, skipping a leading character, two strings and
		 * one list; parser.sent decides whether the first following list becomes role 0 or the
		 * later list becomes role 1, with the other skipped.
		 */
		private void parseImapEnvelope(Email msg, String msgARId, String envelope) {
			ImapParser parser = new ImapParser(envelope);
			Batch batch = null;
			try {
				parser.readChar();
				parser.readString();
				parser.readString();
				parser.readList(true);
				if (parser.sent)
					parser.createRecipients(parser.readList(true), msg, 0, batch);
				 else
					parser.readList(true);
				parser.createRecipients(parser.readList(true), msg, 4, batch);
				if (!parser.sent)
					parser.createRecipients(parser.readList(true), msg, 1, batch);
				else
					parser.readList(true);
				parser.createRecipients(parser.readList(true), msg, 2, batch);
				parser.createRecipients(parser.readList(true), msg, 3, batch);
				// The last two strings become the reply id and message id.
				msg.setReplyId(parser.readString());
				msg.setMessageId(parser.readString());
			} catch (Exception e) {
				DataExport.logger.warning("Unable to parse IMAP envelope to retrieve recipient for email '" + msgARId + "': " + e);
			}
		}
		
		/**
		 * POP emails reuse "_serverId" as serverUid and are marked downloaded.
		 */
		private void writePopEmail(Database db, HashMap<String, Object> associate) throws ActiveRecordException {
			associate.put(DataExport.KIND, "com.belraria.pop.email:1");
			associate.put("serverUid", associate.get("_serverId"));
			associate.put("downloaded", Boolean.TRUE);
		}
	}		
}
