/*
 * Records task notifications as rows in the notification table, one row per requested type,
 * through one shared instance; the notification job in JobExecutorEnum calls it on the scheduler
 * thread.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.List;

import org.json.JSONObject;

public class NotificationUtil {
    private static final NotificationUtil INSTANCE = new NotificationUtil();

    public static NotificationUtil getInstance() {
        return INSTANCE;
    }

    public void sendNotification(EntityBeanObject taskBean, JSONObject additionalInfo, List<String> notifyTypes) {
        for (String type : notifyTypes) {
            // Each row holds the type, the task id, and the owner id as recipient; an empty type
            // list writes nothing, and a null owner leaves out the to key.
            DataObject.DATABASE.addRow("notification", new JSONObject().put("type", type)
                    .put("task", new JSONObject().put("id", taskBean.getId())).put("to", taskBean.getReferEntityID("owner")));
        }
    }
}
