-- The test database: the tables and columns the export reads, with rows for each kind it exports.
-- A model class is stored in the table of its base class (_class.baseId); the tables the export
-- reads under a subclass's name are views of the base table.
CREATE TABLE _class (id INTEGER PRIMARY KEY, className TEXT, baseId INTEGER);
INSERT INTO _class VALUES
 (1, 'com.belraria.accounts.Account', 1), (2, 'com.belraria.accounts.SingletonAccount', 1),
 (3, 'com.belraria.mail.EmailAccount', 1), (4, 'com.belraria.messaging.accounts.IMAccount', 1),
 (10, 'com.belraria.accounts.ActiveRecordFolder', 10), (11, 'com.belraria.pim.CRUDCalendar', 10),
 (12, 'com.belraria.mail.eas.EasCalendar', 10), (13, 'com.belraria.pim.FacebookCalendar', 10),
 (14, 'com.belraria.pim.GoogleCalendar', 10), (15, 'com.belraria.pim.YahooCalendar', 10),
 (16, 'com.belraria.pim.TaskSet', 10), (17, 'com.belraria.mail.EmailFolder', 10),
 (18, 'com.belraria.mail.SyntheticEmailFolder', 10),
 (20, 'com.belraria.pim.CalendarEvent', 20), (21, 'com.belraria.pim.CRUDCalendarEvent', 20),
 (22, 'com.belraria.mail.eas.EasEvent', 20), (23, 'com.belraria.pim.FacebookEvent', 20),
 (24, 'com.belraria.pim.GoogleEvent', 20), (25, 'com.belraria.pim.YahooEvent', 20),
 (30, 'com.belraria.pim.CalendarEventAttendee', 30), (31, 'com.belraria.calendar.CalendarPrefs', 31),
 (40, 'com.belraria.mail.Email', 40), (41, 'com.belraria.pim.Recipient', 41),
 (42, 'com.belraria.mail.EmailRecipient', 41), (43, 'com.belraria.pim.Part', 43),
 (50, 'com.belraria.messaging.data.RichMessage', 50), (60, 'com.belraria.pim.Memo', 60),
 (70, 'com.belraria.pim.Task', 70), (71, 'com.belraria.pim.TaskList', 71),
 (80, 'com.belraria.mediaevents.service.VideoProperties', 80),
 (81, 'com.belraria.mediaevents.service.YouTubeAccount', 81), (90, 'com.belraria.superlog.Superlog', 90);

-- Accounts, and the services (capabilities) each offers
CREATE TABLE com_belraria_accounts_AccountType (id INTEGER PRIMARY KEY, name TEXT, accountClass TEXT, domain TEXT);
INSERT INTO com_belraria_accounts_AccountType VALUES
 (1, 'Palm Profile', 'com.belraria.accounts.SingletonAccount', 'local'),
 (2, 'Google', 'com.belraria.accounts.Account', 'google'), (3, 'Yahoo!', 'com.belraria.accounts.Account', 'yahoo'),
 (4, 'Facebook', 'com.belraria.accounts.Account', 'facebook'), (5, 'Exchange', 'com.belraria.mail.EmailAccount', 'eas'),
 (6, 'IMAP', 'com.belraria.mail.EmailAccount', 'imap'), (7, 'POP', 'com.belraria.mail.EmailAccount', 'pop3'),
 (8, 'AIM', 'com.belraria.messaging.accounts.IMAccount', 'aol'),
 (9, 'Yahoo! Messenger', 'com.belraria.messaging.accounts.IMAccount', 'yahoo');
CREATE TABLE com_belraria_accounts_Account (id INTEGER PRIMARY KEY, _class_id INTEGER, username TEXT, tag TEXT,
 accountDomain TEXT, com_belraria_accounts_AccountType_id INTEGER, defaultAccountFlag INTEGER, availability INTEGER,
 customMessage TEXT, realName TEXT, replyTo TEXT, signature TEXT, notify INTEGER, playSound INTEGER, ringtoneName TEXT,
 ringtonePath TEXT, syncLookback INTEGER, syncFrequencyMins INTEGER, policyKey TEXT, syncKey TEXT,
 deleteFromServer INTEGER, deleteAfterSync INTEGER, com_belraria_mail_EmailAccountDefinition_id INTEGER,
 com_belraria_mail_EmailHost_id INTEGER, com_belraria_accounts_Account_LinkedSmtpAccount_id INTEGER);
INSERT INTO com_belraria_accounts_Account (id, _class_id, username, tag, accountDomain, com_belraria_accounts_AccountType_id) VALUES
 (1, 2, 'jane.profile', 'local', 'local', 1), (2, 1, 'jane@gmail.example', 'google', 'google', 2),
 (3, 1, 'jane@yahoo.example', 'yahoo', 'yahoo', 3), (4, 1, 'jane.fb', 'facebook', 'facebook', 4);
