// Stands in for the device framework's model class Task.
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class Task extends ActiveRecordBase {
}
