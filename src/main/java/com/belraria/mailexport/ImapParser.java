/*
 * Turns the text of one IMAP FETCH response into an Email: UID, INTERNALDATE, FLAGS, priority from
 * BODY[HEADER], ENVELOPE subject and addresses, and the BODYSTRUCTURE part tree. A single cursor,
 * pos, walks the input; the low-level readers (readChar, readString, readList and the rest) move
 * it and return char 0 or throw MessageParseException at the end. parseMessage drives the work:
 * for most fields it first jumps pos just past the keyword with startAtKeyword and then reads the
 * value. Nested lists are copied out with readList and handed to fresh ImapParser instances, each
 * with its own cursor. Recipient and part records are queued in one Batch, which is executed after
 * every part has been handled.
 */
package com.belraria.mailexport;

import com.belraria.dataexport.DataExport;
import com.belraria.mail.Email;
import com.belraria.mail.EmailRecipient;
import com.belraria.mail.MessageParseException;
import com.belraria.mail.imap.ImapFolder;
import com.belraria.mail.imap.Rfc2047Parser;
import com.belraria.mail.imap.Rfc3501TokenizerException;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.Part;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;

/**
 * Methods for parsing IMAP strings.
 */
public class ImapParser
{
    private static final ServiceLogger logger =
        DataExport.logger;

    /** String that was passed to constructor */
    private final String input;

    /**
     * Created on the first keyword search and kept; it is reset before each search, and its
     * position cp after a successful search becomes pos.
     */
    private Rfc3501Tokenizer tokenizer = null;

    /** Current position in input string. */
    private int pos = 0;

    /** Length of input string. */
    private int size = 0;

    /** True if this is a message in a sent folder. */
    protected boolean sent = false;

    /** Table mapping the X-Priority header values to the apps importance. */
    private static HashMap<Integer,Integer> priorityMap =
        new HashMap<Integer,Integer>();

    static {
        // The mapping is one to one for 1 to 5; parseHeader ignores any X-Priority number that has
        // no entry here.
        priorityMap.put(1, 1);
        priorityMap.put(2, 2);
        priorityMap.put(3, 3);
        priorityMap.put(4, 4);
        priorityMap.put(5, 5);
    }

    /**
     * Constructor.
     *
     * @param in IMAP string the parser will process.
     */
    public ImapParser(String in)
    {
        // A null string fails here, because length() is called on it.
        input = in;
        size = input.length();
    }

    /**
     * Reset position to begin scanning the input string from.
     */
    public void startAtPosition(int pos)
    {
        // Any value is accepted; a position at or past size makes more() false and makes every
        // read return char 0.
        this.pos = pos;
    }

    /**
     * Set the start position of the parser behind the first word in the
     * input that matches the given keyword.
     *
     * @param keybytes the keyword to look for in the input.
     *
     * @return true, if the word was found and the position is set, false if
     *     the word could not be found.
     */
    boolean startAtKeyword(char[] keybytes)
    {
        if (tokenizer == null) {
            tokenizer = new Rfc3501Tokenizer(input);
        }
        tokenizer.reset();
        try {
            // On success pos is set to the tokenizer's position cp; on failure or a tokenizer
            // error pos is left unchanged.
            if (!tokenizer.startAt(keybytes)) {
                return false;
            }
            pos = tokenizer.cp;
        } catch (Rfc3501TokenizerException x) {
            return false;
        }
        return true;
    }

    /**
     * Checks if the input string still has content.
     *
     * @return true if the current position is not yet at the end of the input.
     */
    public boolean more()
    {
        return pos < size;
    }

    /**
     * Moves the current position one char back.
     */
    void unreadChar()
    {
        // Paired with readChar, which still advances after the end of input, so one unreadChar
        // always undoes exactly one read, even one that returned 0.
        if (this.pos > 0) {
            --this.pos;
        }
    }

    /**
     * Read the next character from the current position, then move current
     * position.
     */
    char readChar()
    {
        // Char 0 is the end marker for every caller, so a real NUL in the input looks the same as
        // the end of input.
        if (this.pos >= this.size) {
            this.pos += 1;
            return (char)0;
        }
        return input.charAt(this.pos++);
    }

