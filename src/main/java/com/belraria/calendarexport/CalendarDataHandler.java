/*
 * Supplies the per-record DataModifier objects that CalendarDataExport passes to DataExport for
 * calendar, event and prefs rows. CalendarModifier picks a source-specific kind by comparing the
 * row's _class_id with the class ids cached by CalendarDataExport.create. It copies the source's
 * remote identifier into UID and remoteId, then turns byte flags into booleans and null text into
 * empty strings. The static helpers byteToBoolean and nullToString change the record in place and
 * are shared by the modifiers.
 */
package com.belraria.calendarexport;

import com.belraria.dataexport.DataExport;
import com.belraria.dataexport.DataModifier;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;

import java.net.URLDecoder;
import java.util.HashMap;

/** Handler class for performing kind, byte->boolean and null->String conversions on calendar tables. */
public class CalendarDataHandler {

    static final String       UID                = "UID";
    static final String       REMOTEID           = "remoteId";
    final CalendarModifier    calendarModifier   = new CalendarModifier();
    final EventModifier       eventModifier      = new EventModifier();
    final PrefsModifier       prefsModifier      = new PrefsModifier();

    private class CalendarModifier implements DataModifier {
        private final String[] bytes = { "excludeFromAll", "isReadOnly" };
        /**
         * Covers fields selected for every calendar, plus syncKey, which nullToString adds as ""
         * even when the EAS columns are not selected.
         */
        private final String[] nulls = { "color", "externalId", "name", "syncKey" };
        private final String[] nullsCRUD    = { "remoteCalendar" };
        private final String[] nullsGoogle  = { "uid" };
        private final String[] nullsYahoo   = { "ctag", "webDavPath" };

        @Override
        public void modify(Database db, HashMap<String, Object> record) throws ActiveRecordException {
            // The kind branch runs first. The byte and null passes then apply to every class
            // alike.
            modifyCalendarByKind(record);
            byteToBoolean(bytes, record);
            nullToString(nulls, record);
        }

        private void modifyCalendarByKind(HashMap<String, Object> record) throws ActiveRecordException {
            final Long classId = (Long) record.get(CalendarDataExport.CLASS_ID);
            if (classId.longValue() == CalendarDataExport.crudCalendarClassId) {
                // For CRUD calendars, remoteCalendar is copied into UID; remoteId is not set and
                // the kind stays generic.
                final String uid = (String) record.get(nullsCRUD[0]);
                if (uid != null) {
                    record.put(UID, uid);
                }
                nullToString(nullsCRUD, record);
            }
            else if (classId.longValue() == CalendarDataExport.easCalendarClassId) {
                record.put(DataExport.KIND, CalendarDataExport.KIND_CALENDAR_EAS);
                // Replaces the constant 0 selected by the SQL with the literal "${MAX_REV}".
                record.put("lastSyncRev", "${MAX_REV}");
            }
            else if (classId.longValue() == CalendarDataExport.facebookCalendarClassId) {
                record.put(DataExport.KIND, CalendarDataExport.KIND_CALENDAR_FACEBOOK);
            }
            else if (classId.longValue() == CalendarDataExport.googleCalendarClassId) {
                record.put(DataExport.KIND, CalendarDataExport.KIND_CALENDAR_GOOGLE);
                // Google's uid is exported as both UID and remoteId
                final String uid = (String) record.get(nullsGoogle[0]);
                if (uid != null) {
                    record.put(UID, uid);
                    record.put(REMOTEID, uid);
                }
                nullToString(nullsGoogle, record);
            }
            else if (classId.longValue() == CalendarDataExport.yahooCalendarClassId) {
                record.put(DataExport.KIND, CalendarDataExport.KIND_CALENDAR_YAHOO);
                // decode the uid which is really webdavpath
                String uid = (String) record.get(nullsYahoo[1]);
                if (uid != null) {
                    // Percent escapes and + are decoded, so "a%20b+c" becomes "a b c", before the
                    // value goes into UID and remoteId. The webDavPath field itself stays encoded.
                    uid = URLDecoder.decode(uid);
                    record.put(UID, uid);
                    record.put(REMOTEID, uid);
                }
                nullToString(nullsYahoo, record);
            }
        }
    }

    private class PrefsModifier implements DataModifier {
        private final String[] nullsToStrings = { "ringtoneName", "ringtonePath" };

        @Override
        public void modify(Database db, HashMap<String, Object> record) throws ActiveRecordException {
            nullToString(nullsToStrings, record);
        }
    }

    /**
     * Rewrites each key in place, setting it to true only when its value is the byte 1. A value of
     * 0, any other byte, null or a missing key all become false, so every listed key ends up
     * present.
     */
    static void byteToBoolean(String[] keys, HashMap<String, Object> record) {
        if (keys == null || record == null) {
            return;
        }
        int i = keys.length;
        while (i-- > 0) {
            final Byte b = (Byte) record.get(keys[i]);
            record.put(keys[i], b != null && b.byteValue() == (byte) 1);
        }
    }

    /**
     * Only null or missing values are replaced with "". Existing values, including empty strings,
     * are left unchanged.
     */
    static void nullToString(String[] keys, HashMap<String, Object> record) {
        if (keys == null || record == null) {
            return;
        }
        int i = keys.length;
        while (i-- > 0) {
            if (null == record.get(keys[i])) {
                record.put(keys[i], "");
            }
        }
    }
}
