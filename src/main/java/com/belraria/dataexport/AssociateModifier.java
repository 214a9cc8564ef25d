package com.belraria.dataexport;

import java.util.HashMap;

/**
 * Modify an associate record before it is attached to its parent
 */
public interface AssociateModifier {
	/**
	 * key is the parent field the associate will be stored under.
	 */
	void modify(String key, HashMap<String, Object> associate);
}
