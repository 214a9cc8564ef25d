/*
 * Exports each ActiveRecord table listed in the _class table. exportData fills the shared static
 * names list through getAllKinds when it is still null, loads each name by reflection and passes
 * the ActiveRecordBase subclasses to exportTableData. That method reads the table's live columns,
 * turns columns ending in _id into string id columns, builds a SELECT over them and hands both to
 * DataExport.exportData under the kind name plus ":1".
 */
package com.belraria.dataexport;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GenericDataExport
{

	/**
	 * Class names read by getAllKinds; it stays null until that runs, and exportData takes null as
	 * the cue to load it, while each getAllKinds call replaces the list.
	 */
	static List<String> names = null;

	static void exportTableData(Database db, String kindName,
			Class<? extends ActiveRecordBase> arClass)
			throws ActiveRecordException, IOException, JSONException
	{

		String tableName = ActiveRecord.tableName(arClass);
		Table table = new Table(tableName);

		List<Column> columns = table.getColumns(db);
		// removeIdx and toAdd grow together, so the i-th index pairs with the i-th replacement
		// column.
		List<Integer> removeIdx = new ArrayList<Integer>();
		List<Column> toAdd = new ArrayList<Column>();

		int idx = 0;
		for (Column column : columns)
		{
			String name = column.getName();

			if (name.equals("id"))
			{
				name = DataExport.ID;
			}

			// A column such as owner_id is swapped for a string column marked as an id, while
			// _class_id keeps its database type.
			if (name.endsWith("_id") && !name.equals("_class_id"))
			{
				removeIdx.add(idx);
				Column col = Column.create(name, String.class);
				col.setIdColumn(true);
				toAdd.add(col);
			}
			idx++;
		}

		for (int i = 0; i < removeIdx.size(); i++)
		{
			// set replaces in place, so positions and the column count stay unchanged.
			columns.set(removeIdx.get(i), toAdd.get(i));
		}

		StringBuilder sqlBuilder = new StringBuilder(128);

		sqlBuilder.append("SELECT ");

		for (Column column : columns)
		{

			String name = column.getName();
			// A column named DataExport.ID is read from the id column under that alias.
			if (name.equals(DataExport.ID))
			{
				sqlBuilder.append("id AS " + DataExport.ID);
			}
			else
			{
				sqlBuilder.append(name);
			}
			sqlBuilder.append(", ");
		}

		// Delete last comma

		int length = sqlBuilder.length();

		// The builder ends in ", ", so removing the comma at length - 2 keeps the space before
		// FROM: columns a and b give "SELECT a, b FROM t".
		sqlBuilder.deleteCharAt(length - 2);

		sqlBuilder.append("FROM " + tableName);

		String sql = sqlBuilder.toString();

		DataExport.exportData(db, kindName, columns, sql, null, null);
	}

	static List<String> getAllKinds(Database db) throws ActiveRecordException
	{
		String classTableSql = "SELECT className FROM _class WHERE"
				+ " baseId = id";
		names = new ArrayList<String>();
		List<String> kinds = new ArrayList<String>();
		List<Column> columns = new ArrayList<Column>();

		Column col = Column.create("className", String.class);

		columns.add(col);

		List<List<Attribute>> results = Table.sqlReadAll(db, columns,
				classTableSql, new Object[0]);

		for (List<Attribute> list : results)
		{
			String name = null;
			for (Attribute attribute : list)
			{
				if (!attribute.getName().equals("className"))
				{
					continue;
				}
				name = (String) attribute.getValue();
				break;
			}

			if (name != null)
			{
				names.add(name);
			}
		}

		// Each class name becomes a JSON kind record whose id is the name plus ":1", the same
		// suffix exportData uses for kind names.
		String kindFirstHalf = "{\"_kind\":\"Kind:1\", \"id\":\"";
		String kindSecondHalf = ":1\", \"owner\":\"mojodb.admin\"}";

		for (String name : names)
		{
			String kindJSON = kindFirstHalf + name + kindSecondHalf;
			kinds.add(kindJSON);
		}

		return kinds;
	}

	static void exportData(Database db) throws ActiveRecordException,
			IOException, JSONException
	{
		if (names == null)
		{
			// Only the names side effect is wanted here; the returned kind strings are dropped.
			getAllKinds(db);
		}

		for (String name : names)
		{
			Class<?> klass = null;

			try
			{
				klass = Class.forName(name);
			}
			catch (ClassNotFoundException except)
			{
				System.out.println("Class not found: " + name);
			}

			if (klass != null)
			{
				Class<? extends ActiveRecordBase> arClass = null;
				// Classes that load but don't extend ActiveRecordBase are skipped without a
				// message, and this check backs the unchecked cast below.
				if (ActiveRecordBase.class.isAssignableFrom(klass))
				{
					arClass = (Class<? extends ActiveRecordBase>) klass;
				}

				if (arClass != null)
				{
					DataExport.logger.warning("Exporting data from  " + name);
					exportTableData(db, (name + ":1"), arClass);
				}
			}
			else
			{
				// A class that was not found reaches this branch after the catch above, so it
				// prints two messages.
				System.out.println("Can't load class: " + name);
			}
		}

	}
}
