// Stands in for the device framework's model class CalendarEventAttendee.
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class CalendarEventAttendee extends ActiveRecordBase {
}
