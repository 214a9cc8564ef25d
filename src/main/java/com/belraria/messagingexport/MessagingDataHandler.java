/*
 * Converts rows read for app preferences, messages and IM login states into export records, each
 * through a DataModifier that edits the row's map in place. Source values sit under
 * underscore-prefixed keys such as _status or _messageType and are turned into plain export
 * fields, and fields not wanted for a record kind are removed. The login-state and IM paths both
 * use convertServiceName, so those modifiers are inner rather than static classes. The message
 * path also reads recipient and part rows by the record's DataExport.AR_ID, through queries
 * defined in MessagingDataExport.
 */
package com.belraria.messagingexport;

import com.belraria.dataexport.DataExport;
import com.belraria.dataexport.DataModifier;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagingDataHandler
{
	/**
	 * Availability codes compared in LoginstateModifier; only the pending value is rewritten, and
	 * it becomes the offline one.
	 */
	final static int LOGINSTATE_AVAILABILITY_OFFLINE = 4;
	final static int LOGINSTATE_AVAILABILITY_PENDING = 5;

	final static String LOGINSTATE_STATE_OFFLINE = "offline";

	/**
	 * Export service names returned by convertServiceName and tested by the modifiers to choose a
	 * record kind.
	 */
	final static String SERVICENAME_AOL       = "type_aim";
	final static String SERVICENAME_GMAIL     = "type_gtalk";
	final static String SERVICENAME_YAHOO     = "type_yahoo";
	final static String SERVICENAME_SKYPE     = "type_skype";

	/**
	 * One instance of each modifier per handler; the modifier classes have no fields, so a single
	 * instance can serve every row.
	 */
	AppPrefsModifier prefsModifier = new AppPrefsModifier();
	MessagingModifier messagesModifier = new MessagingModifier();
	LoginstateModifier loginstateModifier = new LoginstateModifier();

	/**
	 * Maps a source service name, ignoring case, to its export name: "AOL" gives type_aim, "Gmail"
	 * gives type_gtalk, and "SMS" gives "sms", changed only in case. Any other value throws
	 * RuntimeException, and a null argument fails at toLowerCase with NullPointerException, so the
	 * exception reaches whoever called modify.
	 */
	public String convertServiceName( String serviceName )
	{
		serviceName = serviceName.toLowerCase();

		if ( "aol".equals( serviceName ) )
		{
			return SERVICENAME_AOL;
		}
		else if ( "gmail".equals( serviceName ) )
		{
			return SERVICENAME_GMAIL;
		}
		else if ( "sms".equals( serviceName ) ||
				"mms".equals( serviceName ) )
		{
			return serviceName;
		}
		else if ( "yahoo".equals( serviceName ) )
		{
			return SERVICENAME_YAHOO;
		}
		else if ( "skype".equals( serviceName ) )
		{
			return SERVICENAME_SKYPE;
		}
		else
		{
			throw( new RuntimeException( "invalid serviceName=" + serviceName ) );
		}
	}


	private class AppPrefsModifier implements DataModifier
	{
		@Override
		public void modify( Database db, HashMap<String,Object> associate )
				throws ActiveRecordException
		{
			// Unboxing throws NullPointerException if _enableNotificationSound is absent. Codes 0
			// to 3 map to mute, alert, ringtone and vibrate, and any other code, such as 7, falls
			// back to alert.
			int enableNotificationSound = (Integer)associate.get( "_enableNotificationSound" );

			switch (enableNotificationSound)
			{
			case 0:
				associate.put( "notificationSound", "mute" );
				break;
			case 1:
				associate.put( "notificationSound", "alert" );
				break;
			case 2:
				associate.put( "notificationSound", "ringtone" );
				break;
			case 3:
				associate.put( "notificationSound", "vibrate" );
				break;
			default:
				associate.put( "notificationSound", "alert" );
				break;
			}

			String notificationRingtoneName = (String)associate.get( "_notificationRingtoneName" );
			String notificationRingtonePath = (String)associate.get( "_notificationRingtonePath" );

			// The ringtone object is added only when both name and path are non-empty; otherwise
			// the record gets no ringtone key.
			if ( ( notificationRingtoneName != null ) && ( notificationRingtoneName.length() > 0 ) &&
					( notificationRingtonePath != null ) && ( notificationRingtonePath.length() > 0 ) )
			{
				Map<String,String> ringtoneHash = new HashMap<String,String> (2);
				ringtoneHash.put(  "path", notificationRingtonePath  );
				ringtoneHash.put(  "name", notificationRingtoneName  );
				associate.put( "ringtone", ringtoneHash );
			}
		}
	}


	private class LoginstateModifier implements DataModifier
	{
		@Override
		public void modify( Database db, HashMap<String,Object> associate )
				throws ActiveRecordException
		{
			// The stored service name is replaced by its export form before the kind is chosen
			// from it. Yahoo and Skype get their own kinds, and every other service, AOL and Gmail
			// included, shares the libpurple kind.
			String serviceName = convertServiceName( (String) associate.get( "serviceName" ) );

			associate.put( "serviceName", serviceName );

			if ( SERVICENAME_YAHOO.equals( serviceName ) )
			{
				associate.put( DataExport.KIND, "com.belraria.imloginstate.yahoo:1" );
			}
			else if ( SERVICENAME_SKYPE.equals( serviceName ) )
			{
				associate.put( DataExport.KIND, "com.skype.imloginstate:1" );
			}
			else
			{
				associate.put( DataExport.KIND, "com.belraria.imloginstate.libpurple:1" );
			}

			// a pending availability is exported as offline, and the state is always offline
			int availability = ((Integer)associate.get( "availability" )).intValue();

			if ( availability == LOGINSTATE_AVAILABILITY_PENDING )
			{
				associate.put( "availability", LOGINSTATE_AVAILABILITY_OFFLINE );
			}

			associate.put( "state", LOGINSTATE_STATE_OFFLINE );
		}

	}


	private class MessagingModifier implements DataModifier
	{
		@Override
		public void modify( Database db, HashMap<String, Object> associate )
				throws ActiveRecordException
		{
			// The common fields are set first, and then the type-specific writer adds the kind and
			// removes unwanted keys. _messageType is compared case-sensitively, so any value other
			// than exactly SMS, MMS or IM leaves the record with no kind set here.
			setStatus( associate );
			setFolder( db, associate );
			convertMessagingFlags( associate );

			addRecipients( db, associate );

			String messageType = (String)associate.get( "_messageType" );

			if ( "SMS".equals( messageType ) )
			{
				writeSmsMessage( db, associate );
			}
			else if ( "MMS".equals( messageType ) )
			{
				writeMmsMessage( db, associate );
			}
			else if ( "IM".equals( messageType ) )
			{
				writeImMessage( db, associate );
			}
		}

		private void setFolder( Database db, HashMap<String, Object> associate )
		{
			String folderId   = (String)associate.get( "_folderId" );
			// Looks the folder id up in MessagingDataExport.folderTypeHash and stores whatever
			// that lookup returns as folder.
			String folderName = MessagingDataExport.folderTypeHash.get( folderId );
			associate.put( "folder", folderName );
		}

		private void setStatus( HashMap<String, Object> associate )
		{
			// Status 0 is successful, 1 is pending and 3 is permanent-fail; anything else,
			// including 2, is failed.
			int status = (Integer)associate.get( "_status" );

			switch (status)
			{
			case 0:
				associate.put( "status", "successful" );
				break;

			case 1:
				associate.put( "status", "pending" );
				break;

			case 3:
				associate.put( "status", "permanent-fail" );
				break;

			default:
				associate.put( "status", "failed" );
			break;
			}
		}

		private void convertMessagingFlags( HashMap<String, Object> associate )
		{
			Map<String,Boolean> flagsHash = new HashMap<String,Boolean> (3);
			// The integer flags are replaced by a map holding only read, taken from bit 0: flags 5
			// gives read true, and flags 4 gives read false. Unboxing fails with
			// NullPointerException if flags is absent.
			int flags = (Integer) associate.get( "flags" );
			// bit 0 marks the message as read
			flagsHash.put( "read", (( flags & 1) != 0) );
			associate.put( "flags", flagsHash );
		}


		private void addRecipients( Database db, HashMap<String,Object> associate )
				throws ActiveRecordException
		{
			// Recipients are fetched by this record's DataExport.AR_ID.
			Object params []  = { associate.get( DataExport.AR_ID )}; 

			List<HashMap<String,Object>> recipients = 
					Table.sqlReadAllIntoMap( db, MessagingDataExport.recipientColumns, MessagingDataExport.recipientSql, params );

			List<HashMap<String,Object>> mojoRecps = new ArrayList<HashMap<String,Object>> (3);
			boolean fromSet = false;

			for ( HashMap<String,Object> recp : recipients )
			{
				String type = (String)recp.get( "type" );

				// A from row becomes the from field. When several exist, the last one read wins,
				// because each overwrites the previous one. Every other type goes into the to
				// list.
				if ( "from".equals( type ) )
				{
					fromSet = true;
					associate.put( "from", recp );
				}
				else
				{
					mojoRecps.add( recp );
				}
			}

			// without a "from" recipient, the address stored in the _fromAddress column
			// is put into "from"

			if ( ! fromSet )
			{
				String fromAddress = (String)associate.get( "_fromAddress" );

				if ( ( fromAddress != null ) && ( fromAddress.length() > 0 ) )
				{
					HashMap<String,Object> from = new HashMap<String,Object> (1);
					from.put( "addr", fromAddress );
					associate.put( "from", from );
				}
			}

			// The to key is set only when at least one non-from recipient exists, so a message
			// with none has no to key.
			if ( mojoRecps.size() > 0 )
			{
				associate.put( "to", mojoRecps );
			}
		}


		private List<HashMap<String,Object>> getParts( Database db, HashMap<String,Object> associate )
				throws ActiveRecordException
		{
			// Parts are read by the record's DataExport.AR_ID and returned as row maps, in the
			// order the query yields them.
			Object params []  = { associate.get( DataExport.AR_ID )}; 

			List<HashMap<String,Object>> parts = 
					Table.sqlReadAllIntoMap( db, MessagingDataExport.partColumns, MessagingDataExport.partSql, params );

			return( parts );
		}


		private void writeSmsMessage( Database db, HashMap<String,Object> associate )
				throws ActiveRecordException
		{
			associate.put( DataExport.KIND, "com.belraria.smsmessage:1" );
			associate.put( "serviceName", "sms" );

			// SMS records have serviceName overwritten with sms whatever the source held, and
			// summary is dropped.
			associate.remove( "summary" );
		}


		private void writeMmsMessage( Database db, HashMap<String,Object> associate )
				throws ActiveRecordException
		{
			associate.put( DataExport.KIND, "com.belraria.mmsmessage:1" );
			associate.put( "serviceName", "mms" );

			List<HashMap<String,Object>> parts = getParts( db, associate );
			associate.put( "parts", parts );

			Object mmsPriority = associate.get( "_mmsPriority" );

			// Priority is always set: a source value of 128 becomes 4, 130 becomes 2, and any
			// other value or a missing _mmsPriority becomes 0.
			if ( mmsPriority != null )
			{
				switch ((Integer)mmsPriority )
				{
				case 128:
					associate.put( "priority", 4 );
					break;

				case 130:
					associate.put( "priority", 2 );
					break;

				default:
					associate.put( "priority", 0 );
					break;
				}
			}
			else
			{
				associate.put( "priority", 0 );
			}

			// MMS keeps summary but drops callbackNumber and smsType.
			associate.remove( "callbackNumber" );
			associate.remove( "smsType" );
		}


		private void writeImMessage( Database db, HashMap<String, Object> associate )
				throws ActiveRecordException
		{
			// Unlike SMS and MMS, the IM service name comes from the row and goes through
			// convertServiceName. An unknown service therefore throws here, after the common
			// fields were already written into the record.
			String serviceName = convertServiceName( (String)associate.get( "serviceName" ) );

			associate.put( "serviceName", serviceName );

			if ( SERVICENAME_YAHOO.equals( serviceName ) )
			{
				associate.put( DataExport.KIND, "com.belraria.immessage.yahoo:1" );
			}
			else if ( SERVICENAME_SKYPE.equals( serviceName ) )
			{
				associate.put( DataExport.KIND, "com.skype.immessage:1" );
			}
			else
			{
				associate.put( DataExport.KIND, "com.belraria.immessage.libpurple:1" );
			}

			associate.remove( "summary" );
			associate.remove( "callbackNumber" );
			associate.remove( "smsType" );
		}

	}

}
