// Stands in for the device's account service: finds accounts by the services joined to them.
package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;

public class AccountManager {
	public static Account findAccountForService(String domain, String service) throws ActiveRecordException {
		return find(Account.class, "accountDomain", domain, service);
	}

	public static Account findAccountByTagAndService(String tag, String service) throws ActiveRecordException {
		return find(Account.class, "tag", tag, service);
	}

	// the first account whose column holds value and that offers the service, or null
	static <T extends Account> T find(Class<T> klass, String column, String value, String service)
			throws ActiveRecordException {
		return ActiveRecord.find(klass, column + " = ? AND id IN (SELECT J.com_belraria_accounts_Account_id"
				+ " FROM com_belraria_accounts_Account_Service J, com_belraria_accounts_Service S"
				+ " WHERE S.id = J.com_belraria_accounts_Service_id AND S.type = ?) ORDER BY id", value, service);
	}
}
