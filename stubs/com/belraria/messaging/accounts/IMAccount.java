// Stands in for the device framework's model class IMAccount.
package com.belraria.messaging.accounts;

import com.belraria.accounts.Account;

public class IMAccount extends Account {
}
