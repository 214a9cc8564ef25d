/*
 * Exports tasks and task lists by building SQL strings and matching typed column lists, then
 * passing them to DataExport.exportData together with modifiers held by a TasksDataHandler.
 * exportTasks first reads the unfiled list (flags == 1) so the handler knows its id before any
 * task is modified. It then exports plain tasks, EAS tasks, the unfiled list and the other lists.
 * When the folder-id column is absent, it retries with queries that drop or null out that column.
 */
package com.belraria.tasksexport;

import com.belraria.dataexport.DataExport;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.pim.Task;
import com.belraria.pim.TaskList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Tasks exporter class.
 */
public class TasksDataExport {
	final static String TASK_KIND = "com.belraria.task:1";
	final static String TASK_EAS_KIND = "com.belraria.task.eas:1";
	final static String TASKLIST_KIND =  "com.belraria.tasklist:1";
	final static String TASKLIST_EAS_KIND =  "com.belraria.tasklist.eas:1";
	final static String TASKLIST_UNFILED_KIND = "com.belraria.tasklist.unfiled:1";
	/**
	 * Used as both the SQL alias for extraCrap and the column name, so the EAS modifier finds the
	 * raw value under this key.
	 */
	static final String EAS_EXTRA_CRAP = "_extraCrap";
	
	/** get the task data, optionally leaving out EAS tasks */
	private static String getTasksSql(boolean filterOutEas){
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT ");
		
		sql.append("subject AS ").append("subject").append(", ");
		sql.append("notes AS ").append("notes").append(", ");
		sql.append("completed AS ").append("completed").append(", ");
		sql.append("completedDate AS ").append("completedDate").append(", ");
		sql.append("priority AS ").append("priority").append(", ");
		sql.append("dueDate AS ").append("dueDate").append(", ");
		sql.append("position AS ").append("position").append(", ");
		sql.append("com_belraria_pim_TaskList_id AS ").append("taskListId").append(", ");
		
		sql.append("\"").append(TASK_KIND).append("\" AS ").append(DataExport.KIND).append(" ");
		sql.append("FROM ").append(ActiveRecord.tableName(Task.class));
		
		// With true, only tasks without a folder id are selected; getEASTasksSql selects the
		// complement (IS NOT NULL), so each task with a known folder state lands in one of the two
		// exports.
		if(filterOutEas){
			sql.append(" WHERE com_belraria_accounts_ActiveRecordFolder_id IS NULL");			
		}
				
		return sql.toString();
	}
	
	/** get the task list data */
	private static String getTaskListsSql(boolean isUnfiled){
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		
		sql.append("name AS ").append("name").append(", ");
		sql.append("position AS ").append("position").append(", ");
		sql.append("dueItemCount AS ").append("dueItemCount").append(", ");
		sql.append("show AS ").append("show").append(", ");
		// The folder id is exported as accountId, which the task-list modifiers later map to an
		// account id or replace with the local account id when null.
		sql.append("com_belraria_accounts_ActiveRecordFolder_id AS ").append("accountId").append(", ");
		sql.append("id AS ").append(DataExport.ID).append(", ");
		
		sql.append("\"").append(TASKLIST_KIND).append("\" AS ").append(DataExport.KIND).append(" ");		
		sql.append("FROM ").append(ActiveRecord.tableName(TaskList.class)).append(" ");
		// true selects rows whose flags is 1, false all others; a row with NULL flags satisfies
		// neither comparison and is in neither result.
		sql.append("WHERE flags ").append(isUnfiled ? "==": "!=").append(" 1").append(" ");
		
		return sql.toString();
	}
	
	/** get the task data from EAS. */
	private static String getEASTasksSql(){
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT ");
		
		sql.append("subject AS ").append("subject").append(", ");
		sql.append("notes AS ").append("notes").append(", ");
		sql.append("completed AS ").append("completed").append(", ");
		sql.append("completedDate AS ").append("completedDate").append(", ");
		sql.append("priority AS ").append("priority").append(", ");
		sql.append("dueDate AS ").append("dueDate").append(", ");
		sql.append("due AS ").append("due").append(", ");
		sql.append("position AS ").append("position").append(", ");
		sql.append("com_belraria_pim_TaskList_id AS ").append("taskListId").append(", ");
        // remoteTasksId is renamed serverId, and extraCrap keeps its raw encoded text for the EAS
        // modifier to split.
        sql.append("remoteTasksId AS ").append("serverId").append(", ");
        sql.append("extraCrap AS ").append(EAS_EXTRA_CRAP).append(", ");
		
		sql.append("\"").append(TASK_EAS_KIND).append("\" AS ").append(DataExport.KIND).append(" ");
		sql.append("FROM ").append(ActiveRecord.tableName(Task.class)).append(" ");
		// Only tasks linked to a folder are read here.
		sql.append("WHERE com_belraria_accounts_ActiveRecordFolder_id IS NOT NULL");
		
		return sql.toString();
	}
	
