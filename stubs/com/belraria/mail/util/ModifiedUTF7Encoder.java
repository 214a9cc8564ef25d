// Stands in for the device framework's ModifiedUTF7Encoder: IMAP folder names (RFC 3501 5.1.3) through javax.mail.
package com.belraria.mail.util;

import com.sun.mail.imap.protocol.BASE64MailboxEncoder;

public class ModifiedUTF7Encoder {
	public static String encode(String name) {
		return BASE64MailboxEncoder.encode(name);
	}
}
