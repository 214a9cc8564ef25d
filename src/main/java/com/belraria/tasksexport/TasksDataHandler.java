package com.belraria.tasksexport;

import com.belraria.accounts.SingletonAccount;
import com.belraria.dataexport.DataExport;
import com.belraria.dataexport.DataModifier;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordExport;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Table;
import com.belraria.pim.TaskSet;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the four row modifiers used by TasksDataExport; they share the unfiled list id and the
 * local account id.
 */
public class TasksDataHandler{
	TasksDataModifier tasksModifier;
	EASTasksDataModifier easTasksModifier;
	TaskListsDataModifier taskListsModifier;
	UnfiledTaskListsDataModifier unfiledTaskListsModifier;
	
	Object localAccountId;
	String unfiledTaskListId;
	
	public TasksDataHandler() throws ActiveRecordException {
		tasksModifier = new TasksDataModifier();
		easTasksModifier = new EASTasksDataModifier();
		taskListsModifier = new TaskListsDataModifier();
		unfiledTaskListsModifier = new UnfiledTaskListsDataModifier();
		
		// Resolved once here; task lists whose folder id is null are assigned this account.
		SingletonAccount localAccount = SingletonAccount.get("CONTACTS", "local");
		localAccountId = ActiveRecordExport.getId(localAccount.getIdAsString());
	}

	/**
	 * Must be called before tasks are exported, or no task's taskListId will match and be cleared.
	 */
	public void setUnfiledTaskListId(String data) {
		unfiledTaskListId = data;
	}
	
	/* Makes sure each task has a dueDate field; a missing due date is added as null. */
	private static void ensureDueDate(HashMap<String, Object> associate){
		if(!associate.containsKey("dueDate")){
			associate.put("dueDate", null);
		}
	}
	
	private class TasksDataModifier implements DataModifier{
		/** The modify method to remap any data for the java side */
		public void modify(Database db, HashMap<String, Object> associate) throws ActiveRecordException {
			ensureDueDate(associate);
			// Requires a non-null taskListId, since toString would throw here. Tasks in the
			// unfiled list are exported with a null taskListId.
			if(associate.get("taskListId").toString().equals(unfiledTaskListId)){
				associate.put("taskListId", null);
			}
			
			if( !associate.containsKey("subject") ){
				associate.put("subject", "");
			}
		}
	}
	
	/**
	 * Modifier for the EAS version of tasks.
	 */
	private class EASTasksDataModifier implements DataModifier{
		
		/** The modify method to remap any data for the java side */
		public void modify(Database db, HashMap<String, Object> associate) throws ActiveRecordException {
			ensureDueDate(associate);
			// Format is "key=value;" entries with URL-encoded values, e.g.
			// "Category=Work;ReminderSet=1;" gives categories [Work] and isReminderSet true. Text
			// after the last ';' is ignored.
			String extraCrap = (String) associate.get(TasksDataExport.EAS_EXTRA_CRAP);
			
			try{
				if(null != extraCrap && extraCrap.length() > 0){
					StringBuffer extra = new StringBuffer(extraCrap);
					List<String> categories = new ArrayList<String>();
					String parts[];
					while( (parts = nextExtra(extra)) != null){
						try{
							if(parts.length == 2){
								String key = parts[0];
								String value = parts[1];
								if("Category".equals(key)){
									categories.add(value);
								}else if("TasksSensitivity".equals(key)){
									if(null != value && value.length() > 0){
										associate.put("sensitivity", Integer.parseInt(value));
									}
								}else if("ReminderSet".equals(key)){
									// Any value other than "1" is stored as false.
									associate.put("isReminderSet", "1".equals(value));
								}else if("TaskUTCStartDate".equals(key) && value.length() > 0){
									associate.put("utcStartDate", value);
								}else if("StartDate".equals(key) && value.length() > 0){
									associate.put("startDate", value);
								}
							}
						}catch(Exception e){
							DataExport.logger.warning("TaskDataHandler: Error parsing extraC field");
						}
					}
					
					// "categories" is only added when at least one Category entry was seen.
					if(categories.size() > 0){
						associate.put("categories", categories);
					}
				}
				
				if( !associate.containsKey("subject") ){
					associate.put("subject", "");
				}
			}catch(Exception e){
				DataExport.logger.warning("TaskDataHandler: Error parsing extraC");						
			}
		}
		
