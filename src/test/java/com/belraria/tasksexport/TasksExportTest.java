/*
 * Checks the JSON that an export run yields for tasks and task lists, taking each kind's objects
 * from ExportRun.ofKind and testing chosen fields.
 */
package com.belraria.tasksexport;

import static org.junit.Assert.assertEquals;

import com.belraria.dataexport.ExportRun;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class TasksExportTest {
	@Test
	public void tasksAndTaskListsComeOutUnfiledLocalAndEas() throws Exception {
		List<JSONObject> tasks = ExportRun.ofKind("com.belraria.task:1");
		JSONObject easTask = ExportRun.ofKind("com.belraria.task.eas:1").get(0);
		JSONObject unfiled = ExportRun.ofKind("com.belraria.tasklist.unfiled:1").get(0);
		JSONObject home = ExportRun.ofKind("com.belraria.tasklist:1").get(0);
		JSONObject easList = ExportRun.ofKind("com.belraria.tasklist.eas:1").get(0);

		assertEquals(2, tasks.size());
		// isNull is true for a JSON null and also for a missing key, so either form passes here.
		assertEquals(true, tasks.get(0).isNull("taskListId"));
		assertEquals("", tasks.get(1).get("subject"));
		// ActiveRecordExport.getId writes a raw record id with a ++ prefix, so this task refers to
		// record 2.
		assertEquals("++2", tasks.get(1).get("taskListId"));
		assertEquals("[\"Work\",\"Urgent stuff\"]", easTask.getJSONArray("categories").toString());
		assertEquals(2, easTask.get("sensitivity"));
		assertEquals(true, easTask.get("isReminderSet"));
		assertEquals("Unfiled", unfiled.get("name"));
		assertEquals("incomplete dueDate", home.get("show") + " " + home.get("order"));
		assertEquals("++1", home.get("accountId"));
		assertEquals("++5", easList.get("accountId"));
		assertEquals("task-server-1 task-sync-1", easList.get("serverId") + " " + easList.get("syncKey"));
	}
}