	/** tasks columns */
	private static List<Column> getTasksColumns(){
		// The order and names must match the aliases in getTasksSql; taskListId is the one id
		// column.
		List<Column> columns = new ArrayList<Column>();
		
		Column column = Column.create("subject", String.class);
		columns.add(column);
		
		column = Column.create("notes", String.class);
		columns.add(column);
		
		column = Column.create("completed", boolean.class);
		columns.add(column);
		
		column = Column.create("completedDate", Long.class);
		columns.add(column);
		
		column = Column.create("priority", Long.class);
		columns.add(column);

		column = Column.create("dueDate", Long.class);
		columns.add(column);
		
		column = Column.create("position", Long.class);
		columns.add(column);
		
		column = Column.create("taskListId", String.class);
		column.setIdColumn(true);
		columns.add(column);
		
		column = Column.create(DataExport.KIND, String.class);
		columns.add(column);
		
		return columns;
	}
	
	/** get eas tasks columns */
	private static List<Column> getEASTasksColumns(){
		List<Column> columns = new ArrayList<Column>();
		
		Column column = Column.create("subject", String.class);
		columns.add(column);
		
		column = Column.create("notes", String.class);
		columns.add(column);
		
		column = Column.create("completed", boolean.class);
		columns.add(column);
		
		column = Column.create("completedDate", Long.class);
		columns.add(column);		
		
		column = Column.create("priority", Long.class);
		columns.add(column);

		column = Column.create("dueDate", Long.class);
		columns.add(column);
		
		column = Column.create("due", boolean.class);
		columns.add(column);
		
		column = Column.create("position", Long.class);
		columns.add(column);
		
		column = Column.create("taskListId", String.class);
		column.setIdColumn(true);
		columns.add(column);

		column = Column.create("serverId", String.class);
		columns.add(column);		
		
		column = Column.create(EAS_EXTRA_CRAP, String.class);
		columns.add(column);
		
		column = Column.create(DataExport.KIND, String.class);
		columns.add(column);
		
		return columns;
	}
	
	/** get tasklists columns */
	private static List<Column> getTaskListsColumns(){
		List<Column> columns = new ArrayList<Column>();
		
		Column column = Column.create("name", String.class);
		columns.add(column);
		
		column = Column.create("position", Long.class);
		columns.add(column);
		
		column = Column.create("dueItemCount", int.class);
		columns.add(column);
		
		// show is read as a string because the task-list modifiers split values of the form
		// show:order into separate show and order fields.
		column = Column.create("show", String.class);
		columns.add(column);
		
		column = Column.create("accountId", String.class);
		columns.add(column);
		
		column = Column.create(DataExport.ID, String.class);
		column.setIdColumn(true);
		columns.add(column);
		
		column = Column.create(DataExport.KIND, String.class);
		columns.add(column);
		
		return columns;
	}
	
	/** get tasklist account domain */
	static String getTaskListAccountDomainSql(){
		// Takes one positional parameter, the folder id; the task-list modifier passes the list's
		// accountId and treats a domain of eas as an EAS list.
		String sql = "" +
		"SELECT A.accountDomain as domain " +
		"FROM com_belraria_accounts_Account A, com_belraria_accounts_ActiveRecordFolder F " +
		"WHERE A.id = F.com_belraria_accounts_Account_id " +
		"AND F.id = ?";
		
		return sql;
	}
	
	static List<Column> getTaskListAccountDomainColumns(){
		List<Column> columns = new ArrayList<Column>();
		
		Column column = Column.create("domain", String.class);
		columns.add(column);
		
		return columns;
	}
	
	static String getTaskListEASDataSql(){
		// Takes one positional parameter, the folder id, and returns that folder's serverId and
		// syncKey, which overwrite the modifier's defaults only when non-empty.
		String sql = "" +
		"SELECT serverId, syncKey " +
		"FROM com_belraria_accounts_ActiveRecordFolder " +
		"WHERE id = ?";
		
		return sql;
	}
	
