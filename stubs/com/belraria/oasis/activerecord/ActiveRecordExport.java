// Stands in for the device framework's ActiveRecordExport: record ids in the new store.
package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.DebugLogger;

public class ActiveRecordExport {
	private static final DebugLogger logger = DebugLogger.getLogger(ActiveRecordExport.class.getName());

	public static String getId(String arId) {
		return "++" + arId;
	}

	public static void finishedMigration(String packageName) {
		logger.info("finished migration of " + packageName);
	}
}
