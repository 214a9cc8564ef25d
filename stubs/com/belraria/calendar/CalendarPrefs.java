// Stands in for the device framework's model class CalendarPrefs.
package com.belraria.calendar;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class CalendarPrefs extends ActiveRecordBase {
}
