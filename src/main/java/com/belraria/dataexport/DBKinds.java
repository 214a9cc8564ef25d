/*
 * Fixed JSON kind declarations written first in the output outside generic mode.
 */
package com.belraria.dataexport;

public class DBKinds {
	static String authTokenInfo = 
		"{\"_kind\":\"Kind:1\","+
		"\"id\":\"com.palm.contacts.authtokeninfo:1\","+
		"\"owner\":\"com.palm.service.migration\","+
		"\"indexes\":[]}";
	
	static String kinds[] = {authTokenInfo};
}