INSERT INTO com_belraria_accounts_Account (id, _class_id, username, tag, accountDomain, com_belraria_accounts_AccountType_id,
 defaultAccountFlag, realName, replyTo, signature, notify, playSound, ringtoneName, ringtonePath, syncLookback,
 syncFrequencyMins, policyKey, syncKey, deleteFromServer, deleteAfterSync, com_belraria_mail_EmailAccountDefinition_id,
 com_belraria_mail_EmailHost_id, com_belraria_accounts_Account_LinkedSmtpAccount_id) VALUES
 (5, 3, 'jane@corp.example', 'eas', 'eas', 5, 1, 'Jane Doe', 'jane@corp.example', 'Regards', 1, 3, 'Chime',
  '/media/ringtones/chime.mp3', 7, 0, 'policy-1', 'account-sync-1', NULL, NULL, 1, NULL, NULL),
 (6, 3, 'jane@imap.example', 'imap', 'imap', 6, 0, 'Jane', NULL, NULL, 0, 1, NULL, NULL, 3, 1000000, NULL, NULL,
  NULL, NULL, 2, NULL, NULL),
 (7, 3, 'jane@imap.example', 'imap', 'imap', 6, 0, NULL, NULL, NULL, 0, 0, NULL, NULL, 0, 0, NULL, NULL,
  NULL, NULL, NULL, 4, 6),
 (8, 3, 'jane@pop.example', 'pop', 'pop3', 7, 0, 'Jane', NULL, NULL, 1, 2, NULL, NULL, 0, 15, NULL, NULL,
  1, 0, 3, NULL, NULL),
 (9, 3, '', 'pop', 'pop3', 7, 0, NULL, NULL, NULL, 0, 0, NULL, NULL, 0, 0, NULL, NULL, NULL, NULL, NULL, 5, 8);
INSERT INTO com_belraria_accounts_Account (id, _class_id, username, tag, accountDomain, com_belraria_accounts_AccountType_id,
 availability, customMessage) VALUES
 (10, 4, 'janeaim', 'aol', 'aol', 8, 5, 'At lunch'), (11, 4, 'janeyim', 'yahoo', 'yahoo', 9, 0, NULL);
CREATE TABLE com_belraria_accounts_Service (id INTEGER PRIMARY KEY, type TEXT);
INSERT INTO com_belraria_accounts_Service VALUES
 (-10000000, 'CALENDAR'), (-9999999, 'CONTACTS'), (-9999997, 'CALENDAR'), (-9999971, 'FEED'),
 (-9999990, 'CONTACTS'), (-9999989, 'CALENDAR'), (-9999988, 'TASKS'), (-9999987, 'MAIL'), (-9999991, 'MAIL'),
 (-9999978, 'MAIL'), (-9999975, 'MAIL'), (-9999985, 'MESSAGING'), (-9999974, 'MESSAGING'),
 (-9999984, 'CONTACTS'), (-9999983, 'CALENDAR'), (-9999969, 'CALENDAR');
CREATE TABLE com_belraria_accounts_Account_Service (com_belraria_accounts_Account_id INTEGER,
 com_belraria_accounts_Service_id INTEGER);
INSERT INTO com_belraria_accounts_Account_Service VALUES
 (1, -9999984), (1, -9999983), (2, -10000000), (2, -9999999), (3, -9999969), (4, -9999997), (4, -9999971),
 (5, -9999990), (5, -9999989), (5, -9999988), (5, -9999987), (6, -9999991), (7, -9999978), (8, -9999975),
 (9, -9999978), (10, -9999985), (11, -9999974);
CREATE VIEW com_belraria_mail_EmailAccount AS SELECT * FROM com_belraria_accounts_Account WHERE _class_id = 3;
CREATE TABLE com_belraria_mail_EmailHost (id INTEGER PRIMARY KEY, protocolName TEXT, hostName TEXT, port INTEGER,
 sslPort INTEGER, ssl INTEGER, tls INTEGER, domain TEXT,
 com_belraria_mail_EmailAccountDefinition_IncomingEmailAccount_id INTEGER);
INSERT INTO com_belraria_mail_EmailHost VALUES
 (1, 'EAS', 'mail.corp.example', 80, 443, 1, 0, 'CORP', 1), (2, 'IMAP', 'imap.example', 143, 993, 0, 1, NULL, 2),
 (3, 'POP3', 'pop.example', 110, 995, 0, 0, NULL, 3), (4, 'SMTP', 'smtp.imap.example', 25, 465, 1, 0, NULL, NULL),
 (5, 'SMTP', 'smtp.pop.example', 587, 465, 0, 1, NULL, NULL);

