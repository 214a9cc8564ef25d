// Stands in for the device framework's model class TaskList.
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class TaskList extends ActiveRecordBase {
}
