/*
 * Normalizes one calendar event record, a map of column values, for export. The entry point is
 * modify. It converts byte flags to booleans, then tags the record with a kind string and
 * kind-specific fields chosen by its class id. It then adds an accountId, collects the attendee
 * rows into a list, and turns the alarm and recurrence text into nested maps and lists. String
 * defaults for the general fields are applied last. The constructor fills the DOW table and the
 * DOW_ORD pattern, and setRRULEs and its helpers use both of them for every record.
 */
package com.belraria.calendarexport;

import com.belraria.contactexport.DeprecatedImapParser;
import com.belraria.dataexport.AssociateModifier;
import com.belraria.dataexport.DataExport;
import com.belraria.dataexport.DataModifier;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.pim.EasTimezone;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class EventModifier implements DataModifier
{
    /**
     * Passed to collectAssociates for the "attendees" associate. For that name only, it turns the
     * organizer byte into a boolean and a null participationStatus into a string; any other name
     * leaves the row unchanged.
     */
    private class AttendeeModifier implements AssociateModifier
    {
        private final String [] bytes = {"organizer"};
        private final String [] nulls = {"participationStatus"};

        public void modify(String name, HashMap<String, Object> obj)
        {
            if (!"attendees".equals(name)) {
                return;
            }
            CalendarDataHandler.byteToBoolean(bytes, obj);
            CalendarDataHandler.nullToString(nulls, obj);
        }
    }

    /**
     * DOW maps each two-letter day code to a number, from 0 for SU to 6 for SA. setRRULEs uses it
     * for the days in BYDAY and for the WKST value.
     */
    EventModifier()
    {
        DOW = new HashMap<String,Integer>();
        DOW.put("SU", 0);
        DOW.put("MO", 1);
        DOW.put("TU", 2);
        DOW.put("WE", 3);
        DOW.put("TH", 4);
        DOW.put("FR", 5);
        DOW.put("SA", 6);
        //regex for split <number><day of week> types: "20SU" => ("20" groupNum(1), "SU" groupNum(3))
        DOW_ORD = Pattern.compile("([+-]?(\\d)+)*(.+)"); 
    }

    /**
     * Byte columns turned into booleans at the very start of modify, before any kind-specific
     * handling reads the record.
     */
    private final String [] bytes = {"allDay", "floating"};
    /**
     * General columns given string defaults at the end of modify, after the kind handling and the
     * recurrence parsing have run.
     */
    private final String [] nulls = {"externalId", "location", "note", "subject", "tzId"};
    private final String [] nullsEAS = {"guid", "serverId"};
    private final String [] nullsGoogle = {"guid"};
    /**
     * The order matters: modifyByKind reads webDavPath as index 8 of this array, so inserting or
     * reordering entries changes which column becomes the UID.
     */
    private final String [] nullsYahoo = {
        "classification",
        "dtstamp",
        "etag",
        "otherIcal",
        "prodid",
        "status",
        "transp",
        "valarm",
        "webDavPath"
    };
    /**
     * One instance is reused for the attendee rows of every event this modifier handles.
     */
    private final AttendeeModifier attendeeModifier = new AttendeeModifier();
    
    public void modify(Database db, 
                       HashMap<String, Object> obj) 
        throws ActiveRecordException
    {
        CalendarDataHandler.byteToBoolean(bytes, obj);
        modifyByKind(obj);

        // The calendar id is concatenated into a string before the lookup, so a calendarId of 42
        // is looked up under the key "42". A calendar with no mapping gets a null accountId.
        obj.put("accountId", 
                CalendarDataExport.calendarToAccountMapping.get("" + obj.get("calendarId")));

        // The record's active-record id is the only bind parameter given to the attendee query.
        Object [] param = {obj.get(DataExport.AR_ID)};
        DataExport.collectAssociates(db,
                                     obj,
                                     "attendees",
                                     CalendarDataExport.attendeeSQL,
                                     param,
                                     CalendarDataExport.attendeeColumns,
                                     attendeeModifier);

        setAlarms(obj);
        setRRULEs(obj);

        CalendarDataHandler.nullToString(nulls, obj);
    }

    private void modifyByKind(HashMap<String,Object> obj) {
        // _class_id must be a non-null Long, since the cast and unboxing happen before any check.
        // An id that matches none of the four branches leaves the record without a kind.
        long id = (Long) obj.get("_class_id");
        if (id == CalendarDataExport.easEventClassId) {
            obj.put(DataExport.KIND, "com.belraria.calendarevent.eas:1");
            String s = (String)obj.get("tzId");
            // A missing EAS timezone becomes the empty string; otherwise the stored value is
            // converted through EasTimezone to a timezone ID.
            s = (s == null ? "" : new EasTimezone(s).getTimeZoneID());      
            obj.put("tzId", s);

            s = (String)obj.get("busyStatus");
            // An empty or missing busyStatus becomes 0. Any other value must parse as an int,
            // because a NumberFormatException here is not caught in this method.
            obj.put("busyStatus", (null != s && s.length() > 0) ? Integer.parseInt(s) : 0);
            s = (String)obj.get("_extraCrap");

            // _extraCrap holds alternating key and value strings. Each pair is read with
            // readString, and a NIL key returns null and ends the loop. A parse error in one pair
            // is logged, and the loop goes on while more() reports unread input.
            if ((null != s) && (s.length() > 0)) {
                DeprecatedImapParser c = new DeprecatedImapParser(s);
                while (c.more())
                {
                    try {
                        String key = c.readString();
                        String value = c.readString();

                        if (key == null) {
                            break;
                        }
                        // CalendarSensitivity is stored as an int, and only when it is non-empty.
                        // CalDTStamp and MeetingStatus are copied as strings, null included.
                        if (key.equals("CalendarSensitivity") && (null != value) && (value.length() > 0)) {
                            obj.put("sensitivity", Integer.parseInt(value));
                        }
                        if (key.equals("CalDTStamp")) {
                            obj.put("dtstamp", value);
                        }
                        if (key.equals("MeetingStatus")) {
                            obj.put("meetingStatus", value);
                        }
                    }catch (Exception e) {
                        DataExport.logger.warning("EventModifier: Error parsing extraC field");
                    }
                }
            }
            CalendarDataHandler.nullToString(nullsEAS, obj);
        }
        else if (id == CalendarDataExport.facebookEventClassId) {
            obj.put(DataExport.KIND, "com.belraria.calendarevent.facebook:1");
        }
        else if (id == CalendarDataExport.googleEventClassId) {
            obj.put(DataExport.KIND, "com.belraria.calendarevent.google:1");
            // guid gets its string default before it is read, and then it is copied to remoteId.
            CalendarDataHandler.nullToString(nullsGoogle, obj);
            String s = (String)obj.get(nullsGoogle[0]);
            if(null != s) {
                //the guid is exported as remoteId
                obj.put("remoteId", s);
            }
        }
        else if (id == CalendarDataExport.yahooEventClassId) {
            obj.put(DataExport.KIND, "com.belraria.calendarevent.yahoo:1");
            CalendarDataHandler.nullToString(nullsYahoo, obj);
            String s = (String)obj.get(nullsYahoo[8]); //webDavPath
            if(null != s) {
                // put the UID:
                s = URLDecoder.decode(s);
                obj.put("UID", s);
                obj.put("remoteId", s);
            }
        }
    }

    /**
     * Produces a list that holds at most one alarm. A null alarm becomes an empty list. A value
     * such as "-PT15M" becomes [{"alarmTrigger":{"value":"-PT15M","valueType":"DURATION"}}].
     */
    private void setAlarms(HashMap<String, Object> obj) {
        String alarm = (String) obj.get("alarm");
        if (alarm == null) {
            obj.put("alarm", new ArrayList<HashMap<String, Object>>());
        } else {
            HashMap<String,Object> alarmMap = new HashMap<String,Object>();
            alarmMap.put("value", alarm);
            alarmMap.put("valueType", "DURATION");

            HashMap<String, Object> alarmTrigger = new HashMap<String, Object>();
            alarmTrigger.put("alarmTrigger", alarmMap);
          
            ArrayList<HashMap<String, Object>> alarmAr = new ArrayList<HashMap<String, Object>>();
            alarmAr.add(alarmTrigger);
            obj.put("alarm", alarmAr); 
        }

    }
    /**
     * Scans the whitespace-separated tokens of the iCal text for ones that contain EXDATE. Each
     * such token's dates, taken after the first ':' that follows the keyword, are split on commas
     * and added in reverse. For example, "EXDATE:A,B" yields ["B","A"]. If no ':' follows, the
     * whole token is kept as a single date.
     */
    private void setEXDates(String icalProps, HashMap<String, Object> obj) {
        ArrayList<String> exDates = new ArrayList<String>();
    
        //Read EXDATEs
        StringTokenizer tokens = new StringTokenizer(icalProps);
        String token = null;
        String exdate = null;
        String [] dates = null;
        int idx;
        while (tokens.hasMoreTokens()) {
            token = tokens.nextToken();
            idx = token.indexOf("EXDATE");

            if (idx == -1) continue;
            exdate = token.substring(token.indexOf(":", idx) + 1);
            dates = exdate.split(",");
            for (int i = dates.length; i-->0;) {
                exDates.add(dates[i]);
            }
        }
        
        //Add EXDATEs to the record
        if (exDates.size() > 0) {
            obj.put("exdates", exDates);
        }
    }
    /**
     * Adds a RRule structure whose values are a comma separated list
     * of ordinals.
     * The HashMap is of the format:
     * {
     * "ruleType":"<type of rule e.g. BYMONTH>",
     * "ruleValue":[{"ord":<ordinal as Number>}, ...]
     * }
     * 
     * @param part - keyword identifying the type of RRULE
     * @param idx - position of the keyword in s
     * @param s - rule part to parse as numbers
     * @param rules - list the rule is added to
     */


    private void setOrdinal(String part, int idx, String s, ArrayList<Object> rules)
    {
        // Skips the keyword and its '='. For part "BYMONTH" and token "BYMONTH=1,6" with idx 0,
        // the offset is 8, which leaves "1,6".
        int massagedIdx = part.length() + 1;

        HashMap<String,Object> rule = new HashMap<String,Object>();
        //NOTE: modify this if a rule has more modifier types
        ArrayList<HashMap<String, Integer>> ruleValueAr = new ArrayList<HashMap<String,Integer>>();
        String[] substrAr = s.substring(idx + massagedIdx).split(",");
        HashMap<String, Integer> order = null;
        // Values are walked from last to first, so "1,6" becomes [{"ord":6},{"ord":1}]. An entry
        // that is not an int is reported on stderr and left out, so "BYMONTH=" yields an empty
        // ruleValue list.
        for (int i = substrAr.length; i-->0; ) {
            try {
                order = new HashMap<String, Integer>();
                order.put("ord", Integer.parseInt(substrAr[i]));
                ruleValueAr.add(order);
            }catch(NumberFormatException e) {
                System.err.println("Error parsing ord integer from: " + substrAr[i] + " of " + s);
            }
        }


        rule.put("ruleType", part);
        rule.put("ruleValue", ruleValueAr);

        rules.add(rule);
    }
    
    private final Pattern DOW_ORD;
    private final HashMap<String,Integer> DOW;
    
    /**
     * Converts the iCal "rrule" string of the record into a structure compatible
     * with the "rrule" value of the calendar json object. EXDATEs are stored
     * as "exdates" of the record; the RRULE parts become "freq", "interval",
     * "count", "wkst" and a list of "rules" of the format:
     * {
     * "ruleType":"<type of rule e.g. BYDAY>",
     * "ruleValue":[{"ord":<optional Number>,"day":<day of week as Number>}, ...]
     * }
     * 
     * @param obj - the event record
     */
    private void setRRULEs(HashMap<String, Object> obj)
    {
        // Does nothing when the record has no rrule string. Otherwise the raw string is read for
        // EXDATEs first, and only then is "rrule" in the record replaced by the new map, since
        // setEXDates needs the original text.
        String s = (String) obj.get("rrule");
        if (s != null) {

            HashMap<String, Object> rrule = new HashMap<String, Object>();
            setEXDates(s, obj);

            Long endValidity = (Long)obj.get("endValidity");
            // Long.MAX_VALUE marks an open-ended series, so it becomes a null "until". The value
            // moves into the rule, and endValidity is removed from the record.
            if (endValidity == Long.MAX_VALUE) endValidity = null;
            rrule.put("until", endValidity);
            obj.remove("endValidity");
            obj.put("rrule", rrule);

            //Read RRULE pairs
            StringTokenizer tokens = new StringTokenizer(s);
            int idx = -1;
            String token = null;
            String key = null;
            String value = null;
            String rrs = null;
            String [] rrsp = null;
            ArrayList<Object> rruleValues = null;
            ArrayList<HashMap<String, Integer>> weekdayAr = null;
            HashMap<String, Object> rruleElem = null;
            HashMap<String, Integer> weekdayCol = null;
            Matcher orm = null;

            // Only the first whitespace-separated token that contains RRULE is parsed. Its text
            // after the first ':' is split on ';'. For example, "RRULE:FREQ=WEEKLY;INTERVAL=2"
            // becomes ["FREQ=WEEKLY","INTERVAL=2"].
            while (tokens.hasMoreTokens()) {
                token = tokens.nextToken();
                idx = token.indexOf("RRULE");
                if (idx >= 0){
                    rrs = token.substring(token.indexOf(":") + 1 );
                    rrsp = rrs.split(";"); 
                    break;
                }
            }
            // Without an RRULE token, the record's rrule holds only "until", with no "rules" list
            // and no freq.
            if (null == rrsp) return; //if there is no rule to parse, finish quietly

            rruleValues = new ArrayList<Object>();
            rrule.put("rules", rruleValues);

            // Parts are walked from last to first, so the "rules" list comes out in the reverse of
            // the source order. Each part is handled by the first keyword it contains, and parts
            // with none of these keywords are ignored.
            for (int i = rrsp.length; i --> 0; ) {
                token = rrsp[i];

                idx = token.indexOf("FREQ=");
                if (-1 != idx) {
                    key = "freq";
                    value = token.substring(idx + 5); //5 is the length of "FREQ="
                    rrule.put(key,value);
                    continue;
                }

                idx = token.indexOf("INTERVAL=");
                if (-1 != idx) {
                    key = "interval";
                    value = token.substring(idx + 9);// 9 is length of "INTERVAL=" 
                    try {
                        // A non-numeric interval is reported on stderr and leaves "interval"
                        // unset.
                        rrule.put(key, Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        System.err.println("Error parsing integer from: " + token);
                    }
                    continue;
                }

                //NOTE: ordinal strings can have a number as the first occurrence of [+-] <dayOfWeek>
                idx = token.indexOf("BYMONTH=");
                if (-1 != idx ) {
                    key = "BYMONTH";
                    setOrdinal(key, idx, token, rruleValues);
                    continue;
                }
                idx = token.indexOf("BYWEEKNO=");
                if (-1 != idx ) {
                    key = "BYWEEKNO";
                    setOrdinal(key, idx, token, rruleValues);
                    continue;
                }

                idx = token.indexOf("BYYEARDAY="); 
                if (-1 != idx ) {
                    key = "BYYEARDAY";
                    setOrdinal(key, idx, token, rruleValues);
                    continue;
                }

                idx = token.indexOf("BYMONTHDAY="); 
                if (-1 != idx ) {
                    key = "BYMONTHDAY";
                    setOrdinal(key, idx, token, rruleValues);
                    continue;
                }

                idx = token.indexOf("BYDAY="); 
                if (-1 != idx ) {
                    key = "BYDAY";
                    //check for pairs of number <dayOfWeek-abbrv>

                    rruleElem = new HashMap<String, Object>();

                    //NOTE: modify this if the rule has sub types
                    weekdayAr = new ArrayList<HashMap<String, Integer>>();
                    // For "BYDAY=1MO,-1FR", the entries are taken in reverse. "-1FR" gives group 1
                    // "-1" and group 3 "FR", so it becomes {"day":5,"ord":-1}. "1MO" then becomes
                    // {"day":1,"ord":1}. A bare "SU" leaves group 1 null and gets only {"day":0}.
                    value = token.substring(idx + 6); //6 is the length of "BYDAY="
                    String [] daysOfWeek = value.split(",");
                    for (int j = daysOfWeek.length; j-->0; ){

                        orm = DOW_ORD.matcher(daysOfWeek[j]);
                        if (!orm.find()) {
                            continue;
                        }
                        
                        //NOTE: this is one map per value because the ordinal and the day of the week
                        // are mixed up in a single string like 
                        // value of 20SU - 20 is the "ord" and SU is the "day" (day of week)
                        weekdayCol = new HashMap<String,Integer>(); 

                        // A day code that is not in DOW stores a null day. The map is added to the
                        // list before "ord" is filled in, so entries without an ordinal still
                        // appear.
                        weekdayCol.put("day", DOW.get(orm.group(3))); //Day of week
                        System.out.println("====REGEX GROUPS " + orm.group(0) + " : "+ orm.group(1) + " : "+ orm.group(2) + " : "+ orm.group(3) + " |||| ");
                        weekdayAr.add(weekdayCol);
                        if (null == orm.group(1)) {
                            continue;
                        }
                        try {
                            weekdayCol.put("ord", Integer.parseInt(orm.group(1)));
                        }catch(NumberFormatException e){
                            // If group 1 cannot be parsed as an int, the last single digit
                            // captured by group 2 is stored instead.
                            weekdayCol.put("ord", Integer.parseInt(orm.group(2))); 
                        }
                    }
                    rruleElem.put("ruleType", key);
                    rruleElem.put("ruleValue", weekdayAr);
                    rruleValues.add(rruleElem);
                    continue;
                }

                idx = token.indexOf("BYHOUR="); 
                if (-1 != idx ) {
                    key = "BYHOUR";
                    setOrdinal(key, idx, token, rruleValues);
                    continue;
                }

                idx = token.indexOf("BYMINUTE="); 
                if (-1 != idx ) 
                {
                    key = "BYMINUTE";
                    setOrdinal(key, idx, token, rruleValues);
                    continue;
                }

                idx = token.indexOf("BYSECOND="); 
                if (-1 != idx ) 
                {
                    key = "BYSECOND";
                    setOrdinal(key, idx, token, rruleValues);
                    continue;
                }

                idx = token.indexOf("BYSETPOS="); 
                if (-1 != idx ) {
                    key = "BYSETPOS";
                    setOrdinal(key, idx, token, rruleValues);
                    continue;
                }

                idx = token.indexOf("COUNT=");
                if (-1 != idx ) {
                    key = "count";
                    value = token.substring(idx + 6); //6 is the lenght of COUNT=
                    try {
                        // A non-numeric count is reported on stderr and leaves "count" unset.
                        rrule.put(key, Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        System.err.println("Error parsing integer from: " + token);
                    }
                    continue;
                }

                idx = token.indexOf("WKST=");
                if (-1 != idx ) {
                    key = "wkst";
                    value = token.substring(idx + 5); //5 is the length of WKST=
                    //NOTE: DOW is only value for wkst      
                    rrule.put(key, DOW.get(value));
                    continue;
                }                          
            }//for all the tokens of the rrule
        }
    }
}
