// Stands in for the device framework's model class CalendarEvent.
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class CalendarEvent extends ActiveRecordBase {
}
