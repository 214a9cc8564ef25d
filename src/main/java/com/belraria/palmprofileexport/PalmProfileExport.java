/*
 * Exports account token data as a record of kind com.belraria.palmprofile:1. The SQL reads at most
 * one row from the AccountToken table, renames id to DataExport.ID and adds the kind as a constant
 * column. The column list declares each selected alias with its type, in the same order as the
 * SELECT. exportProfile passes both to DataExport.exportData, with null in the position where the
 * notes export passes its Modifier.
 */
package com.belraria.palmprofileexport;

import com.belraria.dataexport.DataExport;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PalmProfileExport
{
	static String PROFILE_KIND = "com.belraria.palmprofile:1";

	// this is the SQL to use for the export
	private static String getProfileSql()
	{
		StringBuilder sql = new StringBuilder();

		sql.append( "SELECT " );
		sql.append( "alias AS " ).append( "alias" ).append( ", " );
		sql.append( "token AS " ).append( "token" ).append( ", " );
		sql.append( "state AS " ).append( "state" ).append( ", " );
		sql.append( "authenticatedTime AS " ).append( "authenticatedTime" ).append( ", " );
		sql.append( "tokenexpireTime AS " ).append( "tokenexpireTime" ).append( ", " );
		sql.append( "accountexpirationTime AS " ).append( "accountexpirationTime" ).append( ", " );
		sql.append( "jabberId AS " ).append( "jabberId" ).append( ", " );
		sql.append( "phoneNumber AS " ).append( "phoneNumber" ).append( ", " );
		sql.append( "uniqueId AS " ).append( "uniqueId" ).append( ", " );
		sql.append( "accountServerUrl AS " ).append( "accountServerUrl" ).append( ", " );
		// The row's id is renamed to DataExport.ID so it lines up with the id column declared
		// below.
		sql.append( "id AS " ).append( DataExport.ID ).append( ", " );
		sql.append( "\"" ).append( PROFILE_KIND ).append( "\" AS " ).append( DataExport.KIND ).append( " " );
		// LIMIT 1 keeps the export to one row even if the table holds several. There is no ORDER
		// BY, so the database decides which row comes back.
		sql.append( "FROM " ).append( "com_belraria_accountservices_data_AccountToken LIMIT 1" );

		return( sql.toString() );
	}


	// define all of the columns that will be retrieved from the above DB query
	private static List<Column> getProfileColumns()
	{
		List<Column> columns = new ArrayList<Column> ();
		Column column;

		column = Column.create( "alias", String.class );
		columns.add( column );

		column = Column.create( "token", String.class );
		columns.add( column );

		column = Column.create( "state", String.class );
		columns.add( column );

		// The time fields are declared with String type like the text fields, not long.
		column = Column.create( "authenticatedTime", String.class );
		columns.add( column );

		column = Column.create( "tokenexpireTime", String.class );
		columns.add( column );

		column = Column.create( "accountexpirationTime", String.class );
		columns.add( column );

		column = Column.create( "jabberId", String.class );
		columns.add( column );

		column = Column.create( "phoneNumber", String.class );
		columns.add( column );

		column = Column.create( "uniqueId", String.class );
		columns.add( column );

		column = Column.create( "accountServerUrl", String.class );
		columns.add( column );

		column = Column.create( DataExport.ID, String.class );
		// Marks DataExport.ID as the record's id column, the only column flagged this way in this
		// list.
		column.setIdColumn( true );
		columns.add( column );

		column = Column.create( DataExport.KIND, String.class );
		columns.add( column );

		return( columns );
	}


	// runs the profile export
	public static void exportProfile( Database db )
			throws ActiveRecordException, JSONException, IOException
	{
		// Passes null for both trailing arguments, so no modifier edits the profile record.
		DataExport.exportData( db, PROFILE_KIND, getProfileColumns(), getProfileSql(), null, null );
	}

}
