/*
 * Checks the side effects of adding, updating and deleting worklogs. These are the plain-text
 * short description, notifications for task worklogs, the request's first response time, copies
 * for linked requests, and timesheet rules on deletes and timecards. HOUR_SPENT gives a worklog a
 * start at T and one hour spent. DATABASE rows are live objects, so a test can change a row in
 * place and see how later calls treat it.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.jobscheduler.JobScheduler;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorklogListenerTest extends APITestSupport {
    static final String HOUR_SPENT = "start_time: " + T + ", time_spent: {hours: 1}";

    @Test
    void shortDescriptionIsThePlainTextOfTheDescription() throws Exception {
        add("request", "{}");
        // Tags are stripped, so "<p>a <b>b</b></p>" gives "a b"; the update below recomputes it
        // from the new description.
        assertEquals("a b", worklog("description: '<p>a <b>b</b></p>', " + HOUR_SPENT).getString("short_description"));
        assertEquals("c", update("request_worklog", 1, "{description: '<i>c</i>'}").getString("short_description"));
    }

    @Test
    void taskWorklogNotifiesTheTaskOwner() throws Exception {
        add("task", "{owner: {id: 2}}");
        add("task", "{}");
        add("task_worklog", "{task: {id: 1}, " + HOUR_SPENT + "}");
        // Three worklogs are added, only the middle one while the scheduler runs, and the test
        // expects two notifications, the second addressed to user 2, task 1's owner.
        JobScheduler.start();
        add("task_worklog", "{task: {id: 1}, " + HOUR_SPENT + "}");
        JobScheduler.stop();
        add("task_worklog", "{task: {id: 2}, " + HOUR_SPENT + "}");
        assertEquals(2, DB.getRow("notification", 2L).getLong("to"));
        assertEquals(2, DB.getRows("notification").size());
    }

    @Test
    void firstResponseSetsTheRespondedTimeOnce() throws Exception {
        System.setProperty("sdp.msp", "true");
        config("Respondedtime_Through_WorkLog", "Request");
        add("request", "{}");
        worklog("mark_first_response: true, " + HOUR_SPENT);
        JSONObject request = DB.getRow("request", 1L);
        assertNotNull(request.getJSONObject("responded_time"));
        assertNotNull(request.getJSONObject("last_updated_time"));
        // Setting the stored responded time in place to 5 shows that a later worklog update leaves
        // an already set value alone.
        request.put("responded_time", new JSONObject().put("value", 5));
        update("request_worklog", 1, "{time_spent: {hours: 2}}");
        assertEquals(5, DB.getRow("request", 1L).getJSONObject("responded_time").getLong("value"));
    }

    @Test
    void linkedRequestsGetTheSameWorklog() throws Exception {
        add("user", "{cost_per_hour: 60}");
        add("request", "{has_linked_requests: true}");
        add("request", "{site: {id: 3}}");
        add("operational_hours", "{site: {id: 3}, start_hour: 10, end_hour: 12}");
        add("link_requests", "{request: {id: 1}, linked_request: {id: 2}}");
        worklog("add_time_for_linked_requests: true, " + HOUR_SPENT);
        // The copy for linked request 2 is worklog row 2; it ends at T plus one hour even though
        // request 2's site has operational hours, and its owner cost is one hour at 60 per hour.
        JSONObject linked = DB.getRow("worklog", 2L);
        assertEquals(2, linked.getJSONObject("request").getLong("id"));
        assertEquals(T + HOUR, linked.getLong("end_time"));
        assertEquals(60, linked.getDouble("owner_cost"));
    }

    @Test
    void timesheetsRefuseDeletesAndMarkTimecardsDirty() throws Exception {
        timesheets("{}");
        worklog(HOUR_SPENT);
        // The worklog lies in the Submitted timesheet, so the delete fails with 4002 and the row
        // stays.
        assertEquals("4002 sdp.msp.worklog.delete.timesheet.submit", error(() -> call("request_worklog", EntityOperation.DELETE, 1L, null)));
        assertNotNull(DB.getRow("worklog", 1L));
        // Enabling timesheets and allowing additions after approval lets worklog 2 through and
        // creates timecard 1 for request 1, marked dirty.
        DB.getRow("timesheet_config", 1L).put("is_enabled", true).put("add_worklog_after_timesheet_approval", true);
        worklog(HOUR_SPENT);
        JSONObject timecard = DB.getRow("timecard", 1L);
        assertEquals("request 1 true", timecard.get("parent_entity") + " " + timecard.getJSONObject("parent").get("id") + " " + timecard.get("is_dirty"));
        timecard.put("is_dirty", false);
        // A description-only update leaves the timecard clean, while changing the time spent marks
        // it dirty.
        update("request_worklog", 2, "{description: x}");
        assertEquals(false, timecard.get("is_dirty"));
        update("request_worklog", 2, "{time_spent: {hours: 2}}");
        assertEquals(true, timecard.get("is_dirty"));
        timecard.put("is_dirty", false);
        // Under the new config the delete succeeds and marks the timecard dirty again.
        call("request_worklog", EntityOperation.DELETE, 2L, null);
        assertNull(DB.getRow("worklog", 2L));
        assertEquals(true, timecard.get("is_dirty"));
    }
}
