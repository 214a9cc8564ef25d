/*
 * Exports the calendar database as a series of JSON-style objects. These cover folder rows of data
 * type CALENDAR, the calendar preferences rows, every calendar event, and per-account sync keys
 * for the Google and Yahoo! transports. exportCalendars drives the whole run. create checks which
 * source-specific tables exist, caches class ids, and builds column lists and SQL strings whose
 * optional fields depend on those checks. Each query goes to DataExport.exportData with a matching
 * CalendarDataHandler modifier. All of this state is static and shared with CalendarDataHandler,
 * so create must run before any query or modifier.
 */
package com.belraria.calendarexport;

import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.calendar.CalendarPrefs;
import com.belraria.dataexport.DataExport;
import com.belraria.mail.eas.EasCalendar;
import com.belraria.mail.eas.EasEvent;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordCollection;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordExport;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Table;
import com.belraria.pim.CRUDCalendar;
import com.belraria.pim.CRUDCalendarEvent;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.CalendarEventAttendee;
import com.belraria.pim.FacebookCalendar;
import com.belraria.pim.FacebookEvent;
import com.belraria.pim.GoogleCalendar;
import com.belraria.pim.GoogleEvent;
import com.belraria.pim.YahooCalendar;
import com.belraria.pim.YahooEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class CalendarDataExport {

    /**
     * getCalendarSQL selects this kind as a literal for every calendar row. CalendarModifier
     * replaces it for EAS, Facebook, Google and Yahoo! rows, so CRUD rows and rows of any other
     * class keep it.
     */
    private static final String       KIND_CALENDAR = "com.belraria.calendar:1";

    /**
     * The kinds below are package-visible so the modifiers in this package can swap a more
     * specific kind in place of the generic one the SQL selects.
     */
    static final String               KIND_CALENDAR_EAS = "com.belraria.calendar.eas:1";
    static final String               KIND_CALENDAR_FACEBOOK = "com.belraria.calendar.facebook:1";
    static final String               KIND_CALENDAR_GOOGLE = "com.belraria.calendar.google:1";
    static final String               KIND_CALENDAR_YAHOO = "com.belraria.calendar.yahoo:1";
    static final String               KIND_EVENT = "com.belraria.calendarevent:1";
    static final String               KIND_EVENT_CRUD = "com.belraria.calendarevent.crud:1";
    static final String               KIND_EVENT_EAS = "com.belraria.calendarevent.eas:1";
    static final String               KIND_EVENT_FACEBOOK = "com.belraria.calendarevent.facebook:1";
    static final String               KIND_EVENT_GOOGLE = "com.belraria.calendarevent.google:1";
    static final String               KIND_EVENT_YAHOO = "com.belraria.calendarevent.yahoo:1";
    private static final String       KIND_PREFS = "com.belraria.calendarprefs:1";

    static final String               KIND_EAS_FOLDER = "com.belraria.eas.folder:1";

    static final String               EAS_SERVER_ID ="_serverId";
    static final String               EAS_SYNC_KEY ="_syncKey";
    /**
     * Serves as both the SQL alias and the column name for the EAS extraCrap field, so the two
     * names cannot drift apart.
     */
    static final String               EAS_EXTRA_CRAP ="_extraCrap";

    /** Used to map calendar table fields to mojo fields */
    private static CalendarDataHandler dataHandler;

    /** Fields returned by the attendee SQL query */
    static List<Column>               attendeeColumns;

    /** Query to fetch attendees */
    static String                     attendeeSQL;

    /** Fields returned by the calendar SQL query */
    private static List<Column>       calendarColumns;

    /** Query for {@link #calendarColumns} */
    private static String             calendarSQL;

    /** Fields returned by the event SQL query */
    private static List<Column>       eventColumns;

    /** Event query, built the same way as {@link #eventSQL} */
    static String                     eventSourceSQL;

    /** Fields returned by the prefs SQL query */
    private static List<Column>       prefsColumns;

    /** Query for {@link #prefsColumns} */
    private static String             prefsSQL;

    /** Query for {@link #eventColumns} */
    private static String             eventSQL;

    /** True if CRUD calendars exist */
    private static boolean            hasCRUDCalendars;
    /** True if EAS calendars exist */
    private static boolean            hasEASCalendars;
    /** True if EAS events exist */
    private static boolean            hasEASEvents;
    /** True if Google calendars exist */
    private static boolean            hasGoogleCalendars;
    /** True if Google events exist */
    private static boolean            hasGoogleEvents;
    /** True if Yahoo! calendars exist */
    private static boolean            hasYahooCalendars;
    /** True if Yahoo! events exist */
    private static boolean            hasYahooEvents;

    /** Column used to determine class type */
    static final String               CLASS_ID = "_class_id";

    /** Class ID used for ActiveRecord records of type {@link CRUDCalendarEvent} */
    static long                       crudEventClassId;
    /** Class ID used for ActiveRecord records of type {@link EasEvent} */
    static long                       easEventClassId;
    /** Class ID used for ActiveRecord records of type {@link FacebookEvent} */
    static long                       facebookEventClassId;
    /** Class ID used for ActiveRecord records of type {@link GoogleEvent} */
    static long                       googleEventClassId;
    /** Class ID used for ActiveRecord records of type {@link YahooEvent} */
    static long                       yahooEventClassId;

    /** Class ID used for ActiveRecord records of type {@link CRUDCalendar} */
    static long                       crudCalendarClassId;
    /** Class ID used for ActiveRecord records of type {@link EasCalendar} */
    static long                       easCalendarClassId;
    /** Class ID used for ActiveRecord records of type {@link FacebookCalendar} */
    static long                       facebookCalendarClassId;
    /** Class ID used for ActiveRecord records of type {@link GoogleCalendar} */
    static long                       googleCalendarClassId;
    /** Class ID used for ActiveRecord records of type {@link YahooCalendar} */
    static long                       yahooCalendarClassId;

    /**
     * Maps calendar id text to account id text and is filled by mapAccountsToCalendars. destroy
     * does not clear it, so repeated exports add to or overwrite the same entries.
     */
    protected static HashMap<String, String> calendarToAccountMapping = new HashMap<String, String>();

    /** Initialize the necessary data structures */
    public static void create(Database db) throws ActiveRecordException {
        // The has* checks must come first. The get*Columns and get*SQL builders below read these
        // flags to decide which optional fields to add, and both halves of each pair must see the
        // same flags.
        hasCRUDCalendars = Table.classExists(db, CRUDCalendar.class);
        hasEASCalendars  = Table.classExists(db, EasCalendar.class);
        hasEASEvents     = Table.classExists(db, EasEvent.class);
        hasGoogleCalendars = Table.classExists(db, GoogleCalendar.class);
        hasGoogleEvents    = Table.classExists(db, GoogleEvent.class);
        hasYahooCalendars = Table.classExists(db, YahooCalendar.class);
        hasYahooEvents    = Table.classExists(db, YahooEvent.class);

        // These ids are read whether or not the source tables exist. CalendarDataHandler compares
        // them with each record's _class_id to choose per-source handling.
        crudEventClassId       = ActiveRecordCollection.getCollection(CRUDCalendarEvent.class).getClassId();
        crudCalendarClassId    = ActiveRecordCollection.getCollection(CRUDCalendar.class).getClassId();
        easEventClassId        = ActiveRecordCollection.getCollection(EasEvent.class).getClassId();
        easCalendarClassId     = ActiveRecordCollection.getCollection(EasCalendar.class).getClassId();
        facebookEventClassId   = ActiveRecordCollection.getCollection(FacebookEvent.class).getClassId();
        facebookCalendarClassId = ActiveRecordCollection.getCollection(FacebookCalendar.class).getClassId();
        googleEventClassId     = ActiveRecordCollection.getCollection(GoogleEvent.class).getClassId();
        googleCalendarClassId  = ActiveRecordCollection.getCollection(GoogleCalendar.class).getClassId();
        yahooEventClassId      = ActiveRecordCollection.getCollection(YahooEvent.class).getClassId();
        yahooCalendarClassId   = ActiveRecordCollection.getCollection(YahooCalendar.class).getClassId();

        // A new handler is created on every run; exportCalendars passes its modifiers to
        // DataExport.
        dataHandler = new CalendarDataHandler();

        attendeeColumns = getAttendeeColumns();
        attendeeSQL     = getAttendeeSQL();

        calendarColumns = getCalendarColumns();
        calendarSQL     = getCalendarSQL();

        eventColumns    = getEventColumns();
        eventSourceSQL  = getEventSQL();
        eventSQL        = getEventSQL();

        prefsColumns    = getPrefsColumns();
        prefsSQL        = getPrefsSQL();
    }

    /** Cleanup any data structures created */
    private static void destroy() {
        // Only the handler, column lists and SQL are released. The has* flags, class ids and
        // calendarToAccountMapping keep their values until the next create.
        dataHandler     = null;
        attendeeColumns = null;
        attendeeSQL     = null;
        calendarColumns = null;
        calendarSQL     = null;
        eventColumns    = null;
        eventSourceSQL  = null;
        eventSQL        = null;
        prefsColumns    = null;
        prefsSQL        = null;
    }

    /**
     * Fills calendarToAccountMapping from the calendar query, keying each row's "_id" text to its
     * "accountId" text. It relies on create having set calendarColumns and calendarSQL. A read
     * failure is caught and only printed, so the export continues with whatever mapping already
     * existed.
     */
    public static void mapAccountsToCalendars(Database db) {
        List<HashMap<String, Object>> calendars = null;
        try {
            calendars = Table.sqlReadAllIntoMap(db, calendarColumns, calendarSQL);
            for (int i = 0; i < calendars.size(); i++) {
                // String concatenation turns a missing value into the text "null" instead of
                // failing. A repeated id overwrites the earlier entry.
                calendarToAccountMapping.put("" + calendars.get(i).get("_id"),
                        "" + calendars.get(i).get("accountId"));
            }
        } catch (ActiveRecordException ex) {
            System.out.println("Failure mapping accountIds to calendarIds");
        }
    }

    /**
     * Export calendars, calendar preferences, events and sync keys.
     * @param db
     *            Database to export
     * @throws ActiveRecordException
     *             Exception reading db
     * @throws JSONException
     *             Exception converting object to JSON
     * @throws IOException
     *             Exception writing data
     */
    public static void exportCalendars(Database db) throws ActiveRecordException, JSONException, IOException {
        // create must come first because every column list, SQL string and modifier used below is
        // read from the static fields it sets.
        create(db);

        mapAccountsToCalendars(db);

        // Calendars, then prefs, then events are written in this order, each query paired with its
        // own column list and modifier.
        DataExport.exportData(db, KIND_CALENDAR, calendarColumns, calendarSQL, null, dataHandler.calendarModifier);
        DataExport.exportData(db, KIND_PREFS, prefsColumns, prefsSQL, null, dataHandler.prefsModifier);
        DataExport.exportData(db, KIND_EVENT, eventColumns, eventSQL, null, dataHandler.eventModifier);
        exportSyncKeys(db);
        // destroy is reached only when every export step succeeds. An exception leaves the static
        // query state in place.
        destroy();
    }

    /**
     * Get the list of {@link Column}s returned by the attendee SQL query.
     *
     * @return the list of {@link Column}s returned by the attendee SQL query.
     */

    private static List<Column> getAttendeeColumns() {
        List<Column> columns = new ArrayList<Column>();
        columns.add(Column.create("commonName", String.class));
        columns.add(Column.create("email", String.class));
        columns.add(Column.create("organizer", byte.class));
        columns.add(Column.create("participationStatus", String.class));
        return columns;
    }

    /**
     * Get the SQL String used to fetch attendee data.
     *
     * @return the SQL String used to fetch attendee data.
     */

    private static String getAttendeeSQL() {
        final StringBuilder stringBuilder = new StringBuilder("SELECT ");
        // name and status are renamed to commonName and participationStatus so the result keys
        // match getAttendeeColumns.
        stringBuilder
        .append("name AS commonName, email, organizer, status AS participationStatus")
        .append(" FROM ")
        .append(ActiveRecord.tableName(CalendarEventAttendee.class))
        .append(" WHERE com_belraria_pim_CalendarEvent_id = ?");
        return stringBuilder.toString();
    }

    /**
     * Get the list of {@link Column}s returned by the calendar SQL query.
     *
     * @return the list of {@link Column}s returned by the calendar SQL query.
     */

    private static List<Column> getCalendarColumns() {
        // Must mirror getCalendarSQL: every selected alias has a column here with the same name,
        // under the same has* conditions, in the same order.
        List<Column> columns = new ArrayList<Column>();
        columns.add(Column.create(CLASS_ID, long.class));
        columns.add(Column.create(DataExport.KIND, String.class));
        final Column accountIdColumn = Column.create("accountId", String.class);
        accountIdColumn.setIdColumn(true);
        columns.add(accountIdColumn);
        columns.add(Column.create("color", String.class));
        // excludeFromAll and isReadOnly are read as bytes; CalendarModifier later turns them into
        // booleans.
        columns.add(Column.create("excludeFromAll", byte.class));
        columns.add(Column.create("externalId", String.class));
        final Column idColumn = Column.create(DataExport.ID, String.class);
        idColumn.setIdColumn(true);
        columns.add(idColumn);
        columns.add(Column.create("isReadOnly", byte.class));
        columns.add(Column.create("name", String.class));
        columns.add(Column.create("syncSource", String.class));
        if (hasCRUDCalendars) {
            columns.add(Column.create("lastLocalModificationTime", long.class));
            columns.add(Column.create("remoteCalendar", String.class));
        }
        if (hasEASCalendars) {
            columns.add(Column.create("serverId", String.class));
            columns.add(Column.create("syncKey", String.class));
            // serverType, serverParentId and lastSyncRev are constants produced by the SQL, not
            // stored fields.
            columns.add(Column.create("serverType", int.class));
            columns.add(Column.create("serverParentId", String.class));
            columns.add(Column.create("lastSyncRev", int.class));
        }
        if (hasGoogleCalendars) {
            columns.add(Column.create("uid", String.class));
        }
        if (hasYahooCalendars) {
            columns.add(Column.create("ctag", String.class));
            columns.add(Column.create("webDavPath", String.class));
        }
        return columns;
    }

    /**
     * Get the SQL String used to fetch calendar data.
     *
     * @return the SQL String used to fetch calendar data.
     */

    private static String getCalendarSQL() {
        final StringBuilder stringBuilder = new StringBuilder("SELECT ");
        // The kind is selected as a quoted string literal, so every row starts with the generic
        // calendar kind. The account id and id columns are renamed to the names the column list
        // expects.
        stringBuilder
        .append(CLASS_ID)
        .append(", \"").append(KIND_CALENDAR).append("\" AS ").append(DataExport.KIND)
        .append(", com_belraria_accounts_Account_id AS accountId, color, excludeFromAll, externalId")
        .append(", id AS ").append(DataExport.ID)
        .append(", isReadOnly, name, syncSource");
        if (hasCRUDCalendars) {
            stringBuilder.append(", lastLocalModificationTime, remoteCalendar");
        }
        if (hasEASCalendars) {
            // For EAS, every row gets serverType 8 and serverParentId and lastSyncRev 0.
            // CalendarModifier then replaces lastSyncRev on EAS rows with "${MAX_REV}".
            stringBuilder
            .append(", serverId")
            .append(", syncKey")
            .append(", 8 AS serverType")
            .append(", 0 AS serverParentId")
            .append(", 0 AS lastSyncRev");
        }
        if (hasGoogleCalendars) {
            stringBuilder.append(", uid");
        }
        if (hasYahooCalendars) {
            stringBuilder.append(", ctag, webDavPath");
        }
        // Only folders whose dataType is CALENDAR are read, which excludes the table's other
        // folder types.
        stringBuilder.append(" FROM ")
        .append(ActiveRecord.tableName(ActiveRecordFolder.class))
        .append(" WHERE dataType = \"CALENDAR\" ");
        return stringBuilder.toString();
    }

    /**
     * Get the list of {@link Column}s returned by the event SQL query.
     *
     * @return the list of {@link Column}s returned by the event SQL query.
     */

    private static List<Column> getEventColumns() {
        // Must stay aligned with getEventSQL, including the has* guarded blocks. calendarId, id
        // and parentId are the three columns marked as id columns.
        List<Column> columns = new ArrayList<Column>();
        columns.add(Column.create(CLASS_ID, long.class));
        columns.add(Column.create(DataExport.KIND, String.class));
        columns.add(Column.create("alarm", String.class));
        columns.add(Column.create("allDay", byte.class));
        final Column calendarIdColumn = Column.create("calendarId", String.class);
        calendarIdColumn.setIdColumn(true);
        columns.add(calendarIdColumn);
        columns.add(Column.create("dtend", long.class));
        columns.add(Column.create("dtstart", long.class));
        columns.add(Column.create("endValidity", long.class));
        columns.add(Column.create("externalId", String.class));
        columns.add(Column.create("floating", byte.class));
        final Column idColumn = Column.create(DataExport.ID, String.class);
        idColumn.setIdColumn(true);
        columns.add(idColumn);
        columns.add(Column.create("location", String.class));
        columns.add(Column.create("note", String.class));
        columns.add(Column.create("parentDtstart", long.class));
        final Column parentColumn = Column.create("parentId", String.class);
        parentColumn.setIdColumn(true);
        columns.add(parentColumn);
        columns.add(Column.create("rrule", String.class));
        columns.add(Column.create("subject", String.class));
        columns.add(Column.create("tzId", String.class));
        if (hasEASEvents) {
            columns.add(Column.create("guid", String.class));
            columns.add(Column.create("busyStatus", String.class));
            columns.add(Column.create("serverId", String.class));
            columns.add(Column.create(EAS_EXTRA_CRAP, String.class));
        }
        if (hasGoogleEvents) {
            columns.add(Column.create("editUrl", String.class));
        }
        if (hasYahooEvents) {
            columns.add(Column.create("classification", String.class));
            columns.add(Column.create("dtstamp", String.class));
            columns.add(Column.create("etag", String.class));
            columns.add(Column.create("otherIcal", String.class));
            columns.add(Column.create("prodid", String.class));
            columns.add(Column.create("sequence", long.class));
            columns.add(Column.create("status", String.class));
            columns.add(Column.create("transp", String.class));
            columns.add(Column.create("valarm", String.class));
            columns.add(Column.create("webDavPath", String.class));
        }
        return columns;
    }

    /**
     * Get the SQL String used to fetch event data.
     *
     * @return the SQL String used to fetch the event data.
     */

    private static String getEventSQL() {
        final StringBuilder stringBuilder = new StringBuilder("SELECT ");
        // Renames database names to export names: the folder id becomes calendarId, endTimestamp
        // and startTimestamp become dtend and dtstart, originalTimestamp becomes parentDtstart,
        // the parent event id becomes parentId, and timeZoneId becomes tzId.
        stringBuilder
        .append(CLASS_ID)
        .append(", \"").append(KIND_EVENT).append("\" AS ").append(DataExport.KIND)
        .append(", alarm, allDay, com_belraria_accounts_ActiveRecordFolder_id AS calendarId")
        .append(", endTimestamp AS dtend, startTimestamp AS dtstart, endValidity, externalId")
        .append(", floating, id AS ").append(DataExport.ID)
        .append(", location, note, originalTimestamp AS parentDtstart")
        .append(", com_belraria_pim_CalendarEvent_parent_id AS parentId, rrule, subject, timeZoneId AS tzId");
        if (hasEASEvents) {
            stringBuilder.append(", guid");
            stringBuilder.append(", busyStatus");
            // For EAS, eventId is exported as serverId, and extraCrap under the EAS_EXTRA_CRAP
            // alias.
            stringBuilder.append(", eventId AS serverId");
            stringBuilder.append(", extraCrap AS ").append(EAS_EXTRA_CRAP);
        }
        if (hasGoogleEvents) {
            stringBuilder.append(", editUrl");
        }
        if (hasYahooEvents) {
            stringBuilder.append(", classification, dtstamp, etag, otherIcal, prodid, sequence, status").append(", transp, valarm, webDavPath");
        }
        // There is no WHERE clause, so every event row in the table is selected regardless of
        // source.
        stringBuilder.append(" FROM ").append(ActiveRecord.tableName(CalendarEvent.class));
        return stringBuilder.toString();
    }

    /**
     * Get the list of {@link Column}s returned by the prefs SQL query.
     *
     * @return the list of {@link Column}s returned by the prefs SQL query.
     */

    private static List<Column> getPrefsColumns() {
        // There is no class id column, since prefs rows are not split by source. KIND comes first
        // to match the literal selected first in getPrefsSQL.
        List<Column> columns = new ArrayList<Column>();
        columns.add(Column.create(DataExport.KIND, String.class));
        // PrefsModifier converts no bytes, so these byte fields keep their byte values in the
        // export.
        columns.add(Column.create("alarmSoundOn", byte.class));
        columns.add(Column.create("autoDefaultCalId", long.class));
        columns.add(Column.create("backupID", long.class));
        columns.add(Column.create("defaultAllDayEventReminder", String.class));
        columns.add(Column.create("defaultCalId", long.class));
        columns.add(Column.create("defaultEventDuration", long.class));
        columns.add(Column.create("defaultEventReminder", String.class));
        columns.add(Column.create("endTimeOfDay", long.class));
        columns.add(Column.create("isFirstUse", byte.class));
        columns.add(Column.create("ringtoneName", String.class));
        columns.add(Column.create("ringtonePath", String.class));
        columns.add(Column.create("startOfWeek", byte.class));
        columns.add(Column.create("startTimeOfDay", long.class));
        columns.add(Column.create("userChangedStartOfWeek", byte.class));
        return columns;
    }

    /**
     * Get the SQL String used to fetch Preference data.
     *
     * @return the SQL String used to fetch the preference data.
     */

    private static String getPrefsSQL() {
        final StringBuilder stringBuilder = new StringBuilder("SELECT ");
        stringBuilder
        .append("\"").append(KIND_PREFS).append("\" AS ").append(DataExport.KIND)
        .append(", alarmSoundOn, autoDefaultCalId, backupID, defaultAllDayEventReminder, defaultCalId")
        .append(", defaultEventDuration, defaultEventReminder, endTimeOfDay, isFirstUse, ringtoneName")
        .append(", ringtonePath, startOfWeek, startTimeOfDay, userChangedStartOfWeek ");
        stringBuilder.append(" FROM ").append(ActiveRecord.tableName(CalendarPrefs.class));
        return stringBuilder.toString();
    }

    /**
     * Builds a query for calendar folders whose account belongs to the account type named
     * transport, with accountClass com.belraria.accounts.Account. It nests an account-id subquery
     * inside an account-type subquery. With useStatusColumns false only accountId is selected. For
     * example, "Google" with true selects accountId, syncKey and uid where name="Google";
     * transport is inserted between the double quotes exactly as given.
     */
    private static String getSyncKeysSql(String transport, boolean useStatusColumns) {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT com_belraria_accounts_Account_id AS accountId ");
        if (useStatusColumns) {
            stringBuilder.append(",syncKey ").append(",uid ");
        }
        stringBuilder
        .append("FROM com_belraria_accounts_ActiveRecordFolder ")
        .append("WHERE dataType=\"CALENDAR\" AND com_belraria_accounts_Account_id IN (")
        .append("SELECT id FROM com_belraria_accounts_Account ")
        .append("WHERE com_belraria_accounts_accountType_id=(")
        .append("SELECT id ")
        .append("FROM com_belraria_accounts_AccountType ")
        .append("WHERE name=\"")
        .append(transport)
        .append("\" and accountClass=\"com.belraria.accounts.Account\"")
        .append(')')
        .append(')');
        return stringBuilder.toString();
    }

    /**
     * Mirrors getSyncKeysSql for the same flag. accountId is read as a long, which exportSyncKeys
     * casts to Long, and syncKey and uid are added only when hasRemoteId is true.
     */
    private static List<Column> getSyncKeyColumns(boolean hasRemoteId) {
        List<Column> columns = new ArrayList<Column>();
        final Column id = Column.create("accountId", long.class);
        columns.add(id);
        if (hasRemoteId) {
            final Column status = Column.create("syncKey", String.class);
            columns.add(status);
            final Column remoteId = Column.create("uid", String.class);
            columns.add(remoteId);
        }
        return columns;
    }

    /**
     * Writes one object per exported account id for one transport. Folder rows are grouped by the
     * id that ActiveRecordExport.getId returns for their account. Each object gets kind
     * transportKind, initialSync false and modnum set to the literal "${MAX_REV}". With
     * hasRemoteId, the object's syncKey.calendar map gets one entry per calendar, keyed by uid,
     * whose lastModifiedTime is that folder's syncKey value.
     */
    private static void exportSyncKeys(Database db, String transportName, String transportKind,
            boolean hasRemoteId) throws ActiveRecordException, JSONException, IOException {
        final String syncKeysSql = getSyncKeysSql(transportName, hasRemoteId);
        final List<Column> syncKeyColumns = getSyncKeyColumns(hasRemoteId);
        final List<HashMap<String, Object>> records = Table.sqlReadAllIntoMap(db, syncKeyColumns, syncKeysSql);
        final HashMap<String, Object> outJSON = new HashMap<String, Object>();
        // If no folders match, nothing is written for this transport.
        if (records.size() == 0) {
            return;
        }
        for (int i = 0; i < records.size(); ++i) {
            final HashMap<String, Object> syncKeyRecord = records.get(i);
            // The column is typed long, so the value is a Long. Its decimal text is the lookup
            // key; for example, 5 becomes "5".
            final String accountId = ((Long) syncKeyRecord.get("accountId")).toString();
            final String mojoDBId = (String) ActiveRecordExport.getId(accountId);
            // Rows with the same exported id reuse one object. For example, two Google calendars
            // of account 5 both land in the same object.
            HashMap<String, Object> accountInfo = (HashMap<String, Object>) outJSON.get(mojoDBId);
            if (accountInfo == null) {
                accountInfo = new HashMap<String, Object>();
                accountInfo.put("accountId", mojoDBId);
                accountInfo.put("initialSync", Boolean.FALSE);
                accountInfo.put("modnum", "${MAX_REV}");
                accountInfo.put(DataExport.KIND, transportKind);
                outJSON.put(mojoDBId, accountInfo);
            }
            HashMap<String, Object> syncKeys = (HashMap<String, Object>) accountInfo.get("syncKey");
            if (syncKeys == null) {
                syncKeys = new HashMap<String, Object>();
                accountInfo.put("syncKey", syncKeys);
            }
            // Without remote ids, syncKey stays an empty map, so each Yahoo! account is written
            // with an empty syncKey.
            if (hasRemoteId) {
                final String status = (String) syncKeyRecord.get("syncKey");
                final String remoteId = (String) syncKeyRecord.get("uid");
                HashMap<String, Object> allCalendarKeys = (HashMap<String, Object>) syncKeys.get("calendar");
                if (allCalendarKeys == null) {
                    allCalendarKeys = new HashMap<String, Object>();
                    syncKeys.put("calendar", allCalendarKeys);
                }
                final HashMap<String, Object> calendarKey = new HashMap<String, Object>();
                calendarKey.put("lastModifiedTime", status);
                // A later calendar with the same uid replaces the earlier entry.
                allCalendarKeys.put(remoteId, calendarKey);
            }
        }
        // Objects are written only after all rows are grouped. HashMap gives no defined order
        // among accounts.
        final Collection<Object> syncKeyValues = outJSON.values();
        HashMap<String, Object> syncKeyValue;
        for (Object rawSyncKeyValue : syncKeyValues) {
            syncKeyValue = (HashMap<String, Object>) rawSyncKeyValue;
            DataExport.writeObject(syncKeyValue);
        }
    }

    /**
     * Google exports include per-calendar sync keys, while Yahoo! exports only the account
     * entries. Each runs only if create found that transport's calendar table.
     */
    private static void exportSyncKeys(Database db) throws ActiveRecordException, JSONException, IOException {
        if (hasGoogleCalendars) {
            exportSyncKeys(db, "Google", "com.belraria.account.calendar.google:1", true);
        }
        if (hasYahooCalendars) {
            exportSyncKeys(db, "Yahoo!", "com.belraria.account.calendar.yahoo:1", false);
        }
    }
}