-- Folders: calendars, contacts, messaging, task sets and mail
CREATE TABLE com_belraria_accounts_ActiveRecordFolder (id INTEGER PRIMARY KEY, _class_id INTEGER,
 com_belraria_accounts_Account_id INTEGER, dataType TEXT, name TEXT, color TEXT, excludeFromAll INTEGER,
 externalId TEXT, isReadOnly INTEGER, syncSource TEXT, lastLocalModificationTime INTEGER, remoteCalendar TEXT,
 serverId TEXT, syncKey TEXT, uid TEXT, ctag TEXT, webDavPath TEXT, use INTEGER, flags INTEGER, parentId TEXT,
 folderId TEXT, sortType INTEGER, invisible INTEGER, com_belraria_accounts_ActiveRecordFolder_Folder_Hierarchy_id INTEGER);
INSERT INTO com_belraria_accounts_ActiveRecordFolder (id, _class_id, com_belraria_accounts_Account_id, dataType, name,
 color, excludeFromAll, externalId, isReadOnly, syncSource, lastLocalModificationTime, remoteCalendar, serverId, syncKey,
 uid, ctag, webDavPath) VALUES
 (100, 11, 1, 'CALENDAR', 'Palm', 'blue', 0, 'ext-100', 0, 'local', 1767225600000, 'remote-100', NULL, NULL, NULL, NULL, NULL),
 (101, 12, 5, 'CALENDAR', 'Exchange', 'green', 0, NULL, 0, 'eas', NULL, NULL, 'cal-server-1', 'cal-sync-1', NULL, NULL, NULL),
 (102, 13, 4, 'CALENDAR', 'Facebook events', NULL, 1, NULL, 1, 'facebook', NULL, NULL, NULL, NULL, NULL, NULL, NULL),
 (103, 14, 2, 'CALENDAR', 'Jane Google', 'red', 0, NULL, 0, 'google', NULL, NULL, NULL, '2026-01-01T00:00:00Z',
  'jane@gmail.example', NULL, NULL),
 (104, 15, 3, 'CALENDAR', 'Jane Yahoo', 'purple', 0, NULL, 0, 'yahoo', NULL, NULL, NULL, NULL, NULL, 'ctag-1',
  '%2Fdav%2Fjane%2Fcalendar%2F');
INSERT INTO com_belraria_accounts_ActiveRecordFolder (id, _class_id, com_belraria_accounts_Account_id, dataType, name,
 serverId, syncKey) VALUES
 (110, 10, 1, 'CONTACTS', 'Contacts', NULL, NULL), (111, 10, 2, 'CONTACTS', 'Google contacts', NULL, NULL),
 (112, 10, 2, 'CONTACTS', 'Google other contacts', NULL, NULL),
 (120, 10, NULL, 'IM', 'Inbox', NULL, NULL), (121, 10, NULL, 'IM', 'Outbox', NULL, NULL),
 (130, 16, 5, 'TASKS', 'Exchange tasks', 'task-server-1', 'task-sync-1');
INSERT INTO com_belraria_accounts_ActiveRecordFolder (id, _class_id, com_belraria_accounts_Account_id, dataType, name,
 use, flags, syncKey, serverId, parentId, folderId, sortType, invisible,
 com_belraria_accounts_ActiveRecordFolder_Folder_Hierarchy_id) VALUES
 (140, 17, 5, 'MAIL', 'Inbox', 0, 1, 'inbox-sync-1', 'inbox-server', '0', NULL, 0, 0, NULL),
 (141, 17, 5, 'MAIL', 'Drafts', 1, 0, 'drafts-sync-1', 'drafts-server', '0', NULL, 1, 0, NULL),
 (142, 17, 5, 'MAIL', 'Deleted Items', 2, 0, NULL, 'trash-server', '0', NULL, 2, 0, NULL),
 (143, 17, 5, 'MAIL', 'Sent Items', 3, 0, NULL, 'sent-server', '0', NULL, 3, 0, NULL),
 (144, 17, 5, 'MAIL', 'Outbox', 4, 0, NULL, 'outbox-server', '0', NULL, 4, 0, NULL),
 (145, 17, 5, 'MAIL', 'EAS', NULL, 0, NULL, 'ROOT', NULL, NULL, 0, 1, NULL),
 (150, 17, 6, 'MAIL', 'INBOX', 0, 1, NULL, NULL, NULL, 'INBOX', 5, 0, NULL),
 (151, 17, 6, 'MAIL', 'Entwürfe', 1, 0, NULL, NULL, NULL, 'Entwürfe', 0, 0, 150),
 (152, 17, 6, 'MAIL', 'Projects', 5, 0, NULL, NULL, NULL, 'Projects', 0, 0, NULL),
 (155, 17, 7, 'MAIL', 'Outbox', 4, 0, NULL, NULL, NULL, NULL, 0, 0, NULL),
 (160, 17, 8, 'MAIL', 'Inbox', 0, 0, NULL, NULL, NULL, NULL, 0, 0, NULL),
 (165, 17, 9, 'MAIL', 'Outbox', 4, 0, NULL, NULL, NULL, NULL, 0, 0, NULL),
 (170, 18, NULL, 'MAIL', 'All inboxes', NULL, 1, '_All_Inboxes_', NULL, NULL, NULL, 0, 0, NULL),
 (171, 18, NULL, 'MAIL', 'All flagged', NULL, 0, '_All_Flagged_', NULL, NULL, NULL, 0, 0, NULL),
 (172, 18, NULL, 'MAIL', 'All unread', NULL, 0, '_All_Unread_', NULL, NULL, NULL, 0, 0, NULL);