    /**
     * Get the next character to read.
     */
    public char peekChar()
    {
        return (this.pos < this.size) ? input.charAt(this.pos) : (char)0;
    }

    /**
     * Skip one character.
     */
    void skipChar()
    {
        pos++;
    }

    /**
     * Skip n characters.
     */
    void skipChar(int n)
    {
        pos += n;
    }

    /**
     * Bypass whitespace characters in the input.
     */
    void skipWhite()
    {
        // Used before most reads so that leading spaces, CR and LF are never part of a token.
        while ((pos < size) && (Character.isWhitespace(input.charAt(pos)))) {
            pos++;
        }
    }

    /**
     * Read the next IMAP atom from the input.
     *
     * @param ch additional character the parser accepts as part of an atom.
     *
     * @return a string containing the next IMAP atom at the current position.
     *
     * @throws MessageParseException End reached or incorrect value. message
     *     for description of error.
     *
     */
    String readAtom(int ch) throws MessageParseException
    {
        // Passing -1 allows no extra character, since a char, read as an int, is never negative.
        skipWhite();
        int start = pos;
        char c = readChar();
        if (c == 0) {
            throw new MessageParseException("end of stream");
        } else if (c == '"') {
            unreadChar();
            return readString();
        } else {
            // The loop reads one character past the atom and consumes it, which is why the
            // substring ends at pos - 1. For "FOO)", the result is "FOO" and pos ends up after the
            // ')'.
            while (Character.isLetterOrDigit(c) || (c == ch)) {
                c = readChar();
            }
            if (pos == start) {
                throw new MessageParseException("expected atom");
            }
            return input.substring(start, pos - 1);
        }
    }

    /**
     * Gets the IMAP string, literal or NIL at the current position.
     *
     * @throws MessageParseException Invalid string or literal found.
     *         <pre>
     *                 string          = quoted / literal
     *
     *                 NIL             = "NIL"
     *
     *                 literal         = "{" number "}" CRLF *CHAR8
     *                                     ; Number represents the number of CHAR8s
     *
     *                 quoted          = DQUOTE *QUOTED-CHAR DQUOTE
     *
     *                 QUOTED-CHAR     = &lt;any TEXT-CHAR except quoted-specials&gt;
     *                                     / "\" quoted-specials
     *
     *                 quoted-specials = DQUOTE / "\"
     *         </pre>
     */
    public String readString() throws MessageParseException
    {
        skipWhite();
        String ret;
        // Anything other than a quote is pushed back, and the input is then treated as a literal
        // or an atom.
        if (readChar() != '"') {
            unreadChar();
            if (peekChar() == '{') {
                /* read literal string. literal string ends with CRLF  */
                readChar();
                // readInteger also consumes the '}' that follows the digits. For "{5}\r\nhello",
                // len is 5, CR and LF are checked, and "hello" is returned with pos after it.
                int len = readInteger();
                // An empty literal {0} is rejected here, unlike in readValueString, which returns
                // "" for it.
                if (len <= 0) {
                    throw new MessageParseException("illegal literal");
                }
                if (readChar() != '\r') {
                    throw new MessageParseException("illegal literal");
                }
                if (readChar() != '\n') {
                    throw new MessageParseException("illegal literal");
                }
                pos += len;
                ret = input.substring(pos - len, pos);
                return ret;
            }
            String atom = readAtom(-1);
            if (atom.equalsIgnoreCase("NIL")) {
                // NIL comes back as null, so every caller of readString must handle null.
                return null;
            }
            throw new MessageParseException("expected string");
        }
        StringBuffer buffer = new StringBuffer();
        boolean quot = false;
        char c;
        while (true) {
            c = readChar();
            // A backslash escapes exactly the next character, so \" adds a quote to the result and
            // does not end the string.
            if (quot) {
                /* if quoted char found */
                quot = false;
                buffer.append(c);
                continue;
            } else if (c == '\\') {
                quot = true;
                continue;
            } else if (c == 0) {
                throw new MessageParseException("expected string");
            } else if (c == '"') {
                return buffer.toString();
            } else  {
                buffer.append(c);
            }
        }
    }

