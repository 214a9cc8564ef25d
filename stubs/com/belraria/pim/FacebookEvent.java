// Stands in for the device framework's model class FacebookEvent.
package com.belraria.pim;

public class FacebookEvent extends CalendarEvent {
}
