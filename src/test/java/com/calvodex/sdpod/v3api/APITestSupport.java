/*
 * Gives API tests an emptied shared DATABASE and helpers that drive SDPAPIUtil. Before each test,
 * UTC becomes the default zone, every row of every table is removed, and the sdp.msp, timesheet
 * and worklog-type switches are turned off. timesheets turns the first two back on and seeds a
 * config, one timesheet and a request. add, update and call go through invokeAPICall and return
 * the rendered result.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

abstract class APITestSupport {
    static final long HOUR = 3600000L, T = 1796115600000L; // 2026-12-01 09:00 UTC
    static final DataObject DB = DataObject.DATABASE;

    @BeforeEach
    void reset() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Table names come from the DATABASE's JSON dump; getRows returns a copy, so rows can be
        // removed while iterating, and the tables stay present but empty.
        for (String table : new JSONObject(DB.toString()).keySet()) {
            DB.getRows(table).forEach(row -> DB.removeRow(table, row.getLong("id")));
        }
        System.setProperty("sdp.msp", "false");
        ServiceDeskUtil.IS_TIMESHEET_ENABLED = false;
        FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED = false;
    }

    static JSONObject worklog(String fields) throws Exception {
        // Every helper worklog belongs to request 1 and owner 1, matching the seeded timesheet's
        // owner; fields is spliced into JSON text, so it must be comma-separated members.
        return add("request_worklog", "{request: {id: 1}, owner: {id: 1}, " + fields + "}");
    }

    static void timesheets(String config) throws Exception {
        System.setProperty("sdp.msp", "true");
        ServiceDeskUtil.IS_TIMESHEET_ENABLED = true;
        add("timesheet_config", config);
        // In an emptied table this timesheet gets id 1 and covers T to T+24h.
        add("timesheet", "{owner: {id: 1}, start_time: " + T + ", end_time: " + (T + 24 * HOUR) + ", status: Submitted}");
        add("request", "{}");
    }

    static Object call(String entity, EntityOperation operation, Long id, String input) throws Exception {
        // Calls pass no ListInfo and a null policy.
        return SDPAPIUtil.invokeAPICall(entity, id, operation, input == null ? null : new JSONObject(input), null, false, null).result.er.getData();
    }

    static JSONObject add(String entity, String input) throws Exception {
        return (JSONObject) call(entity, EntityOperation.ADD, null, input);
    }

    static JSONObject update(String entity, long id, String input) throws Exception {
        return (JSONObject) call(entity, EntityOperation.UPDATE, id, input);
    }

    static void config(String parameter, String category) throws Exception {
        add("global_config", "{parameter: " + parameter + ", category: " + category + ", value: 'true'}");
    }

    static String error(Executable executable) {
        // Returns code and message joined by a space, e.g. "4001 sdp.worklog.no.timespent.entry".
        SDPAPIException e = assertThrows(SDPAPIException.class, executable);
        return e.getErrorCode() + " " + e.getMessage();
    }
}
