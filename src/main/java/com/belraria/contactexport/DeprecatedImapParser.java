/*
 * Reads IMAP-style tokens from one string with a single cursor, pos. The public readString accepts
 * three forms: a quoted string, a {n} literal, or the atom NIL, which gives null. The private
 * readers share pos. readChar returns 0 at end of input but still advances, and the readers treat
 * that 0 as the end.
 */
package com.belraria.contactexport;

import com.belraria.mail.MailLogger;
import com.belraria.mail.MessageParseException;

public class DeprecatedImapParser {

    private String input;
    private int pos = 0;
    private int size = 0;
    protected final static MailLogger logger = MailLogger.getLogger();
    
    public DeprecatedImapParser( String in )
    {
        input = in;
        size = input.length();
    }
    /**
     * Lets a caller move the cursor, with getPosition to read it back, for example to save a
     * position and return to it.
     */
    void startAtPosition(int pos) { this.pos = pos; };
	
	int getPosition() { return pos; };

    public boolean more()
    {
        if ( pos < size ) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Steps back one character, never below 0. It pairs with readChar to put back a character that
     * has just been read.
     */
    private void unreadChar()
    {
        if ( pos > 0 ) {
            pos--;
        }
    }
    
    /**
     * Past the end it still advances pos. This lets readAtom's substring(start, pos-1) keep the
     * final character when an atom runs to the end of the input.
     */
    private char readChar()
    {
        if ( pos >= size ) {
            pos++;
            return 0;
        } else {
            return input.charAt(pos++);
        }
    }
    
    private char peekChar()
    {
        return pos < size ? input.charAt(pos) : 0;
    }
    private void skipChar( int n )
    {
        pos += n;
    }
    
    private void skipWhite()
    {
        while( pos < size && Character.isWhitespace(input.charAt(pos)) )
            pos++;
    }
    
    /**
     * Reads letters and digits, plus the delim character. With -1 as delim no char matches, since
     * char values are never negative. The loop consumes one character past the atom, which is why
     * the substring ends at pos-1. For example, "NIL)" from position 0 returns "NIL" and leaves
     * pos at 4.
     */
    private String readAtom( int delim ) throws MessageParseException
    {
        skipWhite();
        
        int start = pos;
        char c = readChar();
        
        if ( c == 0 ) {
            throw new MessageParseException("end of stream");
        }
        if ( c == '"' ) {
            unreadChar();
            return readString();
        }
        
        
        while(Character.isLetterOrDigit(c) || c == delim ) {
            c = readChar();
        } 
        
        if ( pos == start ) {
            throw new MessageParseException("expected atom");
        }
        
        return input.substring(start, pos-1);
    }
    
    public String readString() throws MessageParseException
    {
        skipWhite();
        
     	// Anything other than an opening quote is put back. Then either a {n} literal is read or
     	// the text must be the atom NIL.
     	if ( readChar() != '"' )
		{
	        unreadChar();
			
           if ( peekChar() == '{' )
		   {
				readChar();			
				
				int len = readInteger();
			
				if ( len <= 0  ) {
		            throw new MessageParseException("illegal literal");
				}
			
				// For "{3}\r\nabc", readInteger consumes "3}", the two line-break characters are
				// skipped, and "abc" is returned.
				skipChar(2);	// skip the line break after {#} in literals
			
		       String ret = input.substring(pos, pos+len);
			
				pos += len;

				return ret;	   
			}

			if( readAtom(-1).equalsIgnoreCase("NIL") )
	        {
	            return null;
	        }
			else
		    {
	           throw new MessageParseException("expected string");
			}
    	}
		
		int start = pos;
		boolean quot = false;
		char c;
		
		// A backslash makes the next character be skipped, so an escaped quote does not end the
		// string. The escapes stay in the result, so the input "a\"b" gives back a\"b.
		for(;;) 
		{
			
		     c = readChar();
			
			if( c == '\\' )
			{
				quot = true;
				continue;
			}
			if( quot )
			{
				quot = false;
				continue;
			}
			if( c == 0 )
			{
	           throw new MessageParseException("expected string");
			}
			if( c == '"' )
			{
				break;
			}
	   }
	   
       String ret = input.substring(start, pos-1);
	   
	   return ret;
    }
	
    private int readInteger() throws MessageParseException
    {
        skipWhite();
        
        // sum starts at -1 so that input with no digits can be detected. The first non-digit, such
        // as the '}' in "12}", is consumed as well.
        int sum = -1;
		char c;
		
        while((c = readChar()) != 0) {
            if (!Character.isDigit(c)) {
                break;
            }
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

}
