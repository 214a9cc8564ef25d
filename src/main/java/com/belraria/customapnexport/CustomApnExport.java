/*
 * Exports each carrier network settings row as one JSON record of a custom APN override kind, with
 * the data connection rows that belong to it nested under "apns". exportCustomApns first calls
 * init, which rebuilds the SQL text and column lists held in static fields. For each settings row,
 * the row's own id goes into the shared one-element parameter array, DataExport.collectAssociates
 * attaches the linked connection rows, and the record is tagged with its kind and written through
 * DataExport.writeObject, which needs the export output already opened by DataExport.main.
 */
package com.belraria.customapnexport;

import com.belraria.dataexport.DataExport;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class CustomApnExport {

	static String CUSTOMAPN_KIND = "com.belraria.carrierdb.settings.override:1";

	/**
	 * Alias under which the settings row id is read; its leading underscore keeps it out of the
	 * written JSON, because DataExport writes only _kind, _rev, _id and _del among underscore
	 * keys.
	 */
	static String CARRIERSETTINGS_AR_ID = "_dataconnections_ar_id";

	static String USETHISOVERRIDERECORD = "useThisOverrideRecord";

	static String ENABLED = "enabled";

	static String carrierSettingsSql;

	static List<Column> carrierSettingsColumns;

	static String dataConnectionsSql;

	static List<Column> dataConnectionsColumns;

	/**
	 * Reused for every connection query; slot 0 is overwritten with the current settings row id
	 * before each lookup.
	 */
	static Object[] oneParam;

	public static void init() throws ActiveRecordException {
		carrierSettingsSql = getCarrierSettingsSql();
		carrierSettingsColumns = getCarrierSettingsColumns();

		dataConnectionsSql = getDataConnectionsSql();
		dataConnectionsColumns = getDataConnectionsColumns();

		oneParam = new Object[] { null };
	}

	public static void exportCustomApns(Database db)
			throws ActiveRecordException, JSONException, IOException {
		init();

		List<HashMap<String, Object>> carrierSettingsRecords = Table
				.sqlReadAllIntoMap(db, carrierSettingsColumns,
						carrierSettingsSql);
		for (int i = 0; i < carrierSettingsRecords.size(); i++) {
			HashMap<String, Object> customApn = carrierSettingsRecords.get(i);
			// Because this id is non-null, collectAssociates binds it as given; it fills slot 0
			// from the parent's _ar_id only when the slot is null.
			oneParam[0] = customApn.get(CARRIERSETTINGS_AR_ID);
			DataExport.collectAssociates(db, customApn, "apns",
					dataConnectionsSql, oneParam, dataConnectionsColumns, null);
			customApn.put(DataExport.KIND, CUSTOMAPN_KIND);
			DataExport.writeObject(customApn);
		}
	}

	/**
	 * Names and types here must match the aliases in getCarrierSettingsSql, since each row is read
	 * into a map keyed by these names.
	 */
	private static List<Column> getCarrierSettingsColumns() {
		List<Column> toReturn = new ArrayList<Column>();
		Column col = Column.create("mcc", int.class);
		toReturn.add(col);

		col = Column.create("mnc", int.class);
		toReturn.add(col);

		col = Column.create(ENABLED, boolean.class);
		toReturn.add(col);

		col = Column.create("mmscUrl", String.class);
		toReturn.add(col);

		col = Column.create("mmsProxy", String.class);
		toReturn.add(col);

		col = Column.create("mmscMessageSizeLimit", long.class);
		toReturn.add(col);

		col = Column.create(CARRIERSETTINGS_AR_ID, long.class);
		toReturn.add(col);

		return toReturn;
	}

	private static String getCarrierSettingsSql() {

		StringBuffer buff = new StringBuffer();
		buff.append("SELECT ");
		buff.append("mcc AS mcc, ");
		buff.append("mnc AS mnc, ");
		// The override flag column useThisOverrideRecord is exported under the name enabled.
		buff.append(USETHISOVERRIDERECORD).append(" AS ").append(ENABLED).append(", ");
		buff.append("mmscUrl AS mmscUrl, ");
		buff.append("mmsProxy AS mmsProxy, ");
		buff.append("mmscMessageSizeLimit AS mmscMessageSizeLimit, ");
		buff.append("id AS ").append(CARRIERSETTINGS_AR_ID);
		buff.append(" from ");
		buff.append("com_belraria_data_carriernetworksettings_CarrierNetworkSettings");
		String sql = buff.toString();
		return sql;
	}

	private static List<Column> getDataConnectionsColumns() {
		List<Column> toReturn = new ArrayList<Column>();
		Column col = Column.create("apn", String.class);
		toReturn.add(col);

		col = Column.create("apnType", int.class);
		toReturn.add(col);

		col = Column.create("username", String.class);
		toReturn.add(col);

		col = Column.create("password", String.class);
		toReturn.add(col);

		return toReturn;
	}

	private static String getDataConnectionsSql() {
		StringBuffer buff = new StringBuffer();
		buff.append("SELECT ");
		buff.append("apn AS apn, ");
		// serviceDefault is exported under the name apnType, read as an int.
		buff.append("serviceDefault AS apnType, ");
		buff.append("cshnUserName AS username, ");
		buff.append("cshnPassword AS password");
		buff.append(" from ");
		buff.append("com_belraria_data_carriernetworksettings_DataConnectionSettings");
		// The single placeholder is bound from oneParam[0], so only connections whose parent id
		// equals the current settings row are read.
		buff.append(" WHERE com_belraria_data_carriernetworksettings_CarrierNetworkSettings_id = ?");
		String sql = buff.toString();

		return sql;
	}

}
