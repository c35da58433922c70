/*
 * Validates and normalises worklog beans on add and update. validateAndPreProcess stops tracking
 * the cost keys on update and skips base validation for linked-request calls. doFieldValidation
 * cleans up time values, rejects entries under a minute on add and enforces the worklog type
 * before deferring to the base class. preProcess then reconciles start time, end time and time
 * spent when a time field changed, applies timesheet lock rules when timesheets are enabled, and
 * recomputes the charges. The code treats a null diff as an add and a non-null diff as an update.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorklogValidator extends DefaultEntityValidator {
    private static final Logger LOGGER = Logger.getLogger(WorklogValidator.class.getName());
    public WorklogValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Cost fields are not tracked on update
        if(APIContext.getAPIRequest().operation == EntityOperation.UPDATE) {
            // Both keys are dropped before the base-class validation below runs, so that
            // validation sees them as untracked.
            newBean.getTrackedJSONKeys().remove("owner_cost");
            newBean.getTrackedJSONKeys().remove("total_cost");
        }
        // Any non-null isFromLinkedRequest transient value skips base validation entirely,
        // although on update the cost keys are still untracked.
        if (APIContext.getAPIRequest().getTransientValue("isFromLinkedRequest") == null) {
            super.validateAndPreProcess(oldBean, newBean);
        }
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        WorklogBean worklogBean = (WorklogBean) currentBean;
        // A time_spent key that is present but not a JSON object is replaced with the display form
        // of zero milliseconds, so later getters read a structured value.
        if (currentBean.has ("time_spent") && currentBean.optJSONObject ("time_spent") == null) {
            worklogBean.setTimeSpentJSON (FieldType.TIMEDIFF.getValueToDisplay (0L, entity.getFieldByName("time_spent")));
        }
        // An explicit JSON null start_time is never kept when it can be resolved: on add the key
        // is dropped, and on update the previous value from the diff is restored, so a client
        // cannot clear the start time this way.
        if (currentBean.has("start_time") && currentBean.get("start_time") == JSONObject.NULL) {
            if (diff == null) {
                // Add scenario
                currentBean.remove("start_time");
            } else if (diff.containsKey("start_time")) {
                // Update scenario
                currentBean.put("start_time", diff.get("start_time").getOldValue());
            }
        }

        // The minimum-duration rule applies only on add, and isNullTimeEntryAllowed lets a
        // qualifying bean skip it.
        if(apiRequest.operation == EntityOperation.ADD && !WorklogUtil.getInstance().isNullTimeEntryAllowed(currentBean)){
            // Entries shorter than a minute are rejected
            boolean invalid = worklogBean.getStartTimeValue() != null && worklogBean.getEndTimeValue() != null
                    && (Math.abs(worklogBean.getStartTimeValue() - worklogBean.getEndTimeValue()) < 60000L
                        || worklogBean.getTimeSpentMilliSec() != null && worklogBean.getTimeSpentMilliSec() < 60000L);
            // Example: a start of 10:00:00 and an end of 10:00:45 differ by 45000 ms, below 60000,
            // so the entry is rejected. The time-spent-under-a-minute test is reached only when
            // both start and end are set.
            if(((worklogBean.getStartTimeValue() == null || worklogBean.getStartTimeValue().equals(worklogBean.getEndTimeValue())) && (worklogBean.getTimeSpentMilliSec().equals(0L))) || invalid) {
                throw new SDPAPIException ("sdp.worklog.no.timespent.entry", 4001);
            }
        }
        // The worklog type is enforced only in MSP/SCP mode, with error code 4012.
        if (ServiceDeskUtil.isMSPOrSCP() && isTypeInvalid(worklogBean)) {
            throw new SDPAPIException ("sdp.worklog.worklogtype.mandatory.error", 4012);
        }
        return super.doFieldValidation(diff, apiRequest, currentBean);
    }

    /**
     * Returns true only when the feature flag is on, the type is configured as mandatory and the
     * bean has no worklog type id.
     */
    private boolean isTypeInvalid(WorklogBean worklogBean) throws Exception {
        if (FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED && WorklogUtil.getInstance().isWorkLogTypeMandatory()) {
            if (worklogBean.getWorklogTypeId() == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        // Time fields are reconciled first, so the timesheet check and the charge calculation
        // below see the final start, end and time spent.
        if (isTimeCalculationNeeded(diff, currentBean)) {
            handleTimeFields(diff, currentBean);
        }
        // Boolean.parseBoolean yields false for a null or non-"true" config value, so a missing
        // is_enabled setting turns the timesheet check off.
        if (ServiceDeskUtil.isMSPOrSCP () && ServiceDeskUtil.IS_TIMESHEET_ENABLED
                && Boolean.parseBoolean(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))) {
            checkIsAllowedToAddOrUpdateWorklog(currentBean, diff);
        }
        // Charges are recomputed on every call, even when no time field changed.
        calculateTotalCharge(currentBean);
    }

    private void checkIsAllowedToAddOrUpdateWorklog(EntityBeanObject currentBean, Map<String, FieldDiff> diff) throws Exception {
        WorklogBean bean = (WorklogBean) currentBean;
        Long startDate = bean.getStartTimeValue();
        Long endDate = bean.getEndTimeValue();
        Long techId = bean.getOwnerID ();
        // If either start or end is missing, none of the timesheet rules apply.
        if(startDate != null && endDate != null) {
            // Calendar.getInstance uses the default time zone, so "same day" is judged in the
            // server's zone. Example: 23:30 to 00:15 the next day gives different days and is
            // rejected unless multiday_worklog_addition is exactly "true", which is a
            // case-sensitive match.
            Calendar cal = Calendar.getInstance ();
            cal.setTimeInMillis (startDate);
            int startDay = cal.get (Calendar.DAY_OF_MONTH);
            int startMonth = cal.get (Calendar.MONTH);
            int startYear = cal.get (Calendar.YEAR);
            cal.setTimeInMillis (endDate);
            int endDay = cal.get (Calendar.DAY_OF_MONTH);
            int endMonth = cal.get (Calendar.MONTH);
            int endYear = cal.get (Calendar.YEAR);
            if((startDay != endDay || startMonth != endMonth || startYear != endYear) && !"true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("multiday_worklog_addition"))){
                throw new SDPAPIException("sdp.msp.worklog.add.multiday", 4001);
            }
            Long chargeId = bean.getId();
            // The technician's timesheet is found from the start date and the owner, while the
            // worklog's own timesheet is looked up only when the bean already has an id; on add it
            // stays null.
            Long techTimesheetId = TimesheetUtil.getInstance().getTechnicianTimesheetId(startDate, techId);
            Long chargeTimesheetId = null;
            if (chargeId != null) {
                chargeTimesheetId = TimesheetUtil.getInstance().getWorklogTimesheetId(chargeId);
            }
            boolean modifyPostTimesheetSubmissionOrApproval = Boolean.parseBoolean(TimesheetUtil.getInstance().getTimesheetConfigValue("add_worklog_after_timesheet_approval"));
            // When add_worklog_after_timesheet_approval parses to true, no timesheet locking is
            // applied.
            if (!modifyPostTimesheetSubmissionOrApproval) {
                boolean throwTimesheetApprovedEx = false;
                // If the worklog's existing timesheet is submitted or approved, only changes to
                // start, end, time spent or owner are blocked. Otherwise, a submitted or approved
                // technician timesheet for the start date blocks the request whatever fields
                // changed.
                if (WorklogUtil.getInstance().checkIsTimesheetSubmittedOrApproved(chargeTimesheetId)) {
                    if(isTimesheetRelatedFieldsChanged(diff)) {
                        throwTimesheetApprovedEx = true;
                    }
                } else if(WorklogUtil.getInstance().checkIsTimesheetSubmittedOrApproved(techTimesheetId)) {
                    throwTimesheetApprovedEx = true;
                }
                if(throwTimesheetApprovedEx) {
                    APIRequest apiRequest = APIContext.getAPIRequest();
                    // Both cases use code 4002, and only the message key differs between add and
                    // update.
                    if (apiRequest.operation.equals(EntityOperation.ADD)) {
                        throw new SDPAPIException("sdp.msp.worklog.add.timesheet.submit", 4002);
                    } else {
                        throw new SDPAPIException("sdp.msp.worklog.update.timesheet.submit", 4002);
                    }
                }
            }
        }
    }

    private boolean isTimesheetRelatedFieldsChanged(Map<String, FieldDiff> diff) throws Exception{
        // A null diff, as on add, counts as no change here.
        if(diff != null && (diff.containsKey("start_time") || diff.containsKey("end_time") || diff.containsKey("time_spent") || diff.containsKey("owner"))) {
            return true;
        }
        return false;
    }

    /**
     * Derives whichever of start, end and time spent is implied by the others through WorklogUtil,
     * passing the non-operational-hours flag and the parent site id. It then writes all three back
     * to the bean.
     */
    protected void handleTimeFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        WorklogBean worklogBean = (WorklogBean) currentBean;
        Long endTime = worklogBean.getEndTimeValue (), startTime = worklogBean.getStartTimeValue (), timeSpent = worklogBean.getTimeSpentMilliSec ();
        boolean includeNonOpHrs = worklogBean.getIncludeNonOprHours ();
        Long parentSiteID = WorklogUtil.getInstance().getParentSiteID ();
        if(diff == null) {
            // With no start and zero time spent, the entry collapses to a zero-length span ending
            // at the end time.
            if (startTime == null && (timeSpent.equals(0L))) {
                startTime=endTime;
            } else if(startTime != null && timeSpent.equals(0L)) {
                timeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
            } else if(startTime != null && !timeSpent.equals(0L)) {
                // When both a start and a non-zero time spent are given and they disagree with the
                // end, the given time spent wins and the end is recomputed from start plus time
                // spent.
                Long calculatedTimeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
                if(!calculatedTimeSpent.equals(timeSpent)) {
                    endTime = WorklogUtil.getInstance().calculateEndTime(startTime, timeSpent, includeNonOpHrs, parentSiteID);
                }
            } else if(!timeSpent.equals(0L)) {
                // With no start but a time spent, the start is worked backwards from the end.
                startTime = WorklogUtil.getInstance().calculateStartTime(endTime, timeSpent, includeNonOpHrs, parentSiteID);
            }
        } else {
            // On update, a time_spent the user did not supply is always recomputed from the
            // current start and end.
            if (!worklogBean.isUserGivenField("time_spent")) {
                timeSpent = WorklogUtil.getInstance().calculateTimeSpent (startTime, endTime, includeNonOpHrs, parentSiteID);
            }
            else if (worklogBean.isUserGivenField("time_spent") && worklogBean.isUserGivenField("end_time") && !worklogBean.isUserGivenField("start_time")) {
                // When time spent and end are supplied without a start, the start is derived
                // backwards, keeping both user values.
                startTime = WorklogUtil.getInstance().calculateStartTime(endTime, timeSpent, includeNonOpHrs, parentSiteID);
            }
            else if(worklogBean.isUserGivenField("time_spent") && !worklogBean.isUserGivenField("start_time") && !worklogBean.isUserGivenField("end_time") && timeSpent.equals(0L))
            {
                // A zero time spent supplied on its own makes the end equal the start.
                endTime=startTime;
            }
            else {
                // In any other case the supplied time spent takes precedence and the end is moved
                // to match it.
                Long calculatedTimeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
                if(!calculatedTimeSpent.equals(timeSpent)) {
                    endTime = WorklogUtil.getInstance().calculateEndTime(startTime, timeSpent, includeNonOpHrs, parentSiteID);
                }
            }
            // On update, zero time spent after reconciliation is rejected here unless null entries
            // are allowed; on add, the equivalent check happens in doFieldValidation.
            if(!WorklogUtil.getInstance().isNullTimeEntryAllowed(currentBean) && timeSpent.equals(0L)){
                throw new SDPAPIException("sdp.worklog.no.timespent.entry", 4001);
            }
        }
        JSONObject timeSpentJSON = worklogBean.getTimeSpentJSON(timeSpent);
        currentBean.put("start_time", startTime);
        currentBean.put("end_time", endTime);
        currentBean.put("time_spent", timeSpentJSON);
    }

    /**
     * Only the hours and minutes keys are used, so seconds are ignored. Example: 1 hour 30 minutes
     * at a rate of 40.0 gives 40 + 30 × (40 / 60) = 60.0, and an other charge of 5.0 makes a total
     * of 65.0.
     */
    protected void calculateTotalCharge(EntityBeanObject currentBean) throws Exception {
        WorklogBean worklogBean = (WorklogBean) currentBean;
        JSONObject timeSpentJSON = worklogBean.getTimeSpentJSON();
        Long timeSpentHrs = 0L, timeSpentMins = 0L;
        if(timeSpentJSON.has("hours")) {
            timeSpentHrs = timeSpentJSON.getLong("hours");
        }
        if(timeSpentJSON.has("minutes")) {
            timeSpentMins = timeSpentJSON.getLong("minutes");
        }
        Long techID = worklogBean.getOwnerID();
        // The hourly rate comes from the user cost map for the owner alone.
        Double techChargePerHr = CommonUtil.getInstance().getUserCostMap(new ArrayList<>(Arrays.asList(techID))).get(techID);
        Double techCharge = (timeSpentHrs * techChargePerHr) + (timeSpentMins * (techChargePerHr / 60.0));
        worklogBean.setTechCharge(techCharge);
        Double otherCharge = worklogBean.getOtherCharge();
        Double totalCharge = techCharge + otherCharge;
        worklogBean.setTotalCharge(totalCharge);
    }

    /**
     * Always true on add. On update it is true only when start_time, end_time, time_spent or
     * include_nonoperational_hours changed, so an owner change alone does not recompute time.
     */
    protected boolean isTimeCalculationNeeded(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception{
        if(diff == null) {
            return true;
        } else if(diff.containsKey("start_time") || diff.containsKey("end_time") || diff.containsKey("time_spent") || diff.containsKey("include_nonoperational_hours")) {
            return true;
        } else {
            return false;
        }
    }
}
