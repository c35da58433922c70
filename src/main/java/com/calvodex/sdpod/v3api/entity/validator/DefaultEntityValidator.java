/*
 * Base validator that an entity can replace through its validator setting. It works out which
 * tracked fields changed, validates the bean, and pre-processes it only when validation passes.
 * Subclasses override doFieldValidation and preProcess; this base accepts everything and does
 * nothing.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.Map;

public class DefaultEntityValidator {
    protected Entity entity;

    public DefaultEntityValidator(Entity entity) {
        this.entity = entity;
    }

    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // diff stays null when there is no old bean, which tells the hooks the bean is new.
        Map<String, FieldDiff> diff = null;
        if (oldBean != null) {
            diff = new HashMap<>();
            for (String key : newBean.getTrackedJSONKeys()) {
                // Values are compared by their string form, so 5 and "5" count as equal, and a
                // missing key reads as "null".
                if (!String.valueOf(oldBean.opt(key)).equals(String.valueOf(newBean.opt(key)))) {
                    diff.put(key, new FieldDiff(oldBean.opt(key)));
                }
            }
        }
        // The request comes from APIContext, so this must run on the thread serving that request.
        if (doFieldValidation(diff, APIContext.getAPIRequest(), newBean)) {
            preProcess(diff, newBean);
        }
    }

    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        return true;
    }

    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    }
}
