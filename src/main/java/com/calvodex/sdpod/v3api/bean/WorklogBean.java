/*
 * A worklog record with typed readers for its times, time spent, owner, type and costs, and
 * writers for computed cost and time-spent values. Times may be stored as plain numbers or wrapped
 * in an object under value; time spent is kept as an object of hours and minutes.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import org.json.JSONObject;

public class WorklogBean extends EntityBeanObject {
    public WorklogBean(String json) {
        super(json);
    }

    private Long getTimeValue(String key) {
        Object time = opt(key);
        // Unwraps the {"value": n} shape, as WorkOrderUtil writes it; anything still not numeric
        // after that gives null.
        if (time instanceof JSONObject) {
            time = ((JSONObject) time).optNumber("value");
        }
        return time instanceof Number ? ((Number) time).longValue() : null;
    }

    public Long getStartTimeValue() {
        return getTimeValue("start_time");
    }

    public Long getEndTimeValue() {
        Long endTime = getTimeValue("end_time");
        // A missing end time counts as now, so an open worklog measures up to the current moment.
        return endTime == null ? System.currentTimeMillis() : endTime;
    }

    public Long getTimeSpentMilliSec() {
        JSONObject timeSpent = getTimeSpentJSON();
        // Converts hours and minutes to milliseconds, e.g. 1 h 30 m gives (60 + 30) * 60000 =
        // 5400000; absent parts count as zero and there is no seconds part.
        return (timeSpent.optLong("hours") * 60 + timeSpent.optLong("minutes")) * 60000L;
    }

    public JSONObject getTimeSpentJSON() {
        JSONObject timeSpent = optJSONObject("time_spent");
        // Never null: a missing or non-object time_spent gives a fresh empty object that is not
        // stored on the bean.
        return timeSpent == null ? new JSONObject() : timeSpent;
    }

    public JSONObject getTimeSpentJSON(Long timeSpentMilliSec) {
        // Inverse of getTimeSpentMilliSec, dropping any leftover seconds.
        return FieldType.TIMEDIFF.getValueToDisplay(timeSpentMilliSec, null);
    }

    public void setTimeSpentJSON(JSONObject timeSpent) {
        put("time_spent", timeSpent);
    }

    public Long getOwnerID() {
        return getReferEntityID("owner");
    }

    public Long getWorklogTypeId() {
        return getReferEntityID("worklog_type");
    }

    public boolean getIncludeNonOprHours() {
        return optBoolean("include_nonoperational_hours");
    }

    public boolean isUserGivenField(String name) {
        // True only for keys tracked as given by the caller, not for every key present in the
        // JSON.
        return getTrackedJSONKeys().contains(name);
    }

    public void setTechCharge(Double techCharge) {
        put("owner_cost", techCharge);
    }

    public Double getOtherCharge() {
        // An absent or non-numeric other_cost counts as 0.0.
        return optDouble("other_cost", 0.0);
    }

    public void setTotalCharge(Double totalCharge) {
        put("total_cost", totalCharge);
    }

    public EntityBeanObject getParentObject(String name) throws Exception {
        // Loads the parent referenced under name from that entity's table; a missing row gives a
        // bean that holds only the id.
        return EntityBeanUtil.getTempObject(Entity.getByName(name), getReferEntityID(name));
    }
}
