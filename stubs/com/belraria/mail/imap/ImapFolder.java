// Stands in for the device framework's model class ImapFolder.
package com.belraria.mail.imap;

import com.belraria.mail.EmailFolder;

public class ImapFolder extends EmailFolder {
}
