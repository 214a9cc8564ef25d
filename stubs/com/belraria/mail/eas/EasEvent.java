// Stands in for the device framework's model class EasEvent.
package com.belraria.mail.eas;

import com.belraria.pim.CalendarEvent;

public class EasEvent extends CalendarEvent {
}
