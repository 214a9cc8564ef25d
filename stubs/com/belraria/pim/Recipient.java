// Stands in for the device framework's Recipient. Roles: 0 from, 1 to, 2 cc, 3 bcc, 4 reply-to.
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class Recipient extends ActiveRecordBase {
	private final int role;
	private final String displayName;
	private final String address;

	public Recipient(int role, String displayName, String address) {
		this.role = role;
		this.displayName = displayName;
		this.address = address;
	}

	public int getRole() {
		return role;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getAddressString(boolean withName) {
		if (withName && displayName != null && !displayName.isEmpty()) {
			return displayName + " <" + address + ">";
		}
		return address;
	}
}