CREATE VIEW com_belraria_mail_EmailFolder AS
 SELECT * FROM com_belraria_accounts_ActiveRecordFolder WHERE _class_id IN (17, 18);
CREATE VIEW com_belraria_mail_SyntheticEmailFolder AS
 SELECT * FROM com_belraria_accounts_ActiveRecordFolder WHERE _class_id = 18;

-- Calendars: prefs, events, attendees
CREATE TABLE com_belraria_calendar_CalendarPrefs (id INTEGER PRIMARY KEY, _class_id INTEGER, alarmSoundOn INTEGER,
 autoDefaultCalId INTEGER, backupID INTEGER, defaultAllDayEventReminder TEXT, defaultCalId INTEGER,
 defaultEventDuration INTEGER, defaultEventReminder TEXT, endTimeOfDay INTEGER, isFirstUse INTEGER, ringtoneName TEXT,
 ringtonePath TEXT, startOfWeek INTEGER, startTimeOfDay INTEGER, userChangedStartOfWeek INTEGER);
INSERT INTO com_belraria_calendar_CalendarPrefs VALUES
 (1, 31, 1, 100, 0, '-P1D', 100, 60, '-PT15M', 64800000, 0, NULL, NULL, 1, 28800000, 0);
CREATE TABLE com_belraria_pim_CalendarEvent (id INTEGER PRIMARY KEY, _class_id INTEGER, alarm TEXT, allDay INTEGER,
 com_belraria_accounts_ActiveRecordFolder_id INTEGER, endTimestamp INTEGER, startTimestamp INTEGER,
 endValidity INTEGER, externalId TEXT, floating INTEGER, location TEXT, note TEXT, originalTimestamp INTEGER,
 com_belraria_pim_CalendarEvent_parent_id INTEGER, rrule TEXT, subject TEXT, timeZoneId TEXT, guid TEXT,
 busyStatus TEXT, eventId TEXT, extraCrap TEXT, editUrl TEXT, classification TEXT, dtstamp TEXT, etag TEXT,
 otherIcal TEXT, prodid TEXT, sequence INTEGER, status TEXT, transp TEXT, valarm TEXT, webDavPath TEXT);
INSERT INTO com_belraria_pim_CalendarEvent (id, _class_id, alarm, allDay, com_belraria_accounts_ActiveRecordFolder_id,
 endTimestamp, startTimestamp, endValidity, floating, location, note, rrule, subject, timeZoneId) VALUES
 (1, 21, '-PT15M', 0, 100, 1767639600000, 1767636000000, 1769904000000, 0, 'Room 1', 'Bring slides',
  'RRULE:FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,-1FR;COUNT=10;WKST=SU EXDATE:20260112T170000Z,20260126T170000Z',
  'Team meeting', 'America/Los_Angeles'),
 (2, 21, NULL, 0, 100, 1767985200000, 1767981600000, NULL, 0, NULL, NULL, NULL, 'Moved meeting', 'America/Los_Angeles');
UPDATE com_belraria_pim_CalendarEvent SET com_belraria_pim_CalendarEvent_parent_id = 1,
 originalTimestamp = 1767636000000 WHERE id = 2;
INSERT INTO com_belraria_pim_CalendarEvent (id, _class_id, allDay, com_belraria_accounts_ActiveRecordFolder_id,
 endTimestamp, startTimestamp, floating, subject, timeZoneId, guid, busyStatus, eventId, extraCrap) VALUES
 (3, 22, 0, 101, 1767722400000, 1767718800000, 0, 'Exchange review',
  '4AEAAFAAYQBjAGkAZgBpAGMAIABTAHQAYQBuAGQAYQByAGQAIABUAGkAbQBlAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAsAAAABAAIAAAAAAAAAAAAAAFAAYQBjAGkAZgBpAGMAIABEAGEAeQBsAGkAZwBoAHQAIABUAGkAbQBlAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAMAAAACAAIAAAAAAAAAxP///w==',
  'eas-guid-1', '2', 'event-server-1',
  '"CalendarSensitivity" "1" "CalDTStamp" "20260101T000000Z" "MeetingStatus" "3"');