	static List<Column> getTaskListEasDataColumns(){
		List<Column> columns = new ArrayList<Column>();
		
		Column column = Column.create("serverId", String.class);
		columns.add(column);
		
		column = Column.create("syncKey", String.class);
		columns.add(column);
		
		return columns;		
	}

	public static void exportTasks(Database db) throws ActiveRecordException, JSONException, IOException{
		// Basic Tasks data
		TasksDataHandler tasksDataHandler = new TasksDataHandler();

		// find out which one is unfiled if exists and export tasks list
		List<HashMap<String, Object>> unfiledList = null;
		try{
			// This query also selects the folder-id column, so when that column is missing the
			// exception is raised here and unfiledList stays null.
			unfiledList = DataExport.sqlReadAllIntoMapIgnoreMissingColumns(db, TasksDataExport.getTaskListsColumns(), TasksDataExport.getTaskListsSql(true), new Object[0]);
			// Only exactly one unfiled list sets the id; with zero or several it stays null and
			// the tasks modifier clears no taskListId.
			if( unfiledList != null && unfiledList.size() == 1){
				tasksDataHandler.setUnfiledTaskListId(unfiledList.get(0).get("_id").toString());
			}
			// Must run after setUnfiledTaskListId, since the tasks modifier compares each
			// taskListId with that id.
			DataExport.exportData(db, TASK_KIND, TasksDataExport.getTasksColumns(), TasksDataExport.getTasksSql(true), null, tasksDataHandler.tasksModifier);
			DataExport.exportData(db, TASK_EAS_KIND, TasksDataExport.getEASTasksColumns(), TasksDataExport.getEASTasksSql(), null, tasksDataHandler.easTasksModifier);
		}catch(ActiveRecordException e){
			// Matches on the exact message text; any other ActiveRecordException is rethrown
			// unchanged.
			if("no such column: com_belraria_accounts_ActiveRecordFolder_id".equals(e.getMessage())){
				System.out.println("Missing com_belraria_accounts_ActiveRecordFolder_id, we must be running on the server");
				// In this branch EAS tasks are not exported, and tasks are read without the folder
				// filter, since the filter column does not exist.
				DataExport.exportData(db, TASK_KIND, TasksDataExport.getTasksColumns(), TasksDataExport.getTasksSql(false), null, tasksDataHandler.tasksModifier);
			}else{
				throw e;
			}
		}
		
		// export task lists
		try{
			// The unfiled list is exported under its own kind only when exactly one was found;
			// otherwise it is skipped, while flags != 1 still excludes it from the ordinary lists.
			if( unfiledList != null && unfiledList.size() == 1){
				DataExport.exportData(db, TASKLIST_UNFILED_KIND, TasksDataExport.getTaskListsColumns(), TasksDataExport.getTaskListsSql(true), null, tasksDataHandler.unfiledTaskListsModifier);
			}
			DataExport.exportData(db, TASKLIST_KIND, TasksDataExport.getTaskListsColumns(), TasksDataExport.getTaskListsSql(false), null, tasksDataHandler.taskListsModifier);
		}catch(ActiveRecordException e){
			if("no such column: com_belraria_accounts_ActiveRecordFolder_id".equals(e.getMessage())){
				System.out.println("Missing com_belraria_accounts_ActiveRecordFolder_id, we must be running on the server");
				if( unfiledList != null && unfiledList.size() == 1){
					// Replacing the folder-id column with null keeps the accountId alias, so the
					// modifier sees a null accountId and assigns the local account id.
					DataExport.exportData(db, TASKLIST_UNFILED_KIND, TasksDataExport.getTaskListsColumns(), TasksDataExport.getTaskListsSql(true).replace("com_belraria_accounts_ActiveRecordFolder_id AS", "null AS"), null, tasksDataHandler.unfiledTaskListsModifier);
				}			
				// For example, the text "com_belraria_accounts_ActiveRecordFolder_id AS accountId"
				// becomes "null AS accountId", leaving the rest of the query intact.
				DataExport.exportData(db, TASKLIST_KIND, TasksDataExport.getTaskListsColumns(), TasksDataExport.getTaskListsSql(false).replace("com_belraria_accounts_ActiveRecordFolder_id AS", "null AS"), null, tasksDataHandler.taskListsModifier);
			}else{
				throw e;
			}
		}
	}
}
