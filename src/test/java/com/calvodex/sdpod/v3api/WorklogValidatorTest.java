/*
 * Checks how worklog time and cost are derived and validated. Start, end and time spent complete
 * each other, and time counts only within a site's operational hours unless a worklog asks to
 * include the others. A zero or mismatching time spent is refused with NO_TIME unless null time
 * entries are allowed. Owner cost follows the owner's hourly rate. The last test covers refusals
 * that depend on the worklog-type switch, the timesheet config and the Submitted timesheet that
 * timesheets seeds.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.utils.FeatureConfigurator;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorklogValidatorTest extends APITestSupport {
    static final String NO_TIME = "4001 sdp.worklog.no.timespent.entry";

    @Test
    void addedAndUpdatedWorklogComesBackWithTimeSpentAndCharges() throws Exception {
        add("user", "{cost_per_hour: 40}");
        add("request", "{}");
        // start_time may come wrapped as {value: ...}; 2h30 gives an end of T+150 min, an owner
        // cost of 2.5 × 40 = 100, and a total of 100 + 15 = 115.
        JSONObject worklog = worklog("start_time: {value: " + T + "}, time_spent: {hours: 2, minutes: 30}, other_cost: 15");
        assertEquals(T + 150 * 60000, worklog.getLong("end_time"));
        assertEquals(100, worklog.getDouble("owner_cost"));
        assertEquals(115, worklog.getDouble("total_cost"));
        // A new end of T+2h gives 2 hours spent and an owner cost of 2 × 40 = 80, replacing the 5
        // sent.
        worklog = update("request_worklog", 1, "{end_time: " + (T + 2 * HOUR) + ", owner_cost: 5}");
        assertEquals(2, worklog.getJSONObject("time_spent").getInt("hours"));
        assertEquals(80, worklog.getDouble("owner_cost"));
        // With the end at T+3h and one hour spent, the start is derived as T+2h; a null start then
        // keeps the stored value.
        assertEquals(T + 2 * HOUR, update("request_worklog", 1, "{end_time: " + (T + 3 * HOUR) + ", time_spent: {hours: 1}}").getLong("start_time"));
        assertEquals(T + 2 * HOUR, update("request_worklog", 1, "{start_time: null}").getLong("start_time"));
        assertEquals(NO_TIME, error(() -> update("request_worklog", 1, "{time_spent: {hours: 0}}")));
    }

    @Test
    void addFillsTheMissingTime() throws Exception {
        add("request", "{}");
        String interval = "start_time: " + T + ", end_time: " + (T + HOUR);
        assertEquals(T, worklog("end_time: " + (T + HOUR) + ", time_spent: {hours: 1}").getLong("start_time"));
        JSONObject untilNow = worklog("time_spent: {hours: 1}");
        // With only the time spent given, the derived interval spans exactly that hour.
        assertEquals(HOUR, untilNow.getLong("end_time") - untilNow.getLong("start_time"));
        // An interval without a time spent, a 30-second interval claiming an hour, and zero
        // minutes are all refused.
        assertEquals(NO_TIME, error(() -> worklog(interval)));
        assertEquals(NO_TIME, error(() -> worklog("start_time: " + T + ", end_time: " + (T + 30000) + ", time_spent: {hours: 1}")));
        assertEquals(NO_TIME, error(() -> worklog("time_spent: {minutes: 0}")));
        config("Allow_Null_Time_Entry", "Worklog");
        // After Allow_Null_Time_Entry, the bare one-hour interval is accepted and its time spent
        // is derived from it.
        assertEquals(1, worklog(interval).getJSONObject("time_spent").getInt("hours"));
    }

    @Test
    void onlyOperationalHoursCountAtTheRequestSite() throws Exception {
        add("operational_hours", "{site: {id: 3}, start_hour: 10, end_hour: 12}");
        add("request", "{site: {id: 3}}");
        // Only 10 to 12 counts at site 3. From T at 09:00, three hours take 10–12 that day and
        // 10–11 the next, ending at T+26h. Counting back from T+3h (12:00) takes 10–12 and then
        // 11–12 the day before, starting at T−22h.
        assertEquals(T + 26 * HOUR, worklog("start_time: " + T + ", time_spent: {hours: 3}").getLong("end_time"));
        assertEquals(T - 22 * HOUR, worklog("end_time: " + (T + 3 * HOUR) + ", time_spent: {hours: 3}").getLong("start_time"));
        // With non-operational hours included, three hours simply add to T.
        assertEquals(T + 3 * HOUR, worklog("include_nonoperational_hours: true, start_time: " + T + ", time_spent: {hours: 3}").getLong("end_time"));
    }

    @Test
    void mspRulesRefuseMissingTypesMultidayAndSubmittedWorklogs() throws Exception {
        timesheets("{}");
        String start = "start_time: " + T + ", time_spent: ";
        config("Worklog_Type_Mandatory", "Worklog");
        // The Worklog_Type_Mandatory config alone does not refuse a worklog without a type; the
        // feature switch must also be on.
        worklog(start + "{hours: 1}");
        FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED = true;
        assertEquals("4012 sdp.worklog.worklogtype.mandatory.error", error(() -> worklog(start + "{hours: 1}")));
        FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED = false;
        DB.getRow("timesheet_config", 1L).put("is_enabled", true);
        // With timesheets enabled, 20 hours from T run into the next day and are refused as
        // multiday.
        assertEquals("4001 sdp.msp.worklog.add.multiday", error(() -> worklog(start + "{hours: 20}")));
        // One hour falls in the Submitted timesheet, so adding is refused with 4002, and so is
        // changing worklog 1's time spent, while a description-only update passes.
        assertEquals("4002 sdp.msp.worklog.add.timesheet.submit", error(() -> worklog(start + "{hours: 1}")));
        assertEquals("4002 sdp.msp.worklog.update.timesheet.submit", error(() -> update("request_worklog", 1, "{time_spent: {hours: 2}}")));
        update("request_worklog", 1, "{description: checked}");
        // Allowing multiday additions and additions after approval lets both the 20-hour add and
        // the time change through.
        DB.getRow("timesheet_config", 1L).put("multiday_worklog_addition", true).put("add_worklog_after_timesheet_approval", true);
        worklog(start + "{hours: 20}");
        update("request_worklog", 1, "{time_spent: {hours: 2}}");
    }
}
