// Stands in for the device framework's model class Memo.
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class Memo extends ActiveRecordBase {
}
