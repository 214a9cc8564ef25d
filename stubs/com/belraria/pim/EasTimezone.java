// Stands in for the device framework's EasTimezone: the zone ID for an EAS time-zone blob,
// the base64 of a 172-byte TIME_ZONE_INFORMATION (bias, standard name and date and bias,
// daylight name and date and bias; little-endian, biases in minutes west of UTC).
package com.belraria.pim;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EasTimezone {
	private final ByteBuffer blob;

	public EasTimezone(String base64) {
		blob = ByteBuffer.wrap(Base64.getMimeDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
	}

	// A zone with the blob's offset and daylight rule; the one named as in the blob if there is one.
	public String getTimeZoneID() {
		int standardOffset = -(blob.getInt(0) + blob.getInt(84)) * 60000;
		int daylightOffset = -(blob.getInt(0) + blob.getInt(168)) * 60000;
		String standardName = new String(blob.array(), 4, 64, StandardCharsets.UTF_16LE).trim().replace("\0", "");
		String found = null;
		for (String id : TimeZone.getAvailableIDs(standardOffset)) {
			TimeZone zone = TimeZone.getTimeZone(id);
			if (!hasRule(zone, daylightOffset - standardOffset)) {
				continue;
			}
			if (zone.getDisplayName(false, TimeZone.LONG, Locale.US).equals(standardName)) {
				return id;
			}
			if (found == null && id.indexOf('/') > 0 && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
				found = id;
			}
		}
		return found != null ? found : "UTC";
	}

	private boolean hasRule(TimeZone zone, int savings) {
		if (blob.getShort(154) == 0) {
			return !zone.useDaylightTime();
		}
		return zone.useDaylightTime() && zone.getDSTSavings() == savings
				&& switchesAt(zone, 152, zone.getRawOffset(), true)
				&& switchesAt(zone, 68, zone.getRawOffset() + savings, false);
	}

	// whether daylight time starts (or ends) this year at the SYSTEMTIME rule at offset at,
	// given in local time of the given offset: the month, the n-th (5 = last) weekday, the time
	private boolean switchesAt(TimeZone zone, int at, int offset, boolean starts) {
		int year = LocalDate.now().getYear();
		int month = blob.getShort(at + 2);
		int weekday = blob.getShort(at + 4);
		int week = blob.getShort(at + 6);
		LocalDate day = LocalDate.of(year, month, 1).with(TemporalAdjusters.dayOfWeekInMonth(week == 5 ? -1 : week,
				weekday == 0 ? DayOfWeek.SUNDAY : DayOfWeek.of(weekday)));
		long instant = day.atTime(blob.getShort(at + 8), blob.getShort(at + 10))
				.toInstant(ZoneOffset.ofTotalSeconds(offset / 1000)).toEpochMilli();
		return zone.inDaylightTime(new Date(instant - 60000)) != starts
				&& zone.inDaylightTime(new Date(instant + 60000)) == starts;
	}
}
