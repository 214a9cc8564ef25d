/*
 * Checks mail accounts, folders and emails in the shared test-mode export, including meeting
 * details and folder sort settings. It then runs variations on a rebuilt database: an email whose
 * unnamed parts were removed and a database with no email accounts. It also feeds the IMAP parser
 * and tokenizer input that uses literals or ends early.
 */
package com.belraria.mailexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belraria.dataexport.ExportRun;
import com.belraria.mail.Email;
import com.belraria.mail.MessageParseException;
import com.belraria.mail.imap.Rfc3501TokenizerException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.pim.Part;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MailExportTest {
	@Test
	public void mailAccountsFoldersAndEmailsComeOutByAccountKind() throws Exception {
		JSONObject eas = ExportRun.ofKind("com.belraria.eas.account:1").get(0);
		// Folder references use the "++" id form; the eas account's inbox and outbox point at
		// folders 140 and 144.
		assertEquals("++140", eas.get("inboxFolderId"));
		assertEquals("++144", eas.get("outboxFolderId"));
		assertEquals("CORP", eas.get("domain"));
		// Only the imap and pop accounts carry a port, under smtpConfig; the eas record has no
		// "port" key.
		assertFalse(eas.has("port"));
		JSONObject imap = ExportRun.ofKind("com.belraria.imap.account:1").get(0);
		assertEquals("++155", imap.get("outboxFolderId"));
		assertEquals(465, imap.getJSONObject("smtpConfig").get("port"));
		assertEquals(true, imap.getJSONObject("smtpConfig").get("useSmtpAuth"));
		JSONObject pop = ExportRun.ofKind("com.belraria.pop.account:1").get(0);
		assertEquals(false, pop.getJSONObject("smtpConfig").get("useSmtpAuth"));
		assertEquals(true, pop.get("deleteFromServer"));

		assertEquals(5, ExportRun.ofKind("com.belraria.folder.eas:1").size());
		// The folder name keeps its IMAP server form, including the &...- sequence, and is not
		// converted.
		assertEquals("Entw&APw-rfe", ExportRun.ofKind("com.belraria.imap.folder:1").get(1).get("serverFolderName"));
		assertEquals("++155", ExportRun.ofKind("com.belraria.folder:1").get(0).get("_id"));
		assertEquals(2, ExportRun.ofKind("com.belraria.pop.folder:1").size());

		JSONObject planning = ExportRun.ofKind("com.belraria.email.eas:1").get(0);
		// flags holds exactly two entries, one of them flagged set to true.
		assertEquals(2, planning.getJSONObject("flags").length());
		assertEquals(true, planning.getJSONObject("flags").get("flagged"));
		assertEquals("high", planning.get("priority"));
		// Characters such as & and < stay in the summary as they are and are not escaped.
		assertEquals("Agenda & notes <draft>", planning.get("summary"));
		assertEquals("boss@corp.example", planning.getJSONObject("from").get("addr"));
		assertEquals("cc", planning.getJSONArray("to").getJSONObject(1).get("type"));
		assertEquals("att-500-1", planning.getJSONArray("parts").getJSONObject(0).get("fileReference"));

		JSONObject imapMail = ExportRun.ofKind("com.belraria.imap.email:1").get(0);
		assertEquals("low", imapMail.get("priority"));
		JSONArray to = imapMail.getJSONArray("to");
		assertEquals("jane@imap.example", to.getJSONObject(0).get("addr"));
		// A display name with a non-ASCII letter comes out as plain Unicode text.
		assertEquals("Jörg", to.getJSONObject(1).get("name"));
		assertEquals("reply@example.com", imapMail.getJSONObject("from").get("addr"));
		assertEquals("1", imapMail.getJSONArray("parts").getJSONObject(1).get("section"));

		// A deleted message is still exported, marked with "_del" true.
		JSONObject deleted = ExportRun.ofKind("com.belraria.pop.email:1").get(0);
		assertEquals(true, deleted.get("_del"));
	}

	@Test
	public void anEmailWithOnlyANamedPartExportsThatPartAndTheExportGoesOn() throws Exception {
		Database db = ExportRun.testDatabase();
		// Removing the unnamed parts of email 501 leaves only the named attachment, which must
		// still export on its own.
		db.execute("DELETE FROM com_belraria_pim_Part WHERE com_belraria_pim_FolderEntry_id = 501 AND displayName IS NULL");
		try {
			// With only three arguments this is not a test-mode run. The backup-prefs record still
			// appearing shows that the export went on past the emails.
			List<JSONObject> records = ExportRun.main("dbdata/PalmDatabase.db3", "attachment.json.gz", "");
			JSONArray parts = ExportRun.ofKind(records, "com.belraria.imap.email:1").get(0).getJSONArray("parts");
			assertEquals(1, parts.length());
			assertEquals("photo.jpg", parts.getJSONObject(0).get("name"));
			assertEquals(1, ExportRun.ofKind(records, "com.belraria.service.backup.prefs:1").size());
		} finally {
			// Deleting the altered database keeps its missing parts out of later runs.
			db.delete();
		}
	}

	@Test
	public void withoutEmailAccountsTheDefaultPrefsAndEmailsAreExported() throws Exception {
		final Database db = ExportRun.testDatabase();
		// Both the class entry and the view are removed, so the email account class no longer
		// exists in this database.
		db.execute("DELETE FROM _class WHERE className = 'com.belraria.mail.EmailAccount'");
		db.execute("DROP VIEW com_belraria_mail_EmailAccount");
		List<JSONObject> records = ExportRun.capture(db, new ExportRun.Step() {
			public void run() throws Exception {
				MailDataExport.exportMails(db);
			}
		});
		// Without accounts the default email prefs still come out with showAllInboxes true, no
		// imap accounts appear, and the five emails fall back to the plain email kind.
		assertEquals(true, ExportRun.ofKind(records, "com.belraria.app.email.prefs:1").get(0).get("showAllInboxes"));
		assertEquals(0, ExportRun.ofKind(records, "com.belraria.imap.account:1").size());
		assertEquals(5, ExportRun.ofKind(records, "com.belraria.email:1").size());
	}

	/**
	 * The 10-second timeout turns a parser that hangs on cut-short input into a test failure.
	 */
	@Test(timeout = 10000)
	public void imapResponsesWithLiteralsOrCutShortAreParsedOrRefused() throws Exception {
		// The {5} literal, followed by CRLF and the five characters of "mixed", supplies the
		// multipart subtype as a literal instead of a quoted string.
		ImapParser parser = new ImapParser("UID 7 INTERNALDATE \"17-Jul-1996 02:44:25 +0530\" BODYSTRUCTURE"
				+ " ((\"text\" \"plain\" (\"name\" \"notes.txt\") NIL NIL \"7bit\" 10 1)"
				+ "(\"image\" \"png\" (\"name\" \"a.png\") NIL NIL \"base64\" 20) {5}\r\nmixed)");
		Email email = new Email();
		// The body holds a text part and an image part but no html part, so the parsed email has
		// no html location.
		assertTrue(parser.parseMessage(email, null));
		assertNull(email.getHtmlLocation());
		List<Part> parts = new ImapParser("BODYSTRUCTURE ((\"text\" \"plain\" NIL NIL NIL \"7bit\" 3 1) {5}\r\nmixed)")
				.parseBodystructure(null);
		// The single part gets mime type text/plain and location "1", its section number.
		assertEquals("text/plain 1", parts.get(0).getMimeType() + " " + parts.get(0).getLocation());

		// A lone space and an unclosed literal length "{12" each end the input early and must
		// raise MessageParseException; the tokenizer must refuse "{12" as well.
		for (String cutShort : new String[] { " ", "{12" }) {
			try {
				new ImapParser(cutShort).readString();
				fail(cutShort);
			} catch (MessageParseException e) {
			}
		}
		try {
			new Rfc3501Tokenizer("{12").next();
			fail();
		} catch (Rfc3501TokenizerException e) {
		}
	}

	@Test
	public void meetingInfoComesFromExtraDetails() throws Exception {
		List<JSONObject> emails = ExportRun.ofKind("com.belraria.email.eas:1");
		// meetingInfo is built from the email's extra details: type, busy status, start time in
		// milliseconds, organizer, global object id and response flag.
		JSONObject request = emails.get(0).getJSONObject("meetingInfo");
		assertEquals("request", request.get("type"));
		assertEquals(2, request.get("busyStatus"));
		assertEquals(1767780000000L, request.get("startTime"));
		assertEquals("boss@corp.example", request.get("organizer"));
		assertEquals("meeting-guid-1", request.get("globalObjId"));
		assertEquals(true, request.get("responseRequested"));
		// The cancellation's meetingInfo carries only its type, one key.
		assertEquals(1, emails.get(1).getJSONObject("meetingInfo").length());
		assertEquals("cancellation", emails.get(1).getJSONObject("meetingInfo").get("type"));
	}

	@Test
	public void folderSortTypesBecomeSortKeys() throws Exception {
		// Each folder's sort type maps to a field plus a descending flag; the five eas folders
		// cover timestamp and sender in both directions and subject ascending.
		String[] expected = { "timestamp true", "timestamp false", "sender false", "sender true", "subject false" };
		List<JSONObject> folders = ExportRun.ofKind("com.belraria.folder.eas:1");
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], folders.get(i).get("sortField") + " " + folders.get(i).get("sortDesc"));
		}
		JSONObject inbox = ExportRun.ofKind("com.belraria.imap.folder:1").get(0);
		// The first imap folder sorts by subject in descending order.
		assertEquals("subject true", inbox.get("sortField") + " " + inbox.get("sortDesc"));
	}
}