    /**
     * Works like readAtom but accepts every character that isListChar allows, and it also sends
     * quoted strings and {n} literals to readString.
     */
    String readFoldername() throws MessageParseException
    {
        skipWhite();
        int start = pos;
        char c = readChar();
        if (c == 0) {
            throw new MessageParseException("end of stream");
        } else if ((c == '"') || (c == '{')) {
            unreadChar();
            return readString();
        } else {
            while (isListChar(c)) {
                c = readChar();
            }
            if (pos == start) {
                throw new MessageParseException("expected foldername");
            }
            return input.substring(start, pos - 1);
        }
    }

    /**
     * Checks if the given character may appear in an unquoted folder name:
     * no control character, space, parenthesis, brace, quote or backslash.
     */
    private boolean isListChar(char c)
    {
        // Values above 127 are rejected as well, while 127 itself passes this test.
        if ((c <= 32) || (c > 127)) {
            return false;
        }
        switch (c) {
        case '(':
        case ')':
        case '{':
        case '"':
        case '\\':
            return false;

        default:
            return true;
        }
    }

    /**
     * Reads a positive integer number from the input at the current position.
     *
     * @return measured number.
     *
     * @throws MessageParseException no number found.
     */
    int readInteger() throws MessageParseException
    {
        // The sentinel -1 means no digit was seen yet. The first character that is not a digit is
        // consumed, so " 42}" returns 42 with pos after the '}'.
        int sum = -1;
        skipWhite();
        char c;
        while (Character.isDigit(c = readChar())) {
            if (sum < 0) {
                sum = 0;
            }
            sum = sum * 10 + (c - '0');
        }

        if (sum < 0) {
            throw new MessageParseException("expected positive integer");
        }

        return sum;
    }

    /**
     * Gets a IMAP parenthesized list from a given IMAP string.
     *
     * @param full set to true to read whole list including outer parentheses
     *     or to false to read up to the closing parenthesis of the enclosing
     *     list.
     *
     * @return String object if a list list could be read or null if the end
     *     of input was reached.
     *
     * @throws MessageParseException if the list could not be found.
     */
    String readList(boolean full) throws MessageParseException
    {
        if (pos >= size) {
            return null;
        }
        skipWhite();
        int start = pos;
        // In full mode a NIL or a bare 0 where the list should be gives null; any other atom is an
        // error.
        if (full) {
            char p = readChar();
            if (p != '(') {
                unreadChar();
                String atom = readAtom(-1);
                if (atom.equalsIgnoreCase("NIL") || atom.equals("0")) {
                    return null;
                }
                throw new MessageParseException("expected list");
            }
        }
        // Parentheses count only outside quoted strings and literals: quot skips one escaped
        // character, instr marks the inside of a quoted string, and a '{' sends the literal to
        // readString so that its content is skipped.
        boolean quot = false;
        boolean instr = false;
        int level = 0;
        char c;
        while (true) {
            c = readChar();
            if (quot) {
                quot = false;
                continue;
            } else if (c == '\\') {
                quot = true;
                continue;
            } else if (c == '"') {
                instr = !instr;
                continue;
            } else if (instr) {
                if (c == 0) {
                    logger.warning("string not terminated");
                    throw new MessageParseException("string not terminated");
                }
                continue;
            } else if (c == '{') {
                unreadChar();
                readString();
                continue;
            } else if (c == '(') {
                ++level;
            } else if (c == ')') {
                --level;
            } else if (c == 0) {
                logger.warning("list not terminated");
                throw new MessageParseException("list not terminated");
            }
            // In full mode the opening '(' has already been consumed, so level goes to -1 at the
            // matching ')'. For "(a (b) c) d", the result is "(a (b) c)". In non-full mode the
            // scan stops at the ')' that closes the enclosing list.
            if (level < 0) {
                break;
            }
        }
        // If the closing parenthesis is the last character of the input, pos is stepped back onto
        // it, so the result leaves it out and the next read sees it again.
        if (pos == size) {
            --pos;
        }
        return input.substring(start, pos);
    }