INSERT INTO com_belraria_pim_CalendarEvent (id, _class_id, allDay, com_belraria_accounts_ActiveRecordFolder_id,
 endTimestamp, startTimestamp, floating, subject, guid, editUrl) VALUES
 (4, 23, 1, 102, 1767830400000, 1767744000000, 1, 'Party', NULL, NULL),
 (5, 24, 0, 103, 1767808800000, 1767805200000, 0, 'Lunch', 'google-guid-1', 'http://calendar.google.example/edit/5');
INSERT INTO com_belraria_pim_CalendarEvent (id, _class_id, allDay, com_belraria_accounts_ActiveRecordFolder_id,
 endTimestamp, startTimestamp, floating, subject, classification, dtstamp, etag, otherIcal, prodid, sequence, status,
 transp, valarm, webDavPath) VALUES
 (6, 25, 0, 104, 1767895200000, 1767891600000, 0, 'Dentist', 'PUBLIC', '20260101T000000Z', 'etag-6', NULL,
  '-//Yahoo//Calendar', 1, 'CONFIRMED', 'OPAQUE', NULL, '%2Fdav%2Fjane%2Fcalendar%2Fevent6.ics');
CREATE TABLE com_belraria_pim_CalendarEventAttendee (id INTEGER PRIMARY KEY, _class_id INTEGER,
 com_belraria_pim_CalendarEvent_id INTEGER, name TEXT, email TEXT, organizer INTEGER, status TEXT);
INSERT INTO com_belraria_pim_CalendarEventAttendee VALUES
 (1, 30, 1, 'Jane Doe', 'jane@corp.example', 1, 'ACCEPTED'), (2, 30, 1, 'Bob Smith', 'bob@example.com', 0, NULL);

-- Contacts and their associates, and the contacts app prefs
CREATE TABLE com_belraria_pim_Contact (id INTEGER PRIMARY KEY, com_belraria_accounts_ActiveRecordFolder_id INTEGER,
 firstName TEXT, middleName TEXT, lastName TEXT, nickname TEXT);
INSERT INTO com_belraria_pim_Contact VALUES
 (1, 110, 'Jane', NULL, 'Doe', 'JD'), (2, 111, 'Bob', 'B', 'Smith', NULL), (3, 112, 'Carol', NULL, 'Jones', NULL);
CREATE TABLE com_belraria_pim_PhoneNumber (id INTEGER PRIMARY KEY, com_belraria_pim_Contact_id INTEGER, value TEXT, label INTEGER);
INSERT INTO com_belraria_pim_PhoneNumber VALUES (1, 1, '+15551234', 3), (2, 1, '+15550001', 0), (3, 2, '+15550002', 9);
CREATE TABLE com_belraria_pim_EmailAddress (id INTEGER PRIMARY KEY, com_belraria_pim_Contact_id INTEGER, value TEXT, label INTEGER);
INSERT INTO com_belraria_pim_EmailAddress VALUES (1, 1, 'jane@example.com', 0), (2, 2, 'bob@example.com', 1);
CREATE TABLE com_belraria_pim_IMAddress (id INTEGER PRIMARY KEY, com_belraria_pim_Contact_id INTEGER, value TEXT,
 serviceName TEXT, label INTEGER);
INSERT INTO com_belraria_pim_IMAddress VALUES (1, 1, 'jane.doe', 'gmail', 0), (2, 2, 'bobaim', 'aol', 1);
CREATE TABLE com_belraria_pim_PostalAddress (id INTEGER PRIMARY KEY, com_belraria_pim_Contact_id INTEGER, street TEXT,
 city TEXT, state TEXT, zipCode TEXT, country TEXT, label INTEGER);
INSERT INTO com_belraria_pim_PostalAddress VALUES (1, 1, '1 Main St', 'Springfield', 'IL', '62701', 'USA', 0);
CREATE TABLE com_belraria_pim_Url (id INTEGER PRIMARY KEY, com_belraria_pim_Contact_id INTEGER, value TEXT, label TEXT);
INSERT INTO com_belraria_pim_Url VALUES (1, 1, 'http://jane.example', 'home'), (2, 2, 'http://bob.example', 'webpage');
CREATE TABLE com_belraria_pim_CustomField (id INTEGER PRIMARY KEY, com_belraria_pim_Contact_id INTEGER, name TEXT, value TEXT);
INSERT INTO com_belraria_pim_CustomField VALUES (1, 2, 'Shoe size', '42');
CREATE TABLE com_belraria_contacts_ContactsPrefs (id INTEGER PRIMARY KEY, userDefaultAccountTag TEXT, autoDefaultAccountTag TEXT);
INSERT INTO com_belraria_contacts_ContactsPrefs VALUES (1, '', 'google');

