// Stands in for the device framework's SingletonAccount: the one account of a tag for a service.
package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecordException;

public class SingletonAccount extends Account {
	public static SingletonAccount get(String service, String tag) throws ActiveRecordException {
		return AccountManager.find(SingletonAccount.class, "tag", tag, service);
	}
}