    /**
     * Retrieves the String value at the current position in the IMAP string.
     *
     * @throws MessageParseException
     */
    String readValueString() throws MessageParseException
    {
        // Everything up to and including the first space is discarded; if no space comes before
        // the end, "" is returned.
        char c;
        do {
            c = readChar();
            if (c == 0) {
                return "";
            }
        } while (c != ' ');
        skipWhite();
        char c1 = readChar();
        if (c1 == '"') {
            unreadChar();
            return readString();
        } else if (c1 == '{') {
            // readInteger consumes the '}', and the rest of that line, up to and including LF, is
            // then skipped before the literal bytes are taken.
            int len = readInteger();
            if (len < 0) {
                throw new MessageParseException("expected a length");
            } else if (len == 0) {
                return "";
            }
            do {
                c1 = readChar();
                if (c1 == 0) {
                    throw new MessageParseException("incomplete string value");
                }
            } while (c1 != '\n');
            // Checks that the whole declared length is present before the substring is taken.
            if (pos + len > size) {
                throw new MessageParseException("illegal string value");
            }
            String ret = input.substring(pos, pos + len);
            pos += len;
            return ret;
        } else {
            throw new MessageParseException("expected string value");
        }
    }

    private static final String[] months = { "Jan", "Feb", "Mar", "Apr", "May",
                                             "Jun", "Jul", "Aug", "Sep", "Oct",
                                             "Nov", "Dec" };


    /**
     * The groups are day, month name, year, hour, minute, second and the zone token. "17-Jul-1996
     * 02:44:25 -0700" gives 17, Jul, 1996, 02, 44, 25 and -0700.
     */
    private static final Pattern datePattern =
        Pattern.compile("(\\d*)-(\\w*)-(\\d*) (\\d*):(\\d*):(\\d*) (\\S*)(.*)");

    /**
     * Parses an IMAP INTERNALDATE value.
     *
     * @param date the date string, e.g. "17-Jul-1996 02:44:25 -0700".
     *
     * @return the time in milliseconds, or 0 if the date could not be parsed.
     */
    private long parseInternalDate(String date)
    {
        Matcher m = datePattern.matcher(date.trim());
        if (m.matches()) {
            int day = Integer.parseInt(m.group(1));
            int month = monthNumber(m.group(2));
            // A month name that is not recognised makes the whole date 0, the same result as a
            // string that does not match.
            if (month < 0) {
                return 0;
            }
            int year = Integer.parseInt(m.group(3));
            int hour = Integer.parseInt(m.group(4));
            int minute = Integer.parseInt(m.group(5));
            int second = Integer.parseInt(m.group(6));
            // The calendar starts in the default zone. The offset is applied after the fields are
            // set and before getTimeInMillis, so the wall-clock fields are read in the given
            // offset.
            GregorianCalendar c = new GregorianCalendar();
            c.set(year, month, day, hour, minute, second);
            c.set(GregorianCalendar.MILLISECOND, 0);
            try {
                String tz = m.group(7);
                // A leading plus sign is removed before the offset is parsed as a number.
                if (tz.startsWith("+")) {
                    tz = tz.substring(1);
                }
                int tzint = Integer.parseInt(tz);
                // The offset is split into hours and minutes with integer division: -0700 gives
                // tzint -700, which becomes -7 hours and 0 minutes.
                DateTimeZone dtz = DateTimeZone.forOffsetHoursMinutes(tzint/100, tzint%100);
                c.setTimeZone(dtz.toTimeZone());
            } catch (NumberFormatException e) {
                // If the offset cannot be parsed, the date is still returned, computed in the
                // default zone.
                logger.info("cannot parse timezone in date: " + date);
            }
            return c.getTimeInMillis();
        } else {
            logger.info("cannot parse internaldate: " + date);
            return 0;
        }
    }

    /**
     * The comparison is exact and case sensitive. The zero-based index, 0 for Jan up to 11 for
     * Dec, is the month numbering that GregorianCalendar.set expects.
     */
    private int monthNumber(String monthString)
    {
        for (int month = 0; month < months.length; ++month) {
            if (months[month].equals(monthString)) {
                return month;
            }
        }
        return -1;
    }

    /**
     * parseHeader matches this keyword to find the fetched header block.
     */
    static char[] BODY_HEADER = "BODY[HEADER".toCharArray();

