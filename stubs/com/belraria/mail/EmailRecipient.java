// Stands in for the device framework's EmailRecipient.
package com.belraria.mail;

import com.belraria.pim.Recipient;

public class EmailRecipient extends Recipient {
	public EmailRecipient(int role, String displayName, String address) {
		super(role, displayName, address);
	}
}
