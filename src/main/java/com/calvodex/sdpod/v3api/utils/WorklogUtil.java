/*
 * Worklog helpers: global settings for worklog rules, the parent's site, time arithmetic over
 * operational hours, HTML to text, and timesheet checks before deletion. The time arithmetic uses
 * the first operational_hours row of a site, whose start_hour and end_hour bound each working day
 * in the system time zone. When non-operational hours are included, or the site has no hours row,
 * plain millisecond arithmetic is used instead. calculateTimeSpent counts working time between two
 * moments, while calculateEndTime and calculateStartTime walk forward or backward through working
 * days to use up a given amount.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;

public class WorklogUtil {
    private static final WorklogUtil INSTANCE = new WorklogUtil();

    public static WorklogUtil getInstance() {
        return INSTANCE;
    }

    public boolean isNullTimeEntryAllowed(EntityBeanObject worklogBean) {
        // Each setting is on only when its stored value reads true in any letter case; a missing
        // setting is off.
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("Allow_Null_Time_Entry", "Worklog"));
    }

    public boolean isWorkLogTypeMandatory() {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("Worklog_Type_Mandatory", "Worklog"));
    }

    public Long getParentSiteID() throws Exception {
        // Requires a request set in APIContext on this thread; a request without navigation info
        // gives null.
        NavigationInfo navigationInfo = APIContext.getAPIRequest().navigationInfo;
        return navigationInfo == null ? null
                : EntityBeanUtil.getTempObject(navigationInfo.getParentEntity(), navigationInfo.getParentId()).getReferEntityID("site");
    }

    private JSONObject getOperationalHours(boolean includeNonOpHrs, Long siteId) {
        List<JSONObject> rows = DataObject.DATABASE.getRows("operational_hours", "site", siteId);
        // Null means plain clock time; when a site has several rows, only the first is used.
        return includeNonOpHrs || rows.isEmpty() ? null : rows.get(0);
    }

    private static LocalDate getDay(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static long getHourOfDay(LocalDate day, JSONObject hours, String key) {
        // Hours are whole hours of the day in the system zone, e.g. start_hour 9 gives that day's
        // 09:00 as epoch milliseconds.
        return day.atTime(hours.getInt(key), 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public Long calculateTimeSpent(Long startTime, Long endTime, boolean includeNonOpHrs, Long siteId) {
        JSONObject hours = getOperationalHours(includeNonOpHrs, siteId);
        if (hours == null) {
            // With no hours to respect, the span is a plain difference, negative if end precedes
            // start.
            return endTime - startTime;
        }
        long timeSpent = 0;
        // Walks each calendar day from the start's day to the end's day inclusive, clipping that
        // day's working window to the range.
        for (LocalDate day = getDay(startTime); !day.isAfter(getDay(endTime)); day = day.plusDays(1)) {
            long open = Math.max(startTime, getHourOfDay(day, hours, "start_hour"));
            long close = Math.min(endTime, getHourOfDay(day, hours, "end_hour"));
            // A day whose clipped window is empty adds nothing; e.g. with hours 9 to 17, Monday
            // 16:00 to Tuesday 10:00 gives 1 h plus 1 h, 2 h in all.
            timeSpent += Math.max(0, close - open);
        }
        return timeSpent;
    }

    public Long calculateEndTime(Long startTime, Long timeSpent, boolean includeNonOpHrs, Long siteId) {
        JSONObject hours = getOperationalHours(includeNonOpHrs, siteId);
        // Without hours the end is simply start plus span; otherwise the span is spent forward
        // through working windows.
        return hours == null ? startTime + timeSpent : moveByOperationalTime(startTime, timeSpent, hours, 1);
    }

    public Long calculateStartTime(Long endTime, Long timeSpent, boolean includeNonOpHrs, Long siteId) {
        JSONObject hours = getOperationalHours(includeNonOpHrs, siteId);
        // Without hours the start is simply end minus span; otherwise the span is spent backward
        // through working windows.
        return hours == null ? endTime - timeSpent : moveByOperationalTime(endTime, timeSpent, hours, -1);
    }

    // Moves from the time, day by day forward (1) or backward (-1), until timeSpent of operational time has passed.
    private long moveByOperationalTime(long time, long timeSpent, JSONObject hours, int direction) {
        for (LocalDate day = getDay(time); ; day = day.plusDays(direction)) {
            long open = getHourOfDay(day, hours, "start_hour");
            long close = getHourOfDay(day, hours, "end_hour");
            // Going forward, the first window starts no earlier than time; going backward, it ends
            // no later than time, so only the part of that day on the right side of time counts.
            open = direction > 0 ? Math.max(time, open) : open;
            close = direction > 0 ? close : Math.min(time, close);
            // The remaining time fits in this window, so the answer lies inside it.
            if (close - open >= timeSpent) {
                // E.g. with hours 9 to 17, forward from Monday 16:00 with 2 h: Monday supplies 1
                // h, leaving 1 h, so the result is Tuesday 10:00.
                return direction > 0 ? open + timeSpent : close - timeSpent;
            }
            // A window that is empty or already passed subtracts nothing; e.g. a zero span
            // starting Monday 18:00 lands at Tuesday's 09:00 opening.
            timeSpent -= Math.max(0, close - open);
        }
    }

    public String getParsedHTML(String html, String baseUri, boolean keepLineBreaks) {
        // Jsoup's text() returns only the text content, with tags dropped and whitespace
        // collapsed.
        return Jsoup.parse(html, baseUri).text();
    }

    public boolean checkIsTimesheetSubmittedOrApproved(Long timesheetId) {
        JSONObject timesheet = DataObject.DATABASE.getRow("timesheet", timesheetId);
        // False when the timesheet row is missing; the status must be exactly Submitted or
        // Approved, letter case included.
        return timesheet != null && List.of("Submitted", "Approved").contains(timesheet.optString("status"));
    }

    public boolean isAllowedToDeleteWorklog(Long worklogId) throws Exception {
        TimesheetUtil timesheetUtil = TimesheetUtil.getInstance();
        // Deletion is allowed when the setting permits adding worklogs after approval, or when the
        // worklog's timesheet is neither submitted nor approved; the timesheet is looked up only
        // when the setting is off.
        return Boolean.parseBoolean(timesheetUtil.getTimesheetConfigValue("add_worklog_after_timesheet_approval"))
                || !checkIsTimesheetSubmittedOrApproved(timesheetUtil.getWorklogTimesheetId(worklogId));
    }
}
