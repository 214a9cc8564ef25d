// Stands in for the device framework's EmailFolder; Use is the folder's special use.
package com.belraria.mail;

import com.belraria.accounts.ActiveRecordFolder;

public class EmailFolder extends ActiveRecordFolder {
	public enum Use {
		INBOX, DRAFTS, TRASH, SENT, OUTBOX
	}
}
