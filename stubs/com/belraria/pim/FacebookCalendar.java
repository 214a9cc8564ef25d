// Stands in for the device framework's model class FacebookCalendar.
package com.belraria.pim;

import com.belraria.accounts.ActiveRecordFolder;

public class FacebookCalendar extends ActiveRecordFolder {
}
