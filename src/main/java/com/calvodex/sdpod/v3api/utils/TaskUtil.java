/*
 * Task helpers, through one shared instance: reading ids from result rows, finding a task's linked
 * entity, formatting effort and URLs, counting worklogs, and building partial data.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskUtil {
    private static final TaskUtil INSTANCE = new TaskUtil();

    public static TaskUtil getInstance() {
        return INSTANCE;
    }

    public static List<Long> getIDListFromResultObject(Entity entity, Map<Long, Object[]> resultObj) {
        return new ArrayList<>(resultObj.keySet());
    }

    public Long getParentIdForCMTask(String module, Long taskId) throws Exception {
        // Reads the task row and returns the id nested under the module key, e.g. module project
        // with project {"id": 3} gives 3; returns null when the key is absent.
        return EntityBeanUtil.getTempObject(Entity.getByName("task"), taskId).getReferEntityID(module);
    }

    public String getEstimatedEffortDisplayValue(Long days, Long hours, Long minutes) {
        // Zero parts are left out and the trailing space is trimmed, e.g. 0, 2, 30 gives "2 hours
        // 30 minutes"; all zeros give an empty string, and a null part throws.
        return ((days == 0 ? "" : days + " days ") + (hours == 0 ? "" : hours + " hours ") + (minutes == 0 ? "" : minutes + " minutes")).trim();
    }

    public String getTaskListUrl(String module, Long id, Long projectId) {
        // E.g. module task, id 7 and project 4 give /projects/4/tasks/7; without a project the
        // result is /tasks/7.
        return (projectId == null ? "" : "/projects/" + projectId) + "/" + module + "s/" + id;
    }

    public void addSummary(EntityBeanObject task) {
        // Counts the worklog rows whose task matches this task's id and stores the count as
        // summary.worklogs.
        task.put("summary", new JSONObject().put("worklogs", DataObject.DATABASE.getRows("worklog", "task", task.getId()).size()));
    }

    public JSONObject getPartialDataFromEntityJSON(Entity entity, EntityBeanObject bean) {
        return bean.getPartialJSON();
    }
}
