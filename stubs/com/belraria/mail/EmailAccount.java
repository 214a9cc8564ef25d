// Stands in for the device framework's model class EmailAccount.
package com.belraria.mail;

import com.belraria.accounts.Account;

public class EmailAccount extends Account {
}
