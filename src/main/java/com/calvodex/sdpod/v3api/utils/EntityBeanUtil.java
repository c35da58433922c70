/*
 * Loads an entity's row from its table as a bean of the entity's bean class.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class EntityBeanUtil {
    public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
        JSONObject row = DataObject.DATABASE.getRow(entity.getTable(), id);
        // A missing row gives a bean holding only the id, so callers get an object rather than
        // null.
        return entity.newBean(row != null ? row : new JSONObject().put("id", id));
    }
}
