/*
 * A task record; associated_entity names the key that holds the linked entity, so
 * associated_entity "project" with project {"id": 3} gives 3.
 */
package com.calvodex.sdpod.v3api.bean;

public class TaskBean extends EntityBeanObject {
    public TaskBean(String json) {
        super(json);
    }

    public Long getAssociatedEntityId() {
        return getReferEntityID(optString("associated_entity"));
    }
}
