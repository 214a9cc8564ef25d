// Stands in for the device framework's model class GoogleCalendar.
package com.belraria.pim;

import com.belraria.accounts.ActiveRecordFolder;

public class GoogleCalendar extends ActiveRecordFolder {
}
