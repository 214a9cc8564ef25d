package com.belraria.dataexport;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;

import java.util.HashMap;

/**
 * DataModifier allows for clients to be called back before records are written
 * back out 
 * to the JSON file 
 * 
 */
public interface DataModifier {
	/**
	 * Called by exportData after the record's kind is set and before the record is written.
	 */
	void modify(Database db, HashMap<String, Object> record) throws ActiveRecordException;
}
