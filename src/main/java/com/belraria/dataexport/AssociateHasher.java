/*
 * Keys associate records; equal keys mark duplicates when collecting associates.
 */
package com.belraria.dataexport;

import java.util.HashMap;

public interface AssociateHasher {
	String getHash(HashMap<String, Object> record);
}
