// Stands in for the device framework's model class GoogleEvent.
package com.belraria.pim;

public class GoogleEvent extends CalendarEvent {
}
