/*
 * Rewrites capability rows during account export. For rows joined under the capabilities field,
 * the numeric capability id is replaced in place by a service name string, and a capability type
 * label is added. The nested modifier works only on the row map it is given, and the static
 * strings supply most of the type labels it writes.
 */
package com.belraria.accountexport;

import com.belraria.dataexport.AssociateModifier;

import java.util.HashMap;

public class AccountsDataHandler {


	/**
	 * Holds one modifier instance per handler; the class is an inner (non-static) class, so it
	 * needs this enclosing instance to be created.
	 */
	AccountTypeServiceModifier acctTypeModifier = new AccountTypeServiceModifier();

	/**
	 * These are the capability type labels written under CAPABILITY, and several ids share one
	 * label; for example, ids -10000000 and -9999997 both get CALENDAR.
	 */
	static String CALENDAR = "CALENDAR";
	static String CONTACTS = "CONTACTS";
	static String MAIL = "MAIL";
	static String TASKS = "TASKS";
	static String MEMOS = "MEMOS";
	static String MESSAGING = "MESSAGING";
	static String SMS = "SMS";
	static String IM = "IM";
	static String PHOTO_UPLOAD = "PHOTO.UPLOAD";
	static String REMOTE_CONTACTS = "REMOTECONTACTS";
	static String VIDEO_UPLOAD = "VIDEO.UPLOAD";
	static String VOICE = "VOICE";


	// Maps numeric capability ids to their service names and capability types.
	private class AccountTypeServiceModifier implements AssociateModifier {

		/**
		 * parentFieldName must be non-null, since equals is called on it; rows under any other
		 * parent field are left untouched.
		 */
		public void modify(String parentFieldName,
		    HashMap<String, Object> joinData) {
			if(parentFieldName.equals(AccountsDataExport.CAPABILITIES)) {
				// The id must be stored as a Long: a missing entry fails on unboxing and any other
				// type fails the cast. So the method must run only once per row, because
				// afterwards the entry holds a String.
				long id = (Long)joinData.get(AccountsDataExport.CAPABILITY_ID);
				// Each branch overwrites CAPABILITY_ID with a String, changing the value's type in
				// the map, and adds CAPABILITY. For example, id -9999999 becomes its contacts
				// service name with type CONTACTS. An id matching no branch keeps its Long and
				// gets no CAPABILITY entry.
				if (id == -10000000L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.google.calendar");
					joinData.put(AccountsDataExport.CAPABILITY, CALENDAR);
				} else if (id == -9999999L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.google.contacts");
					joinData.put(AccountsDataExport.CAPABILITY, CONTACTS);
				} else if (id == -9999997L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.facebook.calendar");
					joinData.put(AccountsDataExport.CAPABILITY, CALENDAR);
				} else if (id == -9999996L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.facebook.contacts");
					joinData.put(AccountsDataExport.CAPABILITY, CONTACTS);
				} else if (id == -9999994L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.facebook.photoupload");
					joinData.put(AccountsDataExport.CAPABILITY, PHOTO_UPLOAD);
				} else if (id == -9999992L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.photobucket.photoupload");
					joinData.put(AccountsDataExport.CAPABILITY, PHOTO_UPLOAD);
				} else if (id == -9999991L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.google.mail");
					joinData.put(AccountsDataExport.CAPABILITY, MAIL);
				} else if (id == -9999990L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.eas.contacts");
					joinData.put(AccountsDataExport.CAPABILITY, CONTACTS);
				} else if (id == -9999989L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.eas.calendar");
					joinData.put(AccountsDataExport.CAPABILITY, CALENDAR);
				} else if (id == -9999988L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.eas.tasks");
					joinData.put(AccountsDataExport.CAPABILITY, TASKS);
				} else if (id == -9999987L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.eas.mail");
					joinData.put(AccountsDataExport.CAPABILITY, MAIL);
				} else if (id == -9999986L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.google.talk");
					joinData.put(AccountsDataExport.CAPABILITY, MESSAGING);
				} else if (id == -9999985L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.aol.aim");
					joinData.put(AccountsDataExport.CAPABILITY, MESSAGING);
				} else if (id == -9999984L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.palmprofile.contacts");
					joinData.put(AccountsDataExport.CAPABILITY, CONTACTS);
				} else if (id == -9999983L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.palmprofile.calendar");
					joinData.put(AccountsDataExport.CAPABILITY, CALENDAR);
				} else if (id == -9999982L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.contacts.sim.SIMContactSaver");
					joinData.put(AccountsDataExport.CAPABILITY, CONTACTS);
				}  else if (id == -9999978L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.mail.Transport");
					joinData.put(AccountsDataExport.CAPABILITY, MAIL);
				}else if (id == -9999977L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.linkedin.contacts");
					joinData.put(AccountsDataExport.CAPABILITY, CONTACTS);
				}else if (id == -9999975L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.yahoo.mail");
					joinData.put(AccountsDataExport.CAPABILITY, MAIL);
				}else if (id == -9999974L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.yahoo.im");
					joinData.put(AccountsDataExport.CAPABILITY, MESSAGING);
				}else if (id == -9999973L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.yahoo.contacts");
					joinData.put(AccountsDataExport.CAPABILITY, CONTACTS);
				} else if (id == -9999971L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.facebook.feed");
					// This type is a literal rather than one of the static labels, and only this
					// id receives it.
					joinData.put(AccountsDataExport.CAPABILITY, "FEED");
				} else if (id == -9999969L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.yahoo.calendar");
					joinData.put(AccountsDataExport.CAPABILITY, CALENDAR);
				}  else if (id == -9999967L) {
					joinData.put(AccountsDataExport.CAPABILITY_ID, "com.belraria.attaddresssync");
					joinData.put(AccountsDataExport.CAPABILITY, CONTACTS);
				}
			}
		}

	}
}
