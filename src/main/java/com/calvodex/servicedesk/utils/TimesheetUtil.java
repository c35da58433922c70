/*
 * Links worklogs to timesheets and timecards kept in the DATABASE tables. A worklog's start time
 * and owner select the owner's timesheet whose range holds that time. That timesheet, together
 * with the worklog's parent request or task, selects a timecard. handleAddWorklogForTimesheet and
 * markTimeCardRowAsDirty write timecards back with is_dirty set to true, and the former creates
 * the timecard when none matches. The class holds no state of its own, and callers share the
 * single INSTANCE.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.List;

import org.json.JSONObject;

public class TimesheetUtil {
    private static final TimesheetUtil INSTANCE = new TimesheetUtil();

    public static TimesheetUtil getInstance() {
        return INSTANCE;
    }

    public String getTimesheetConfigValue(String key) {
        List<JSONObject> config = DataObject.DATABASE.getRows("timesheet_config");
        // Only the first config row is read; with no rows, or when that row lacks the key, the
        // result is null.
        return config.isEmpty() ? null : config.get(0).optString(key, null);
    }

    public Long getTechnicianTimesheetId(Long time, Long ownerId) {
        for (JSONObject timesheet : DataObject.DATABASE.getRows("timesheet", "owner", ownerId)) {
            // Both bounds are inclusive, and the first match in id order wins; e.g. for a sheet
            // from T to T+24h, a time of exactly T+24h still returns its id.
            if (timesheet.getLong("start_time") <= time && time <= timesheet.getLong("end_time")) {
                return timesheet.getLong("id");
            }
        }
        return null;
    }

    private WorklogBean getWorklog(Long worklogId) throws Exception {
        return (WorklogBean) EntityBeanUtil.getTempObject(Entity.getByName("worklog"), worklogId);
    }

    public Long getWorklogTimesheetId(Long worklogId) throws Exception {
        WorklogBean worklog = getWorklog(worklogId);
        return getTechnicianTimesheetId(worklog.getStartTimeValue(), worklog.getOwnerID());
    }

    private JSONObject getTimecard(Long timesheetId, Long parentId, String parentEntity) {
        for (JSONObject timecard : DataObject.DATABASE.getRows("timecard", "timesheet", timesheetId)) {
            // A null timesheetId matches no rows in the DATABASE filter, so the result is null;
            // optLong gives 0 for a parent without an id.
            if (parentEntity.equals(timecard.optString("parent_entity")) && parentId.equals(timecard.getJSONObject("parent").optLong("id"))) {
                return timecard;
            }
        }
        return null;
    }

    public void handleAddWorklogForTimesheet(Long timesheetId, Long parentId, String parentEntity) {
        JSONObject timecard = getTimecard(timesheetId, parentId, parentEntity);
        if (timecard == null) {
            timecard = new JSONObject().put("timesheet", new JSONObject().put("id", timesheetId))
                    .put("parent_entity", parentEntity).put("parent", new JSONObject().put("id", parentId));
        }
        // A newly built timecard has no id yet, so addRow assigns the next one; a found timecard
        // replaces itself by its own id.
        DataObject.DATABASE.addRow("timecard", timecard.put("is_dirty", true));
    }

    public DataObject getWorklogTimesheetDo(Long worklogId) throws Exception {
        WorklogBean worklog = getWorklog(worklogId);
        // Any worklog without a request field is treated as a task worklog.
        String parentEntity = worklog.has("request") ? "request" : "task";
        // If no timesheet holds the worklog's start, the null id matches no timecard and an empty
        // DataObject is returned.
        JSONObject timecard = getTimecard(getTechnicianTimesheetId(worklog.getStartTimeValue(), worklog.getOwnerID()), worklog.getReferEntityID(parentEntity), parentEntity);
        DataObject dataObject = new DataObject();
        if (timecard != null) {
            dataObject.addRow("Timecard", timecard);
        }
        return dataObject;
    }

    public void markTimeCardRowAsDirty(DataObject dataObject, Object criteria) {
        // Each Timecard row of the given DataObject is flagged and stored into the DATABASE
        // timecard table, replacing the row with the same id.
        for (JSONObject timecard : dataObject.getRows("Timecard")) {
            DataObject.DATABASE.addRow("timecard", timecard.put("is_dirty", true));
        }
    }
}
