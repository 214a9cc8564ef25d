/*
 * Exports the location preferences table as records of one fixed kind, using a hand-written SELECT
 * and a matching column list instead of reading columns from the database. exportLocationData
 * hands both to DataExport.exportData with the same kind string that the SQL embeds in every row.
 */
package com.belraria.locationexport;

import com.belraria.dataexport.DataExport;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class LocationDataExport
{
	/**
	 * Used both as the kind passed to DataExport.exportData and as a string literal selected into
	 * each row.
	 */
	static String LOCATION_PREF_KIND = "com.belraria.location.LocationServicesPrefs:1";

	private static String getLocationDataSql()
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");

		// Each alias repeats its column name; only id, the constant and the kind literal get new
		// names.
		sql.append("autoLocate AS ").append("autoLocate").append(", ");
		sql.append("useGps AS ").append("useGps").append(", ");
		sql.append("geotagPhotos AS ").append("geotagPhotos").append(", ");
		sql.append("useBackgroundDataCollection AS ").append(
				"useBackgroundDataCollection").append(", ");
		sql.append("isTermsOfUseAccepted AS ").append("isTermsOfUseAccepted")
				.append(", ");
		sql.append("useGoogle AS ").append("useGoogle").append(", ");
		sql.append("pkey AS ").append("pkey").append(", ");
		sql.append("extraFlagsForFutureUse AS ").append(
				"extraFlagsForFutureUse").append(", ");
		sql.append("msAssistedReqTime AS ").append("msAssistedReqTime").append(
				", ");
		sql.append("id AS ").append(DataExport.ID).append(", ");
		// Every exported row gets a webSetting value of 1, which the column list reads as a
		// boolean.
		sql.append("1 AS ").append("webSetting").append(", ");
		// The kind literal is the last item, so it ends in a space instead of ", " and needs no
		// trailing-comma removal.
		sql.append("\"").append(LOCATION_PREF_KIND).append("\" AS ").append(
				DataExport.KIND).append(" ");

		sql.append("FROM com_belraria_location_data_LocationServicesPrefs");

		return sql.toString();
	}

	private static List<Column> getLocationDataColumns()
	{

		// Holds twelve columns with the same names and order as the aliases in getLocationDataSql,
		// each with the Java type its value is read as.
		List<Column> columns = new ArrayList<Column>();

		Column autoLocate = Column.create("autoLocate", boolean.class);

		columns.add(autoLocate);

		Column useGps = Column.create("useGps", boolean.class);

		columns.add(useGps);

		Column geotagPhotos = Column.create("geotagPhotos", boolean.class);

		columns.add(geotagPhotos);

		Column useBackgroundDataCollection = Column.create(
				"useBackgroundDataCollection", boolean.class);

		columns.add(useBackgroundDataCollection);

		Column isTermsOfUseAccepted = Column.create("isTermsOfUseAccepted",
				boolean.class);

		columns.add(isTermsOfUseAccepted);

		Column useGoogle = Column.create("useGoogle", boolean.class);

		columns.add(useGoogle);

		Column pkey = Column.create("pkey", String.class);

		columns.add(pkey);

		Column extraFlagsForFutureUse = Column.create(
				"extraFlagsForFutureUse", int.class);

		columns.add(extraFlagsForFutureUse);

		Column msAssistedReqTime = Column.create("msAssistedReqTime",
				long.class);

		columns.add(msAssistedReqTime);

		Column id = Column.create(DataExport.ID, String.class);
		// Marks the aliased id as the record id, as GenericDataExport does for its _id columns.
		id.setIdColumn(true);
		columns.add(id);

		Column webSetting = Column.create("webSetting", boolean.class);

		columns.add(webSetting);

		Column kind = Column.create(DataExport.KIND, String.class);

		columns.add(kind);

		return columns;
	}

	public static void exportLocationData(Database db)
			throws ActiveRecordException, JSONException, IOException
	{
		// Both builders run on every call, so each export gets a fresh column list and SQL string.
		DataExport.exportData(db, LOCATION_PREF_KIND,
				getLocationDataColumns(), getLocationDataSql(), null, null);
	}
}
