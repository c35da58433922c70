/*
 * Adds to a task bean the partial data of the tasks it depends on, read from task_dependency rows.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDependencyUtil {
    // The dependencies of all the given tasks are read once and kept in the request.
    public static void addDependencyDetails(APIRequest apiRequest, List<Long> taskIds, EntityBeanObject task) throws Exception {
        // The first call for a request fills the cache for every id in taskIds, and later calls
        // reuse it even with other ids, so taskIds must cover every task the request renders.
        Map<Long, JSONArray> dependencies = (Map<Long, JSONArray>) apiRequest.getTransientValue("taskDependencies");
        if (dependencies == null) {
            dependencies = new HashMap<>();
            for (Long taskId : taskIds) {
                JSONArray dependsOn = new JSONArray();
                for (JSONObject row : DataObject.DATABASE.getRows("task_dependency", "task", taskId)) {
                    // Each row's depends_on id is resolved to that task's partial data through
                    // SDPAPIUtil.
                    dependsOn.put(SDPAPIUtil.getRefEntityPartialData(Entity.getByName("task"), row.getJSONObject("depends_on").getLong("id")));
                }
                dependencies.put(taskId, dependsOn);
            }
            apiRequest.setTransientValue("taskDependencies", dependencies);
        }
        // A task missing from the cache gets an empty array, as does a task with no dependency
        // rows.
        task.put("dependencies", dependencies.getOrDefault(task.getId(), new JSONArray()));
    }
}
