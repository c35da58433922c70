/*
 * Maintains worklog side effects around the database write for add, update and delete events.
 * Before the write it derives a plain short_description from the description HTML and, in MSP/SCP
 * mode with timesheets on, refuses to delete worklogs whose timesheet does not allow it. After the
 * write, task worklogs notify the task owner, while request worklogs may set the request's
 * responded time, refresh its last-update time and copy the worklog onto linked requests.
 * Timesheet records are then updated on add, or their time card is flagged dirty on update or
 * delete.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorklogListener implements EntityListener
{
	private static final Logger LOGGER = Logger.getLogger(WorklogListener.class.getName());

	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		WorklogBean worklogBean = (WorklogBean) event.new_beanobj;

		if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE))
		{

			final String html = worklogBean.optString("description");
			if (html != null)
			{
				// short_description is recomputed on every add and update from the current
				// description, so it follows each edit.
				String parsedHTML = WorklogUtil.getInstance().getParsedHTML(html, "", false);
				worklogBean.put("short_description", parsedHTML);
			}
		}

		// This guard runs before the write, so the exception below aborts the delete itself rather
		// than undoing it afterwards.
		if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED)
		{
			if (event.getType().equals(EventType.DELETE))
			{
				WorklogBean oldBean = (WorklogBean) event.old_ro_beanobj;
				if (oldBean != null)
				{
					// On delete the read-only old bean holds the row being removed, so its id is
					// what the timesheet check needs.
					if (!WorklogUtil.getInstance().isAllowedToDeleteWorklog(oldBean.getId()))
					{
						LOGGER.log(Level.SEVERE, "Cannot delete worklog as its associated timesheet has been submitted or approved.");
						throw new SDPAPIException("sdp.msp.worklog.delete.timesheet.submit", 4002);
					}
				}
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		final NavigationInfo navigationInfo = event.getNavigationInfo();
		// The parent entity's name selects the branch: task-like parents notify, "request" parents
		// get responded-time, last-update and linked-request handling.
		final String parentEntityName = navigationInfo.getParentEntity().getName();
		WorklogBean worklogBean = (WorklogBean) event.new_beanobj;
		if (event.getType().equals(EventType.ADD))
		{
			//if worklog is created for task, trigger a notification.
			boolean isTask = navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"));
			if (isTask)
			{
				final ArrayList<String> notifyTypes = new ArrayList<>();
				notifyTypes.add("Notify_Task_Worklog");
				EntityBeanObject taskEntityBeanObject = worklogBean.getParentObject(parentEntityName);
				// The notification is only sent when the task's owner field is not JSON null.
				if (taskEntityBeanObject.get("owner") != JSONObject.NULL) this.triggerJobExecutor(taskEntityBeanObject, notifyTypes);
			}

			else if ("request".equals(parentEntityName))
			{
				updateRequestRespondedTime(navigationInfo, worklogBean);
				if (ServiceDeskUtil.isMSPOrSCP())
				{
					WorkOrderUtil.getInstance().setLastUpdateTimeInDB(navigationInfo.getParentId(), WorkOrderUtil.WOAction.TECH_WORKLOG);
				}

				JSONObject parentObj = worklogBean.getParentObject("request");
				// Both flags are read with getBoolean, which throws JSONException if either key is
				// absent.
				if (parentObj.getBoolean("has_linked_requests") && worklogBean.getBoolean("add_time_for_linked_requests"))
				{
					/* Create worklog for linked requests */
					APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request", navigationInfo.getParentId(), "/requests/" + navigationInfo.getParentId() + "/_link_requests",
							EntityOperation.GET, null, APIContext.getAPIRequest().userId, "link_requests", null, true, true, false, false, null, false);
					// Each element is expected to carry a linked_request object whose id is the
					// target request.
					JSONObject[] linkedReqArr = (JSONObject[]) apiReq.result.er.getData();
					for (int i = 0; i < linkedReqArr.length; i++)
					{
						Long linkedReqID = linkedReqArr[i].getJSONObject("linked_request").getLong("id");
						try
						{
							HashMap forLinkedReq = new HashMap<>();
							// Passed on as transient values, so the add skips the validation already passed.
							forLinkedReq.put("isFromLinkedRequest", true);
							// The same bean is reused for every linked request; its request
							// reference is overwritten with the current linked id before each add,
							// so after the loop it names the last linked request.
							worklogBean.putOpt("request", new JSONObject().put("id", linkedReqID));
							SDPAPIUtil.invokeAddAPI("request_worklog", "/requests/" + linkedReqID + "/worklogs", worklogBean, forLinkedReq, false, false, false, false, null, false, false);
						} catch (SDPAPIException ex)
						{
							// 4002 is taken as a permission refusal: the request is logged and
							// skipped, while any other error stops the loop and propagates.
							if (4002 == ex.getErrorCode())
							{
								LOGGER.log(Level.INFO, "User not allowed to add worklog to request ID " + linkedReqID);
							} else
							{
								throw ex;
							}
						}
					}
				}
			}
		} else if (event.getType().equals(EventType.UPDATE))
		{
			if ("request".equals(parentEntityName))
			{
				updateRequestRespondedTime(navigationInfo, worklogBean);
				if (ServiceDeskUtil.isMSPOrSCP())
				{
					WorkOrderUtil.getInstance().setLastUpdateTimeInDB(navigationInfo.getParentId(), WorkOrderUtil.WOAction.TECH_WORKLOG);
				}
			}
		}

		if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED)
		{
			// Timesheet bookkeeping needs all three switches: MSP/SCP mode, the static timesheet
			// flag, and the config value exactly "true".
			if ("true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled")))
			{
				WorklogBean worklogOldBean = (WorklogBean) event.old_ro_beanobj;
				if (event.getType().equals(EventType.ADD))
				{
					// calculate timesheet
					Long startTime = worklogBean.getStartTimeValue();
					Long technicianId = worklogBean.getOwnerID();
					// The timesheet is found from the worklog's start time and owner; null means
					// none covers it and nothing is recorded.
					Long techTimesheetId = TimesheetUtil.getInstance().getTechnicianTimesheetId(startTime, technicianId);

					if (techTimesheetId != null)
					{
						TimesheetUtil.getInstance().handleAddWorklogForTimesheet(techTimesheetId, navigationInfo.getParentId(), parentEntityName);
					}
				} else if (event.getType().equals(EventType.UPDATE) || event.getType().equals(EventType.DELETE))
				{

					// The old bean is read for update and delete only, because on add there is no
					// previous row.
					DataObject dob = TimesheetUtil.getInstance().getWorklogTimesheetDo(worklogOldBean.getId());
					Long oldTimespent = worklogOldBean.getTimeSpentMilliSec();
					// On delete newTimespent stays null; the delete case is already covered by the
					// event-type test below.
					Long newTimespent = null;
					boolean isWorklogBillabilityChanged = false;
					if (event.getType().equals(EventType.UPDATE))
					{
						isWorklogBillabilityChanged = this.getIsWorklogBillabilityChanged(worklogOldBean, worklogBean);
						newTimespent = worklogBean.getTimeSpentMilliSec();
					}
					// Example: an update from 3600000 ms to 3600000 ms with billability unchanged
					// leaves the time card alone, while 3600000 to 5400000 marks it dirty.
					if (dob.containsTable("Timecard") && (event.getType().equals(EventType.DELETE) || isWorklogBillabilityChanged || !oldTimespent.equals(newTimespent)))
					{
						TimesheetUtil.getInstance().markTimeCardRowAsDirty(dob, null);
					}
				}
			}
		}
	}

	private void updateRequestRespondedTime(NavigationInfo navigationInfo, WorklogBean inputJSON) throws Exception
	{
		// The global config comparison ignores case, so "TRUE" also enables marking the first
		// response.
		if (inputJSON.optBoolean("mark_first_response") && GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request").equalsIgnoreCase("true"))
		{
			JSONObject respondedTime = (JSONObject) inputJSON.getParentObject("request").opt("responded_time");
			// The responded time is written only when the request has none, so later worklogs
			// never overwrite the first response.
			if (respondedTime == null)
			{
				JSONObject inputData = new JSONObject();
				JSONObject dateValue = new JSONObject();
				// The stored value is the current clock time in milliseconds, not the worklog's
				// own start time.
				dateValue.put("value", System.currentTimeMillis());
				inputData.put("responded_time", dateValue);
				SDPAPIUtil.invokeAPICall("request", navigationInfo.getParentId(), EntityOperation.UPDATE, inputData, null, true, null);
			}
		}
	}

	// Subclasses may report billability changes; none are detected here.
	protected boolean getIsWorklogBillabilityChanged(WorklogBean oldBean, WorklogBean newBean) throws Exception
	{
		return false;
	}

	private void triggerJobExecutor(EntityBeanObject eob, ArrayList<String> notifyTypes)
	{
		try
		{
			// With the scheduler running, the bean and notify types travel through the object
			// store to a one-time queued job; otherwise the notification is sent synchronously.
			if (JobScheduler.isJobSchedulerRunning())
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ENTITY_NAME", "Worklog");
				jsonObject.put("NOTIFY_FROM", "WorklogAPI");
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				jobInputObjectStore.addObject("task_eob", eob);
				jobInputObjectStore.addObject("notTypes", notifyTypes);
				JobInput jobInput = new JobInput(jsonObject);
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TASK_NOTIFICATION_JOB);
			}

			else
			{
				NotificationUtil.getInstance().sendNotification(eob, null, notifyTypes);
			}
		} catch (Exception e)
		{
			// Failures are printed and swallowed, so a notification problem does not fail the
			// worklog operation.
			e.printStackTrace();
		}
	}
}
