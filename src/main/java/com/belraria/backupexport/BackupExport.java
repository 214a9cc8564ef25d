/*
 * Exports the backup opt-in preference. A fixed query reads the OPTIN setting, and DataExport
 * writes it under BACKUP_PREF_KIND with one declared column. The modifier passed to DataExport
 * turns the row's value into an optOut boolean.
 */
package com.belraria.backupexport;

import com.belraria.dataexport.DataExport;
import com.belraria.dataexport.DataModifier;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class BackupExport {
	
	static String BACKUP_PREF_KIND = "com.belraria.service.backup.prefs:1";

	
	private static String getBackupPrefsSql(){
    	// The alias optIn must match the declared column name and the key the modifier reads.
    	String sql = "SELECT value AS optIn" +
    	" FROM com_belraria_backup_util_BackupConfig" +
    	" WHERE KEY='OPTIN'";
    	return sql;
    }
    
    private static List<Column> getBackupPrefsColumns(){
    	List<Column> columns = new ArrayList<Column>();
	   	columns.add(Column.create("optIn", String.class));
   	    return columns;
    }
    
    public static void exportBackupData(Database db) throws ActiveRecordException, JSONException, IOException{
    	DataExport.exportData(db, BACKUP_PREF_KIND, getBackupPrefsColumns(), getBackupPrefsSql(), null, new Modifier());
    }
    
	// Converts the stored opt-in value into an opt-out flag.
	private static class Modifier implements DataModifier {

		public void modify(Database db, HashMap<String, Object> joinData)
		throws ActiveRecordException {
			String optIn = (String) joinData.get("optIn");
			boolean optOut = false;

			// Only "no", ignoring case, gives true; any other value, including null, leaves false.
			// Calling equalsIgnoreCase on the literal avoids a null dereference.
			if ("no".equalsIgnoreCase(optIn)) {
				optOut = true;
			}
			joinData.put("optOut", optOut);
			// Removing optIn leaves optOut as this query's only field in the row.
			joinData.remove("optIn");
		}
	}

}
