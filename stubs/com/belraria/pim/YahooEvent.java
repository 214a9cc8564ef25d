// Stands in for the device framework's model class YahooEvent.
package com.belraria.pim;

public class YahooEvent extends CalendarEvent {
}
