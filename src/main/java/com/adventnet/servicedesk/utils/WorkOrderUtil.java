/*
 * Stamps a request row with the current time as its last update, through one shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

public class WorkOrderUtil {
    private static final WorkOrderUtil INSTANCE = new WorkOrderUtil();

    public enum WOAction {
        TECH_WORKLOG
    }

    public static WorkOrderUtil getInstance() {
        return INSTANCE;
    }

    public void setLastUpdateTimeInDB(Long requestId, WOAction action) {
        // The millisecond time is stored wrapped in an object under value, the shape that
        // WorklogBean's time reader unwraps.
        DataObject.DATABASE.getRow("request", requestId).put("last_updated_time", new JSONObject().put("value", System.currentTimeMillis()));
    }
}