    /**
     * Walks through the IMAP describing string and adds info to the given Email
     * object.
     */
    boolean parseMessage(Email msg, ImapFolder folder)
        throws MessageParseException
    {
        // Recipient and part writes are added to this batch, and it is executed only after all
        // parts have been processed.
        Batch b = new Batch();

        // Without a UID or an INTERNALDATE the method returns false before anything else is read.
        if (!startAtKeyword(Rfc3501Tokenizer.KEYWORD_UID)) {
            return false;
        }
        msg.setUid(readInteger());
        if (!startAtKeyword(Rfc3501Tokenizer.KEYWORD_INTERNALDATE)) {
            return false;
        }
        try {
            String date = readString();
            // A NIL date is read as null and makes the whole message fail; an unparseable date
            // only sets a timestamp of 0.
            if ((date == null) || (date.length() == 0)) {
                return false;
            }
            long t = parseInternalDate(date);
            msg.setTimeStamp(t);
        } catch (MessageParseException e1) {
            e1.printStackTrace();
        }
        // The steps run in this order: flags, header, body structure, then envelope. Each step
        // except parseHeader moves pos to its own keyword first, and parseHeader uses its own
        // tokenizer.
        parseFlags(msg);
        parseHeader(msg);
        ArrayList<Part> partList = parseBodystructure(msg);
        try {
            parseEnvelope(msg, b);
            Part textPart = null;
            Part htmlPart = null;
            Part firstTextPart = null;
            for (Part p : partList) {
                String loc = p.getLocation();
                // Only parts at locations 1 and 2 or below them can become the body: "1", "1.1"
                // and "2.3" qualify, while "3" and "10" do not.
                if (loc.equals("1") || loc.equals("2") ||
                    loc.startsWith("1.") || loc.startsWith("2.")) {
                    String type = p.getMimeType();
                    // An unnamed plain-text part becomes the text body, and a later unnamed one
                    // replaces an earlier one. A named one is only kept as a fallback.
                    if (type.equals("text/plain")) {
                        String displayName = p.getDisplayName();
                        if (displayName == null) {
                            textPart = p;
                            msg.setTextLocation(loc);
                        } else {
                            firstTextPart = p;
                        }
                    } else if (type.equals("text/html")) {
                        // The first HTML part becomes the HTML body. Later HTML parts without a
                        // name get one made from their location, so location 2.1 gives
                        // "att2.1.html".
                        if (msg.getHtmlLocation() == null) {
                            htmlPart = p;
                            msg.setHtmlLocation(loc);
                        } else {
                            if (p.getDisplayName() == null) {
                                p.setDisplayName("att" + loc + ".html");
                            }
                        }
                    }
                }
                // Every part is queued, whether or not it was picked as a body.
                msg.getParts().push(b,p);
            }
            if (textPart == null && firstTextPart != null) {
                textPart = firstTextPart;
                msg.setTextLocation(firstTextPart.getLocation());
            }
            // The chosen body parts lose their display names, so a named plain part that was used
            // as the fallback is no longer named.
            if (textPart != null) {
                textPart.setDisplayName(null);
            }
            if (htmlPart != null) {
                htmlPart.setDisplayName(null);
            }
            msg.fixupAttachments(partList);
            b.execute();
        } catch (ActiveRecordException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Scans one of the IMAP envelope list of recipents to create Recipient objects.
     *
     * @param envList Recipent list from the IMAP envelope.
     *
     */
    void createRecipients(String envList, Email msg, int role, Batch b)
        throws ActiveRecordException
    {
        // envList is an envelope address list in the form ((name route mailbox host) ...). Each
        // entry is copied out and parsed by its own parser.
        if (envList == null) {
            return;
        }
        ImapParser p = new ImapParser(envList);
        if (p.readChar() != '(') {
            return;
        }

        try {
            while (true) {
                p.skipWhite();
                if (p.peekChar() == ')') {
                    return;
                }
                String recip = p.readList(true);
                if (recip == null) {
                    return;
                }
                ImapParser r = new ImapParser(recip);
                if (r.readChar() != '(') {
                    return;
                }
                // The second field, the route, is read and dropped.
                String name = r.readString();
                r.readString();
                // String concatenation turns a NIL mailbox or host into "null", so an entry with
                // both fields NIL becomes "null@null" and is skipped below.
                String addr = r.readString() + '@' + r.readString();
                // When the name is NIL, the address is used as the name; otherwise the name is
                // decoded as RFC 2047 encoded words.
                if (name == null) {
                    name = addr;
                } else {
                    name = new Rfc2047Parser(name).decode();
                }
                if ((name.equals("@")) || (addr.equals("null@null"))) {
                    continue;
                }
                EmailRecipient rd =
                    new EmailRecipient(role, name, addr);
                // Because && binds tighter than ||, a from address (role 0) in a received message
                // or a to address (role 1) in a sent message sets the message's display name. If
                // there are several, the last one wins.
                if ((role == 0) && (! sent)
                    || (role == 1) && (sent)) {
                    String displayName = rd.getDisplayName();
                    // If the recipient has no display name, its address string is used instead.
                    if (!displayName.equals("")) {
                        msg.setDisplayName(displayName);
                    } else {
                        msg.setDisplayName(rd.getAddressString(false));
                    }
                }
                msg.addAddress(rd,b);
            }
        } catch (MessageParseException e) {
            // A parse error stops the loop; recipients added before it stay in the batch.
            e.printStackTrace();
        }
    }

    /**
     * Reads priority from the fetched header text. It uses its own tokenizer over the whole input
     * and leaves pos unchanged. It looks for the BODY[HEADER token, then ']', a space and a string
     * token, whose value is the header text.
     */
    void parseHeader(Email msg)
        throws MessageParseException
    {

        try {
            Rfc3501Tokenizer t = new Rfc3501Tokenizer(input);

            char tokenType;
            do{
                tokenType = t.next();
                if (tokenType == 0) return;
            } while ((tokenType != 'I') || (!t.match(BODY_HEADER)));
            if (t.next() != ']') return;
            if (t.next() != ' ') return;
            if (t.next() != 'S') return;
            String[] lines = t.value().split("\n");
            for (String line : lines) {
                // Each line is upper-cased and split on single spaces. "X-Priority: 3 (Normal)"
                // gives X-PRIORITY:, 3 and (NORMAL), so priority becomes 3. A line like
                // "X-Priority:3" has one word and is skipped.
                String[] words = line.trim().toUpperCase().split(" ");
                if (words.length < 2) {
                    continue;
                }

                if (words[0].equals("X-PRIORITY:")) {
                    // A double space gives an empty second word, so parseInt throws, and the catch
                    // below ends the scan of all remaining lines.
                    int priorityNumber = Integer.parseInt(words[1]);
                    Integer p = priorityMap.get(priorityNumber);
                    if (p != null) {
                        msg.setPriority(p);
                    }
                } else if (words[0].equals("IMPORTANCE:")) {
                    // For Importance, only the value HIGH is used, and it sets priority 1; any
                    // other value leaves priority unchanged.
                    if (words[1].equals("HIGH")) {
                        msg.setPriority(1);
                    }
                }
            }
        } catch (NumberFormatException ex) {
            logger.warning("NumberFormatException decoding X-Priority");
        } catch (Rfc3501TokenizerException ex) {
            logger.warning("parsePriority: got ", ex);
        }
    }

    /**
     * If the FLAGS keyword is missing or its list is NIL, the flag setters are not called.
     * Otherwise each flag is found by a case-insensitive substring search of the list text.
     */
    void parseFlags(Email msg)
        throws MessageParseException
    {
        if (!startAtKeyword(Rfc3501Tokenizer.KEYWORD_FLAGS)) return ;
        skipWhite();
        String flagList = readList(true);
        if (flagList == null) return;
        flagList = flagList.toLowerCase();
        msg.setRead(flagList.contains("\\seen"));
        msg.setAnswered(flagList.contains("\\answered"));
        msg.setFlagged(flagList.contains("\\flagged"));
        msg.setDeleted(flagList.contains("\\deleted"));
    }

    /**
     * Reads the ENVELOPE list twice: once whole, to store it on the message, and once field by
     * field, rewinding to savePos for the second pass.
     */
    void parseEnvelope(Email msg, Batch b)
        throws ActiveRecordException 
    {
        if (!startAtKeyword(Rfc3501Tokenizer.KEYWORD_ENVELOPE)) {
            return;
        }
        skipWhite();
        int savePos = pos;
        char c = peekChar();
        if (c != '(') {
            return;
        }
        try {
            String envelope = readList(true);
            msg.setEnvelope(envelope);
        } catch (MessageParseException e1) {
            logger.warning("parsing envelope", e1);
        }
        // The rewind, followed by one readChar, leaves pos just inside the opening parenthesis, at
        // the date field.
        pos = savePos;
        readChar();
        try {
            // skip the date
            readString();
            String subj = readString();
            subj = new Rfc2047Parser(subj).decode();
            // If decoding the subject gives null, as it can for NIL, the summary is set to an
            // empty string.
            if (subj != null) {
                msg.setSummary(subj);
            } else {
                msg.setSummary("");
            }
            // The envelope fields come in the order date, subject, from, sender, reply-to and to.
            // A sent message skips three lists to reach the to list, and any other message uses
            // the from list.
            if (sent) {
                // skip the from, sender and reply-to lists
                readList(true);
                readList(true);
                readList(true);
                createRecipients(readList(true), msg, 1, b);
            } else {
                createRecipients(readList(true), msg, 0, b);
            }
        } catch (MessageParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no BODYSTRUCTURE. Otherwise it consumes the opening parenthesis
     * and parses the tree with an empty location prefix, count 1 and level 0.
     */
    ArrayList<Part> parseBodystructure(Email msg)
    {
        ArrayList<Part> partList = new ArrayList<Part>();
        if (!startAtKeyword(Rfc3501Tokenizer.KEYWORD_BODYSTRUCTURE)) {
            return null;
        }
        skipWhite();
        readChar();
        parsePart("", 1, 0, partList, msg);
        return partList;
    }

    /**
     * Parses one body structure entry at pos and adds Part objects to partList. The level
     * parameter is 1 for the top entry. A single-part message gets location "1", the children of a
     * top multipart get "1", "2" and so on, and deeper children get the parent's location plus "."
     * and their index, such as "2.1".
     */
    private void parsePart(String partString, int count, int level,
                           ArrayList<Part> partList, Email msg)
    {
        ImapParser pt;
        Part part;
        ++level;
        try {
            skipWhite();
            char c = peekChar();
            if (c == '"') {
                String type = readString();
                String subtype = readString();
                part = new Part(type, subtype);
                String list = readList(true);
                if (list != null) {
                    // The parameter list is read as name/value pairs until ')' or the end of
                    // input. "name" sets the decoded display name, and "charset" sets the charset.
                    ImapParser lp = new ImapParser(list);
                    char ch;
                    lp.readChar();
                    do {
                        String param = lp.readString();
                        String value = lp.readString();
                        if (param.equalsIgnoreCase("name")) {
                            String filename =
                                new Rfc2047Parser(value).decode();
                            part.setDisplayName(filename);
                        } else if (param.equalsIgnoreCase("charset")) {
                            part.setCharset(value);
                        }
                        ch = lp.readChar();
                    } while ((ch != 0) && (ch != ')'));
                }
                // A quoted id goes through readString. Its first and last characters are removed
                // when it starts with '<', so "<a@b>" becomes "a@b".
                String id = readAtom(-1);
                if (!id.equalsIgnoreCase("nil") && (id.length() > 0)) {
                    if (id.charAt(0) == '<') {
                        id = id.substring(1, id.length() - 1);
                    }
                    part.setContentId(id);
                }
                // This read skips the description field.
                readAtom(-1);
                part.setEncoding(readString());
                part.setSize(readInteger());
                part.setLocation(partString + count);
                // A part with a content id but no name gets a generated name based on the current
                // time.
                if (part.getContentId() != null && part.getDisplayName() == null) {
                    part.setDisplayName("Unnamed_"+System.currentTimeMillis());
                }
                partList.add(part);
                if (type.equalsIgnoreCase("message") &&
                    subtype.equalsIgnoreCase("rfc822")) {
                    // For an embedded message, the envelope is skipped, and its body structure is
                    // parsed with this part's prefix and count. If it is multipart, its children
                    // are numbered under this part, for example "2.1" for part 2.
                    String env = readList(true);
                    if (env != null) {
                        String msgbs = readList(true);
                        ImapParser pt2 = new ImapParser(msgbs);
                        pt2.skipWhite();
                        pt2.readChar();
                        pt2.parsePart(partString, count, level, partList, msg);
                    }
                }
                // Reads the rest of this part's list, up to its closing parenthesis. The first '('
                // in that text is expected to start the disposition, as in ("attachment"
                // ("filename" "a.pdf")).
                list = readList(false);
                int paren = -1;
                if (list != null) {
                    paren = list.indexOf('(');
                }
                if (paren >= 0) {
                    pt = new ImapParser(list.substring(paren + 1));
                    String disp = pt.readString();
                    if (disp.equalsIgnoreCase("inline") &&
                        part.getDisplayName() == null) {
                        // An inline disposition is used only when the part has no name yet. An
                        // attachment disposition always replaces the name when it includes a
                        // filename.
                        String data = pt.readList(true);
                        if (data != null) {
                            try {
                                handleInlineDisplayname(part, data);
                            } catch (Rfc3501TokenizerException e) {
                                logger.warning("parsing inline attributes", e);
                            }
                        }
                    } else if (disp.equalsIgnoreCase("attachment")) {
                        String data = pt.readList(true);
                        if (data != null) {
                            ImapParser dt = new ImapParser(data.substring(1));
                            dt.skipWhite();
                            // Each loop pass reads a key and, if the key is not filename, its
                            // value. The loop ends at ')' or when a filename key is found, and the
                            // value after that key is then decoded.
                            while ((dt.peekChar() != ')') && !dt.readString().equalsIgnoreCase("filename")) {
                                dt.readString();
                                dt.skipWhite();
                            }
                            if (dt.peekChar() != ')') {
                                String val = dt.readString();
                                String filename = new Rfc2047Parser(val).decode();
                                part.setDisplayName(filename);
                            }
                        }
                    }
                }
                if (msg != null) {
                    // Any named part without a content id marks the message as having an
                    // attachment.
                    if (part.getDisplayName() != null) {
                        if (part.getContentId() == null ||
                            "".equals(part.getContentId())) {
                            String childPartName = part.getDisplayName();
                            System.err.println("Message has attachment: " +
                                               childPartName);
                            msg.setHasAttachment(true);
                        }
                    }
                }
                return;
            } else if (c == '(') {
                // Each nested list is one child part, numbered from 1 and parsed by its own parser
                // after its opening parenthesis is skipped. The first item that is not a list is
                // the multipart subtype, and the rest of this list is then skipped.
                int cnt = 0;
                while (true) {
                    skipWhite();
                    c = peekChar();
                    if (c == '(') {
                        String ps = readList(true);
                        ++cnt;
                        pt = new ImapParser(ps);
                        pt.readChar();
                        if (level == 1) {
                            pt.parsePart(partString, cnt, level, partList, msg);
                        } else {
                            pt.parsePart(partString + count +
                                         ".", cnt, level, partList, msg);
                        }
                    } else {
                        String mptype = readString();
                        if ("related".equalsIgnoreCase(mptype)) {
                        }
                        readList(false);
                        break;
                    }
                }
            }
        } catch (MessageParseException e) {
            // A parse error stops only this entry; parts already added to partList stay there.
            e.printStackTrace();
        } finally {
            --level;
        }
    }

    /**
     * Reads the disposition parameters with a tokenizer, taking a string, a space and a string as
     * each key/value pair. It stops at the first token that does not fit this shape, or when a
     * filename key sets the decoded display name.
     */
    private void handleInlineDisplayname(Part part, String data)
        throws Rfc3501TokenizerException
    {
        Rfc3501Tokenizer dt = new Rfc3501Tokenizer(data);
        if (dt.next() != '(') return;
        char t;
        while (true) {
            t = dt.next();
            if (t != 'S') break;
            String key = dt.value();
            if (dt.next() != ' ') break;
            if (dt.next() != 'S') break;
            String val = dt.value();
            if (key.equalsIgnoreCase("filename")) {
                String filename = new Rfc2047Parser(val).decode();
                part.setDisplayName(filename);
                break;
            }
        }
    }

}