		/**
		 * Removes one entry from the front of the buffer and returns it split on '='. Returns null
		 * once no ';' remains. "a=b=c" gives three parts and "k=" gives one, so the caller skips
		 * both.
		 */
		private String[] nextExtra(StringBuffer extra){
			final String DELIM = ";";
			String r[];
			int idx = extra.indexOf(DELIM);
			if(idx == -1){
				return null;
			}

			String next = extra.substring(0, idx);
			extra.delete(0, idx + 1);//add one to skip the ';'
			r = next.split("=");
			if(r.length == 2){//decode if we have key/value
				try{
					// On a malformed escape the value is logged and kept undecoded.
					r[1] = URLDecoder.decode(r[1]);
				}catch(IllegalArgumentException e){
					DataExport.logger.warning("TaskDataHandler: Error parsing extraC field");
				}
			}
			return r;
		}
	}

	private class TaskListsDataModifier implements DataModifier{
		/** The modify method to remap any data for the java side */
		public void modify(Database db, HashMap<String, Object> associate) throws ActiveRecordException {
			// special handling for show, and accountId
			String[] specialProperties = { "order", "show" };
			// "order" is listed first but only "show" is acted on, so a "show:order" value
			// overwrites any existing order.
			Object value = 0;
			String key = "";

			for (int i = 0; i < specialProperties.length; ++i) {
				key = specialProperties[i];
				if (associate.containsKey(key)) {
					value = associate.get(key);
					handleSpecialTaskListProperty(associate, key, value);
				}
			}

			// if name does not exist, add a "List Name"
			if (!associate.containsKey("name")) {
				associate.put("name", "List Name");
			}

			// if order does not exist, add the default: position
			if (!associate.containsKey("order")) {
				associate.put("order", "position");
			}

			// if show does not exist, add the default: all
			if (!associate.containsKey("show")) {
				associate.put("show", "all");
			}
			
			// Still the raw folder id after the remap below; the domain and EAS queries use this
			// value, not the mapped account id.
			String accountId = (String)associate.get("accountId");
			// map the folder foreign key to the java account id
			if(accountId != null){
				//get the key
				TaskSet taskSet = ActiveRecord.findById(TaskSet.class, accountId);
				// If no TaskSet has this id, accountId keeps the raw folder id.
				if (taskSet != null) {
					// get the account's ID and the java version of the Id.
					long acctId = taskSet.account.getId();
					String acctIdStr = String.valueOf(acctId);
					Object mojoDbId = ActiveRecordExport.getId(acctIdStr);
					associate.put("accountId",  mojoDbId);
				}
			}else{
				associate.put("accountId", localAccountId);
			}

			// A null folder id is still passed as the parameter; no folder matches it, so no
			// domain row is returned.
			Object[] params = new Object[] {accountId};
			List<HashMap<String, Object>> associatedList = Table.sqlReadAllIntoMap(db, TasksDataExport.getTaskListAccountDomainColumns(), TasksDataExport.getTaskListAccountDomainSql(), params);
			for(HashMap<String, Object> dom : associatedList){
				String domain = (String) dom.get("domain");
				
				// EAS lists default to serverId "empty" and syncKey "0". These are replaced by the
				// folder's own values when non-empty, and the row is re-tagged with the EAS
				// tasklist kind.
				if("eas".equalsIgnoreCase(domain)){
					associate.put("serverId", "empty");
					associate.put("syncKey", "0");
					if(accountId != null && accountId.length() > 0){
						params = new Object[] {accountId};				

						List<HashMap<String, Object>> easList = Table.sqlReadAllIntoMap(db, TasksDataExport.getTaskListEasDataColumns(), TasksDataExport.getTaskListEASDataSql(), params);
						for(HashMap<String, Object> eas : easList){
							String serverId = (String) eas.get("serverId");
							String syncKey = (String) eas.get("syncKey");
							if(serverId != null && serverId.length() > 0){
								associate.put("serverId", serverId);
							}
							if(syncKey != null && syncKey.length() > 0){
								associate.put("syncKey", syncKey);
							}
						}
					}
					associate.put(DataExport.KIND, TasksDataExport.TASKLIST_EAS_KIND);
					associate.put("lastSyncRev", "${MAX_REV}");
					associate.put("serverType", 7);
					associate.put("serverParentId", "0");
					associate.put("visible", true);
				}
			}
		}
		
