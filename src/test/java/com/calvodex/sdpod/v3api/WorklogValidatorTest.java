package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
