/*
 * Names the kinds of background job and the work each one runs; a job takes its inputs from the
 * object store, not from the JobInput.
 */
package com.calvodex.jobscheduler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;

import java.util.List;

public enum JobExecutorEnum {
    TASK_NOTIFICATION_JOB {
        @Override
        void execute(JobInput input, JobInputObjectStore store) {
            // The store must hold the task bean under task_eob and a list of notification type
            // names under notTypes; a wrong type fails with ClassCastException when the job runs.
            NotificationUtil.getInstance().sendNotification((EntityBeanObject) store.getObject("task_eob"), null, (List<String>) store.getObject("notTypes"));
        }
    };

    abstract void execute(JobInput input, JobInputObjectStore store);
}