-- Mail: emails of each account kind, their recipients and parts
CREATE TABLE com_belraria_mail_Email (id INTEGER PRIMARY KEY, _class_id INTEGER, flags INTEGER, lastSyncedFlags INTEGER,
 com_belraria_accounts_ActiveRecordFolder_id INTEGER, summary TEXT, previewText TEXT, timestamp INTEGER, serverId TEXT,
 uid TEXT, textCacheKey TEXT, textLocation INTEGER, htmlLocation INTEGER, extraDetails TEXT, priority INTEGER,
 replyId INTEGER, envelope TEXT);
INSERT INTO com_belraria_mail_Email VALUES
 (500, 40, 1057, 0, 140, 'Planning', 'Agenda &amp; notes &lt;draft&gt;', 1767636000000, '1:500', NULL, 'eas500.html',
  NULL, NULL, '{"busyStatus":2,"start":1767780000000,"end":1767783600000,"location":"Room 1","organizerEmail":"boss@corp.example","guid":"meeting-guid-1","ResponseRequested":1}',
  1, NULL, NULL),
 (501, 40, 24, 1, 150, 'Hello', 'Hi Jane', 1767639600000, NULL, '77', 'imap501.txt', NULL, NULL, NULL, 5, NULL,
  '("Mon, 05 Jan 2026 10:00:00 +0000" "Hello" (("Bob" NIL "bob" "example.com")) (("Bob" NIL "bob" "example.com")) (("Bob Reply" NIL "reply" "example.com")) ((NIL NIL "jane" "imap.example")) (("=?UTF-8?Q?J=C3=B6rg?=" NIL "joerg" "example.com")) NIL NIL "<msg501@example.com>")'),
 (502, 40, 256, 0, 160, 'Old news', 'Gone', 1767643200000, 'pop-uid-502', NULL, NULL, NULL, NULL, NULL, 3, NULL, NULL),
 (503, 40, 513, 0, 141, 'Re: Planning', 'Draft reply', 1767646800000, NULL, NULL, NULL, NULL, NULL, NULL, 3, 500, NULL),
 (504, 40, 2048, 0, 140, 'Cancelled: Planning', NULL, 1767650400000, '1:504', NULL, NULL, NULL, NULL, NULL, 2, NULL, NULL);
CREATE TABLE com_belraria_pim_Recipient (id INTEGER PRIMARY KEY, _class_id INTEGER, com_belraria_pim_FolderEntry_id INTEGER,
 address TEXT, displayName TEXT, role INTEGER);
INSERT INTO com_belraria_pim_Recipient VALUES
 (1, 42, 500, 'boss@corp.example', 'The Boss', 0), (2, 42, 500, 'jane@corp.example', 'Jane Doe', 1),
 (3, 42, 500, 'team@corp.example', 'Team', 2), (4, 42, 500, 'assistant@corp.example', 'Assistant', 4),
 (5, 42, 502, 'news@pop.example', NULL, 0), (6, 42, 503, 'boss@corp.example', 'The Boss', 1),
 (7, 41, 600, '+15551234', NULL, 0), (8, 41, 601, '+15555678', 'Bob', 1), (9, 41, 603, 'bobaim', 'Bob', 0);
CREATE VIEW com_belraria_mail_EmailRecipient AS SELECT * FROM com_belraria_pim_Recipient WHERE _class_id = 42;
CREATE TABLE com_belraria_pim_Part (id INTEGER PRIMARY KEY, _class_id INTEGER, com_belraria_pim_FolderEntry_id INTEGER,
 uri TEXT, displayName TEXT, contentId TEXT, size INTEGER, mimeType TEXT, encoding TEXT, charset TEXT,
 autoDownload INTEGER, location TEXT, partText TEXT, partNumber INTEGER);
