// Stands in for the device framework's model class RichMessage.
package com.belraria.messaging.data;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class RichMessage extends ActiveRecordBase {
}
