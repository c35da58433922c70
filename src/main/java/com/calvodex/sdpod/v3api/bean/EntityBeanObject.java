/*
 * A JSON record of one entity, with helpers that read its id and the ids of referenced entities.
 * It also carries a set of tracked keys, a partial-object flag and a reduced summary form.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class EntityBeanObject extends JSONObject {
    /**
     * Keys treated as given by the caller; the validator compares only these keys against the old
     * bean.
     */
    private final Set<String> trackedJSONKeys = new HashSet<>();
    private boolean partialObject;

    public EntityBeanObject(String json) {
        super(json);
    }

    public Set<String> getTrackedJSONKeys() {
        return trackedJSONKeys;
    }

    public Long getId() {
        Number id = optNumber("id");
        // Any numeric id is narrowed to long; an absent or non-numeric id yields null.
        return id == null ? null : id.longValue();
    }

    public Long getReferEntityID(String name) {
        JSONObject reference = optJSONObject(name);
        // Reads the id nested under the given key, e.g. {"owner": {"id": 5}} gives 5 for owner; a
        // missing or non-object value gives null.
        Number id = reference == null ? null : reference.optNumber("id");
        return id == null ? null : id.longValue();
    }

    public void setPartialObject(boolean partialObject) {
        this.partialObject = partialObject;
    }

    public boolean isPartialObject() {
        return partialObject;
    }

    public JSONObject getPartialJSON() {
        JSONObject partial = new JSONObject();
        // putOpt skips absent keys, so the result holds only those of id, name, title and subject
        // that are present.
        for (String key : new String[] {"id", "name", "title", "subject"}) {
            partial.putOpt(key, opt(key));
        }
        return partial;
    }
}
