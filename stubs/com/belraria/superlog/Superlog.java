// Stands in for the device framework's model class Superlog.
package com.belraria.superlog;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class Superlog extends ActiveRecordBase {
}
