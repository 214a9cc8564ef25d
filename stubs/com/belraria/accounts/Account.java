// Stands in for the device framework's Account: a row of com_belraria_accounts_Account.
package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class Account extends ActiveRecordBase {
	public String getIdAsString() {
		return String.valueOf(getId());
	}
}
