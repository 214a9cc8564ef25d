// Stands in for the device framework's model class YouTubeAccount.
package com.belraria.mediaevents.service;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class YouTubeAccount extends ActiveRecordBase {
}
