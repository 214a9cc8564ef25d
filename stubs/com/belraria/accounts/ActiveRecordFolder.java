// Stands in for the device framework's ActiveRecordFolder: a folder of an account.
package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class ActiveRecordFolder extends ActiveRecordBase {
	public Account account;
}
