/*
 * Exports every row of the Memo table as records of kind com.belraria.note:1. exportNotes hands
 * DataExport.exportData a SELECT string and a column list built here, plus a Modifier for the
 * records. The column list follows the order of the SELECT's aliases. The Modifier turns the font
 * text into an integer or removes it.
 */
package com.belraria.notesexport;

import com.belraria.dataexport.DataExport;
import com.belraria.dataexport.DataModifier;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.pim.Memo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class NotesDataExport
{
	/**
	 * Used both as the kind passed to exportData and as the constant value selected into each row.
	 */
	static String NOTES_KIND = "com.belraria.note:1";

	// this is the SQL to use for the export
	private static String getNotesSql()
	{
		StringBuilder sql = new StringBuilder();

		sql.append( "SELECT " );
		sql.append( "createdTimeStamp AS " ).append( "createdTimeStamp" ).append( ", " );
		sql.append( "modifiedTimeStamp AS " ).append( "modifiedTimeStamp" ).append( ", " );
		sql.append( "text AS " ).append( "text" ).append( ", " );
		sql.append( "title AS title, " );
		sql.append( "color AS " ).append( "color" ).append( ", " );
		sql.append( "position AS " ).append( "position" ).append( ", " );
		sql.append( "font AS " ).append( "font" ).append( ", " );
		// The kind is selected as a quoted constant aliased to DataExport.KIND, so each row
		// carries it as a column.
		sql.append( "\"" ).append( NOTES_KIND).append( "\" AS " ).append( DataExport.KIND ).append( " " );
		// The table name comes from ActiveRecord.tableName for Memo rather than being written out.
		sql.append( "FROM " ).append( ActiveRecord.tableName( Memo.class ) );

		return( sql.toString() );
	}


	// define all of the columns that will be retrieved from the above DB query
	private static List<Column> getNotesColumns()
	{
		List<Column> columns = new ArrayList<Column> ();
		Column column;

		column = Column.create( "createdTimestamp", long.class );
		columns.add( column );

		column = Column.create( "modifiedTimestamp", long.class );
		columns.add( column );

		column = Column.create( "text", String.class );
		columns.add( column );

		column = Column.create( "title", String.class );
		columns.add( column );

		column = Column.create( "color", String.class );
		columns.add( column );

		column = Column.create( "position", String.class );
		columns.add( column );

		column = Column.create( "font", String.class );
		columns.add( column );

		// Matches the constant kind column appended last to the SELECT.
		column = Column.create( DataExport.KIND, String.class );
		columns.add( column );

		return( columns );
	}


	// runs the notes export
	public static void exportNotes( Database db )
			throws ActiveRecordException, JSONException, IOException
	{
		DataExport.exportData( db, NOTES_KIND, getNotesColumns(), getNotesSql(), null, new Modifier() );
	}


	private static class Modifier implements DataModifier
	{
		@Override
		public void modify( Database db, HashMap<String,Object> record )
				throws ActiveRecordException
		{
			// stores the font value as an int, the font is dropped if it cannot be parsed
			String fontString = (String)record.get( "font" );
			// The value -1 means no usable font, and it stays -1 for null, blank or non-numeric
			// text. For example, " 12 " is trimmed and parses to 12, while "bold" is caught as
			// NumberFormatException and leaves -1.
			int    fontInt    = -1;

			if ( fontString != null )
			{
				fontString = fontString.trim();

				if ( fontString.length() > 0 )
				{
					try
					{
						fontInt = Integer.parseInt( fontString );
					}
					catch ( NumberFormatException ex )
					{
					}
				}
			}

			// Removing the key, rather than storing null, leaves the record with no font field at
			// all.
			if ( fontInt == -1 )
			{
				record.remove( "font" );
			}
			else
			{
				record.put( "font", fontInt );
			}
		}
	}

}
