// Stands in for the device framework's model class CRUDCalendarEvent.
package com.belraria.pim;

public class CRUDCalendarEvent extends CalendarEvent {
}
