/*
 * Base transformer that turns stored entity JSON into API output by replacing each reference
 * field's id object with the referenced entity's partial data. An entity may name a subclass in
 * its transformer setting to add list setup or extra output.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

public class DefaultEntityTransformer {
    protected Entity entity;

    public DefaultEntityTransformer(Entity entity) {
        this.entity = entity;
    }

    /**
     * Hook for list setup over the result rows keyed by id; the base does nothing.
     */
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) {
    }

    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        for (Field field : entity.getFields()) {
            // Fields come from the entity's merged definition; a field whose value holds no nested
            // id is left as it is.
            putInJSONObject(entityJSON, field, entityJSON.getReferEntityID(field.getName()), listInfo);
        }
    }

    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        if (value != null) {
            // Expects a Long id; e.g. owner {"id": 5} is replaced by the partial data SDPAPIUtil
            // returns for id 5 of the field's referenced entity.
            entityJSON.put(field.getName(), SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value));
        }
    }
}
