// Stands in for the device framework's model class CRUDCalendar.
package com.belraria.pim;

import com.belraria.accounts.ActiveRecordFolder;

public class CRUDCalendar extends ActiveRecordFolder {
}
