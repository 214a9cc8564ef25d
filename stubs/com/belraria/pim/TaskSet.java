// Stands in for the device framework's model class TaskSet.
package com.belraria.pim;

import com.belraria.accounts.ActiveRecordFolder;

public class TaskSet extends ActiveRecordFolder {
}