		/**
		 * The tasklist "show" column is stored as "show:order";
		 * split it into separate show and order fields.
		 */
		public void handleSpecialTaskListProperty(HashMap<String, Object> associate, String key, Object value){
			if (key.equals("show")) {

				// Splits at the first ':' only, e.g. "all:position" gives show "all" and order
				// "position"; a value without ':' is left unchanged.
				if (value != null && ((String)value).indexOf(":") != -1) {
					// format of show: "show:order"
					String showValue = ((String)value).substring(0, ((String)value).indexOf(":"));
					String orderValue = ((String)value).substring((((String)value).indexOf(":") + 1));

					associate.put("show", showValue);
					associate.put("order", orderValue);
				}
			}
		}
	}
	
	/**
	 * Same as TaskListsDataModifier, but it always forces the name to "Unfiled" and does no domain
	 * or EAS lookup, so the kind stays as selected.
	 */
	private class UnfiledTaskListsDataModifier implements DataModifier{
		/** The modify method to remap any data for the java side */
		public void modify(Database db, HashMap<String, Object> associate) throws ActiveRecordException {
			// special handling for show, and accountId
			String[] specialProperties = {"order", "show"};
			Object value = 0;
			String key = "";
			
			for(int i = 0; i < specialProperties.length; ++i){
				key = specialProperties[i];
				if(associate.containsKey(key)){
					value = associate.get(key);
					handleSpecialTaskListProperty(associate, key, value);
				}
			}
			
			if(associate.containsKey("name")){
				associate.remove("name");
			}
			
			//set name to Unfiled.
			associate.put("name", "Unfiled");
			
			// if order does not exist, add the default: position
			if(!associate.containsKey("order")){
				associate.put("order", "position");
			}
			
			// if show does not exist, add the default: all
			if(!associate.containsKey("show")){
				associate.put("show", "all");
			}
			
			String accountId = (String)associate.get("accountId");
			// map the folder foreign key to the java account id
			if( accountId != null){
				//get the key
				TaskSet taskSet = ActiveRecord.findById(TaskSet.class, accountId);
				if(taskSet != null){
					//get the account's id and the java version of the id.
					long acctId = taskSet.account.getId();
					String acctIdStr = String.valueOf(acctId);
					Object mojoDbId = ActiveRecordExport.getId(acctIdStr);
					associate.put("accountId",  mojoDbId);				
				}
			}else{
				associate.put("accountId", localAccountId);
			}
		}
		
		/**
		 * The tasklist "show" column is stored as "show:order";
		 * split it into separate show and order fields.
		 */
		public void handleSpecialTaskListProperty(HashMap<String, Object> associate, String key, Object value){
			if(key.equals("show")){
				
				// Splits at the first ':' only, e.g. "all:position" gives show "all" and order
				// "position"; a value without ':' is left unchanged.
				if(value != null && ((String)value).indexOf(":") != -1){
					// format of show: "show:order"
					String showValue = ((String)value).substring(0, ((String)value).indexOf(":"));
					String orderValue = ((String)value).substring((((String)value).indexOf(":")+1));
					
					associate.put("show", showValue);
					associate.put("order", orderValue);
				}
			}
		}
	}
}
