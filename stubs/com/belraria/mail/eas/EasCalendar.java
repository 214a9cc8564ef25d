// Stands in for the device framework's model class EasCalendar.
package com.belraria.mail.eas;

import com.belraria.accounts.ActiveRecordFolder;

public class EasCalendar extends ActiveRecordFolder {
}