INSERT INTO com_belraria_pim_Part VALUES
 (1, 43, 500, 'file:///mail/500/body', NULL, NULL, 300, 'text/plain', NULL, NULL, 1, 'body-500', NULL, NULL),
 (2, 43, 500, 'file:///mail/500/agenda.pdf', 'agenda.pdf', NULL, 1234, 'application/pdf', NULL, NULL, 0, 'att-500-1', NULL, NULL),
 (3, 43, 501, NULL, NULL, NULL, 500, 'text/html', 'quoted-printable', 'utf-8', 1, '1', NULL, NULL),
 (4, 43, 501, NULL, NULL, NULL, 400, 'text/plain', 'quoted-printable', 'utf-8', 1, '2', NULL, NULL),
 (5, 43, 501, NULL, 'photo.jpg', 'img1', 2000, 'image/jpeg', 'base64', NULL, 0, '3', NULL, NULL),
 (6, 43, 502, 'file:///mail/502/body', NULL, NULL, 100, 'text/plain', NULL, NULL, 1, NULL, NULL, NULL),
 (9, 43, 503, 'file:///mail/503/body', NULL, NULL, 100, 'text/html', NULL, NULL, 1, 'body-503', NULL, NULL),
 (10, 43, 504, 'file:///mail/504/body', NULL, NULL, 100, 'text/plain', NULL, NULL, 1, 'body-504', NULL, NULL),
 (7, 43, 602, 'file:///mms/602/pic.jpg', 'pic.jpg', '<pic>', 4000, 'image/jpeg', NULL, NULL, NULL, 'pic.jpg', NULL, 1),
 (8, 43, 602, NULL, NULL, NULL, 4, 'text/plain', NULL, NULL, NULL, 'text.txt', 'Look', 2);

-- Messaging: prefs, SMS, MMS and IM messages (IM accounts are above)
CREATE TABLE com_belraria_messaging_data_MessagingPrefs (id INTEGER PRIMARY KEY, supportDelayedRetrievalOption INTEGER,
 useImmediateMmsRetrieval INTEGER, notificationRingtonePath TEXT, enableNotification INTEGER,
 enableNotificationSound INTEGER, notificationRingtoneName TEXT, isHistoryViewSelected INTEGER,
 showOnlineBuddiesOnly INTEGER, firstUseMode INTEGER);
INSERT INTO com_belraria_messaging_data_MessagingPrefs VALUES (1, 1, 0, '/media/ringtones/ping.mp3', 1, 2, 'Ping', 0, 1, 0);
CREATE TABLE com_belraria_messaging_data_RichMessage (id INTEGER PRIMARY KEY, _class_id INTEGER, messageType TEXT,
 com_belraria_accounts_ActiveRecordFolder_id INTEGER, fromAddress TEXT, flags INTEGER, status INTEGER, summary TEXT,
 timeStamp INTEGER, deviceTimestamp INTEGER, messageText TEXT, messageServiceName TEXT, callbackNumber TEXT,
 smsType INTEGER, priority INTEGER, mmsTransactionId INTEGER, mmsMessageClass INTEGER, mmsMessageId INTEGER,
 mmsPriority INTEGER, mmsContentType INTEGER, uniqueAttachmentFolderName INTEGER);
INSERT INTO com_belraria_messaging_data_RichMessage VALUES
 (600, 50, 'SMS', 120, '+15551234', 1, 0, 'Hi', 1767636000000, 1767636001000, 'Hi there', 'sms', '+15551234', 0, 0,
  NULL, NULL, NULL, NULL, NULL, NULL),
 (601, 50, 'SMS', 121, '+15550000', 0, 3, 'See you', 1767639600000, 1767639601000, 'See you', 'sms', NULL, 0, 0,
  NULL, NULL, NULL, NULL, NULL, NULL),
 (602, 50, 'MMS', 120, '+15551234', 1, 1, 'Look', 1767643200000, 1767643201000, 'Look', 'mms', NULL, NULL, 0,
  12, 1, 34, 130, 1, 602),
 (603, 50, 'IM', 120, 'bobaim', 0, 2, 'yo', 1767646800000, 1767646801000, 'yo', 'aol', NULL, NULL, 0,
  NULL, NULL, NULL, NULL, NULL, NULL),
 (604, 50, 'IM', 121, 'janeyim', 1, 0, 'hey', 1767650400000, 1767650401000, 'hey', 'yahoo', NULL, NULL, 0,
  NULL, NULL, NULL, NULL, NULL, NULL),
 (605, 50, 'IM', 120, 'someone', 1, 0, 'skipped', 1767654000000, 1767654001000, 'skipped', 'icq', NULL, NULL, 0,
  NULL, NULL, NULL, NULL, NULL, NULL);

-- Notes, location prefs
CREATE TABLE com_belraria_pim_Memo (id INTEGER PRIMARY KEY, _class_id INTEGER, createdTimeStamp INTEGER,
 modifiedTimeStamp INTEGER, text TEXT, title TEXT, color TEXT, position TEXT, font TEXT);
INSERT INTO com_belraria_pim_Memo VALUES
 (1, 60, 1767225600000, 1767229200000, 'Buy milk', 'Shopping', 'yellow', 'a', ' 2 '),
 (2, 60, 1767232800000, 1767236400000, 'Write the report', 'Ideas', 'blue', 'b', 'Arial');
CREATE TABLE com_belraria_location_data_LocationServicesPrefs (id INTEGER PRIMARY KEY, autoLocate INTEGER,
 useGps INTEGER, geotagPhotos INTEGER, useBackgroundDataCollection INTEGER, isTermsOfUseAccepted INTEGER,
 useGoogle INTEGER, pkey TEXT, extraFlagsForFutureUse INTEGER, msAssistedReqTime INTEGER);
