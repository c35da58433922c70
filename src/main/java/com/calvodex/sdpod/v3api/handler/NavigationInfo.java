/*
 * Records the parent through which a nested API call arrived: its entity and its id. WorklogUtil
 * reads it from the current request to find the parent's site.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class NavigationInfo {
    private final Entity parentEntity;
    private final Long parentId;

    public NavigationInfo(Entity parentEntity, Long parentId) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    public EntityBeanObject getParentBean() {
        // Builds a bean that holds only the parent id, without loading the parent's row; a null id
        // leaves the bean empty.
        return new EntityBeanObject(new JSONObject().put("id", parentId).toString());
    }
}
