// Stands in for the device framework's model class YahooCalendar.
package com.belraria.pim;

import com.belraria.accounts.ActiveRecordFolder;

public class YahooCalendar extends ActiveRecordFolder {
}
