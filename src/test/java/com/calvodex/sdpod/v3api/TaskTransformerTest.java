/*
 * Checks what the task transformer puts into task lists and single tasks. list fetches all tasks
 * with one requested field, as a web or non-web client. keys turns a record's field names into one
 * sorted string so that field sets compare directly. Rows are seeded through the API into emptied
 * tables, so ids start at 1, and the tests then compare URLs, field sets and linked display
 * values.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskTransformerTest extends APITestSupport {
    static JSONObject[] list(boolean web, String field) throws Exception {
        APIRequest.RequestPolicy policy = new APIRequest.RequestPolicy();
        policy.fromWebClient = web;
        return (JSONObject[]) SDPAPIUtil.invokeAPICall("task", null, EntityOperation.GET, null, new ListInfo(List.of(field)), false, policy).result.er.getData();
    }

    static String keys(Object task) {
        return new TreeSet<>(((JSONObject) task).keySet()).toString();
    }

    @Test
    void taskListGetsDependenciesAndWebLinks() throws Exception {
        add("request", "{}");
        // The task, request_task and milestone task adds land in one task table as ids 1, 2 and 3,
        // the order the list returns them.
        add("task", "{}");
        add("request_task", "{request: {id: 1}, site: {id: 1}, actual_end_time: 5}");
        add("task", "{associated_entity: milestone, milestone: {id: 7}, project: {id: 2}}");
        // Task 2 depends on task 1 and has one worklog, which show up as its dependencies and
        // worklog summary.
        add("task_dependency", "{task: {id: 2}, depends_on: {id: 1}}");
        add("task_worklog", "{task: {id: 2}, time_spent: {hours: 1}}");
        JSONObject[] tasks = list(true, "dependencies");
        assertEquals("tasks /requests/1/tasks /projects/2/milestones/7/tasks", tasks[0].get("baseURL") + " " + tasks[1].get("baseURL") + " " + tasks[2].get("baseURL"));
        // For the web client the request task also shows site, though only dependencies were asked
        // for, and actual_end_time stays out.
        assertEquals("[associated_entity, baseURL, dependencies, id, owner, request, site, summary]", keys(tasks[1]));
        assertEquals("[{\"id\":1}] {\"worklogs\":1}", tasks[1].get("dependencies") + " " + tasks[1].get("summary"));
        // A non-web client asking for actual_end_time gets it, but no baseURL, site, dependencies
        // or summary.
        assertEquals("[actual_end_time, associated_entity, id, owner, request]", keys(list(false, "actual_end_time")[1]));
    }

    @Test
    void singleTaskKeepsOnlyWhatItsModuleShows() throws Exception {
        add("cm_asset", "{name: Laptop}");
        // Besides the asset link, this task carries request, index and effort fields that the
        // expected keys leave out, except estimated_effort.
        add("task", "{associated_entity: cm_asset, cm_asset: {id: 1}, request: {id: 9}, index: 1, estimated_effort_ms: 5, estimated_effort: {days: 1, minutes: 30}}");
        add("task", "{group: {id: 1}, marked_group: {id: 1}}");
        add("task", "{associated_entity: milestone, project: {id: 2}, request: {id: 9}}");
        add("task_dependency", "{task: {id: 2}, depends_on: {id: 3}}");
        JSONObject task = (JSONObject) call("task", EntityOperation.GET, 1L, null);
        // The linked asset is shown with its name, the module's display value and its plural API
        // name.
        assertEquals("Laptop Assets cm_assets", task.query("/cm_asset/name") + " " + task.query("/cm_asset/display_value") + " " + task.query("/cm_asset/api_plural_name"));
        assertEquals("1 days 30 minutes", task.query("/estimated_effort/display_value"));
        assertEquals("[associated_entity, cm_asset, estimated_effort, id, owner]", keys(task));
        // Task 2 depends on task 3, and its dependencies appear because the input includes them;
        // its group fields do not appear.
        assertEquals("[associated_entity, dependencies, id, owner]", keys(call("task", EntityOperation.GET, 2L, "{include: [dependencies]}")));
        // A milestone task shows its project but not request 9.
        assertEquals("[associated_entity, id, owner, project]", keys(call("task", EntityOperation.GET, 3L, null)));
    }

    @Test
    void technicianMirrorsTheOwnerAndParentIsReadUnlessProjectAutomationIsOn() throws Exception {
        add("user", "{name: Ana}");
        add("user", "{name: Ben}");
        add("request", "{subject: Jam}");
        JSONObject task = add("request_task", "{request: {id: 1}, owner: {id: 1}, technician: {id: 2}}");
        // The technician reads as owner 1, Ana, though technician 2 was sent; the request's
        // subject is filled in.
        assertEquals("Ana Jam", task.query("/technician/name") + " " + task.query("/request/subject"));
        config("Auto_Close", "Project");
        // Once the Auto_Close Project config row exists, an update reports the sent technician 2,
        // Ben.
        assertEquals("Ben", update("request_task", 1, "{}").query("/technician/name"));
    }
}
