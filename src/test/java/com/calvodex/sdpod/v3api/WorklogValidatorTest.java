package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorklogValidatorTest extends APITestSupport {
    static final String NO_TIME = "4001 sdp.worklog.no.timespent.entry";

    static JSONObject worklog(String fields) throws Exception {
        return add("request_worklog", "{request: {id: 1}, owner: {id: 1}, " + fields + "}");
    }

    @Test
    void addedWorklogComesBackWithTimeSpentAndCharges() throws Exception {
        add("user", "{cost_per_hour: 40}");
        add("request", "{}");
        JSONObject worklog = worklog("start_time: {value: " + T + "}, time_spent: {hours: 2, minutes: 30}, other_cost: 15");
        assertEquals(T + 150 * 60000, worklog.getLong("end_time"));
        assertEquals(100, worklog.getDouble("owner_cost"));
        assertEquals(115, worklog.getDouble("total_cost"));
    }

    @Test
    void addFillsTheMissingTime() throws Exception {
        add("request", "{}");
        String interval = "start_time: " + T + ", end_time: " + (T + HOUR);
        assertEquals(T + HOUR, worklog(interval + ", time_spent: {hours: 1}").getLong("end_time"));
        assertEquals(T + 2 * HOUR, worklog(interval + ", time_spent: {hours: 2}").getLong("end_time"));
        assertEquals(T, worklog("end_time: " + (T + HOUR) + ", time_spent: {hours: 1}").getLong("start_time"));
        JSONObject untilNow = worklog("time_spent: {hours: 1}");
        assertEquals(HOUR, untilNow.getLong("end_time") - untilNow.getLong("start_time"));
        assertEquals(NO_TIME, error(() -> worklog(interval)));
        assertEquals(NO_TIME, error(() -> worklog("start_time: " + T + ", end_time: " + (T + 30000) + ", time_spent: {hours: 1}")));
        assertEquals(NO_TIME, error(() -> worklog("time_spent: {minutes: 0}")));
        config("Allow_Null_Time_Entry", "Worklog");
        assertEquals(1, worklog(interval).getJSONObject("time_spent").getInt("hours"));
    }

    @Test
    void onlyOperationalHoursCountAtTheRequestSite() throws Exception {
        add("operational_hours", "{site: {id: 3}, start_hour: 10, end_hour: 12}");
        add("request", "{site: {id: 3}}");
        assertEquals(T + 26 * HOUR, worklog("start_time: " + T + ", time_spent: {hours: 3}").getLong("end_time"));
        assertEquals(T - 22 * HOUR, worklog("end_time: " + (T + 3 * HOUR) + ", time_spent: {hours: 3}").getLong("start_time"));
        assertEquals(T + 3 * HOUR, worklog("include_nonoperational_hours: true, start_time: " + T + ", time_spent: {hours: 3}").getLong("end_time"));
    }

    @Test
    void updateRecomputesTheTimesAndCharges() throws Exception {
        add("user", "{cost_per_hour: 60}");
        add("request", "{}");
        worklog("start_time: " + T + ", time_spent: {hours: 1}");
        JSONObject worklog = update("request_worklog", 1, "{end_time: " + (T + 2 * HOUR) + ", owner_cost: 5}");
        assertEquals(2, worklog.getJSONObject("time_spent").getInt("hours"));
        assertEquals(120, worklog.getDouble("owner_cost"));
        assertEquals(T + 2 * HOUR, update("request_worklog", 1, "{end_time: " + (T + 3 * HOUR) + ", time_spent: {hours: 1}}").getLong("start_time"));
        assertEquals(T + 2 * HOUR, update("request_worklog", 1, "{start_time: null}").getLong("start_time"));
        assertEquals(NO_TIME, error(() -> update("request_worklog", 1, "{time_spent: {hours: 0}}")));
    }

    @Test
    void mspRequiresTheWorklogTypeWhenBothSettingsAreOn() throws Exception {
        System.setProperty("sdp.msp", "true");
        add("request", "{}");
        config("Worklog_Type_Mandatory", "Worklog");
        worklog("time_spent: {hours: 1}");
        FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED = true;
        assertEquals("4012 sdp.worklog.worklogtype.mandatory.error", error(() -> worklog("time_spent: {hours: 1}")));
        worklog("time_spent: {hours: 1}, worklog_type: {id: 1}");
    }

    @Test
    void mspTimesheetsRefuseMultidayAndSubmittedWorklogs() throws Exception {
        System.setProperty("sdp.msp", "true");
        ServiceDeskUtil.IS_TIMESHEET_ENABLED = true;
        add("timesheet_config", "{is_enabled: true}");
        add("request", "{}");
        add("timesheet", "{owner: {id: 1}, start_time: " + T + ", end_time: " + (T + 48 * HOUR) + ", status: Open}");
        String start = "start_time: " + T + ", time_spent: ";
        assertEquals("4001 sdp.msp.worklog.add.multiday", error(() -> worklog(start + "{hours: 20}")));
        worklog(start + "{hours: 1}");
        DB.getRow("timesheet", 1L).put("status", "Submitted");
        assertEquals("4002 sdp.msp.worklog.add.timesheet.submit", error(() -> worklog(start + "{hours: 1}")));
        assertEquals("4002 sdp.msp.worklog.update.timesheet.submit", error(() -> update("request_worklog", 1, "{time_spent: {hours: 2}}")));
        update("request_worklog", 1, "{description: checked}");
        DB.getRow("timesheet_config", 1L).put("multiday_worklog_addition", true).put("add_worklog_after_timesheet_approval", true);
        worklog(start + "{hours: 20}");
        update("request_worklog", 1, "{time_spent: {hours: 2}}");
    }
}