INSERT INTO com_belraria_location_data_LocationServicesPrefs VALUES (1, 1, 1, 0, 1, 1, 0, 'pkey-1', 0, 30000);

-- Tasks: an unfiled list, a local list and an EAS list
CREATE TABLE com_belraria_pim_TaskList (id INTEGER PRIMARY KEY, _class_id INTEGER, name TEXT, position INTEGER,
 dueItemCount INTEGER, show TEXT, com_belraria_accounts_ActiveRecordFolder_id INTEGER, flags INTEGER);
INSERT INTO com_belraria_pim_TaskList VALUES
 (1, 71, 'Unfiled', 0, 1, 'all:position', NULL, 1), (2, 71, 'Home', 1, 0, 'incomplete:dueDate', NULL, 0),
 (3, 71, 'Exchange tasks', 2, 1, 'all', 130, 0);
CREATE TABLE com_belraria_pim_Task (id INTEGER PRIMARY KEY, _class_id INTEGER, subject TEXT, notes TEXT,
 completed INTEGER, completedDate INTEGER, priority INTEGER, dueDate INTEGER, due INTEGER, position INTEGER,
 com_belraria_pim_TaskList_id INTEGER, com_belraria_accounts_ActiveRecordFolder_id INTEGER, remoteTasksId TEXT,
 extraCrap TEXT);
INSERT INTO com_belraria_pim_Task VALUES
 (1, 70, 'Call mom', 'weekly', 0, NULL, 1, 1767312000000, 1, 1, 1, NULL, NULL, NULL),
 (2, 70, NULL, NULL, 1, 1767000000000, 2, NULL, 0, 2, 2, NULL, NULL, NULL),
 (3, 70, 'Report', 'Q1 numbers', 0, NULL, 1, 1767398400000, 1, 1, 3, 130, 'task-srv-3',
  'Category=Work;Category=Urgent%20stuff;TasksSensitivity=2;ReminderSet=1;StartDate=2026-01-02;');

-- Custom APN, video links, call log, backup opt-in
CREATE TABLE com_belraria_data_carriernetworksettings_CarrierNetworkSettings (id INTEGER PRIMARY KEY, mcc INTEGER,
 mnc INTEGER, useThisOverrideRecord INTEGER, mmscUrl TEXT, mmsProxy TEXT, mmscMessageSizeLimit INTEGER);
INSERT INTO com_belraria_data_carriernetworksettings_CarrierNetworkSettings VALUES
 (1, 310, 410, 1, 'http://mmsc.example', 'proxy.example:80', 300000);
CREATE TABLE com_belraria_data_carriernetworksettings_DataConnectionSettings (id INTEGER PRIMARY KEY,
 com_belraria_data_carriernetworksettings_CarrierNetworkSettings_id INTEGER, apn TEXT, serviceDefault INTEGER,
 cshnUserName TEXT, cshnPassword TEXT);
INSERT INTO com_belraria_data_carriernetworksettings_DataConnectionSettings VALUES
 (1, 1, 'internet.example', 1, 'user', 'secret'), (2, 1, 'mms.example', 2, NULL, NULL);
CREATE TABLE com_belraria_mediaevents_service_VideoProperties (id INTEGER PRIMARY KEY, _class_id INTEGER, path TEXT,
 ytUrl TEXT, fbUrl TEXT);
INSERT INTO com_belraria_mediaevents_service_VideoProperties VALUES
 (1, 80, '/media/internal/video/clip.mp4', 'http://youtube.example/watch?v=1', 'http://facebook.example/video/1'),
 (2, 80, '/media/internal/video/other.mp4', NULL, NULL);
CREATE TABLE com_belraria_mediaevents_service_YouTubeAccount (id INTEGER PRIMARY KEY, _class_id INTEGER, username TEXT);
INSERT INTO com_belraria_mediaevents_service_YouTubeAccount VALUES (1, 81, 'janetube');
CREATE TABLE com_belraria_superlog_Superlog (id INTEGER PRIMARY KEY, _class_id INTEGER, contactId INTEGER, number TEXT,
 label TEXT, type TEXT, startTime INTEGER, duration INTEGER);
INSERT INTO com_belraria_superlog_Superlog VALUES
 (1, 90, 1, '+15551234', 'mobile', 'incoming', 1767225600000, 60),
 (2, 90, NULL, '+15559999', NULL, 'missed', 1767229200000, 0);
CREATE TABLE com_belraria_backup_util_BackupConfig (key TEXT, value TEXT);
INSERT INTO com_belraria_backup_util_BackupConfig VALUES ('OPTIN', 'no');
