// Stands in for the device framework's model class VideoProperties.
package com.belraria.mediaevents.service;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class VideoProperties extends ActiveRecordBase {
}
