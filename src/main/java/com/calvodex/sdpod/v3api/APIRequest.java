/*
 * Carries one API call: its entity, operation, user, input, policy and result, plus a per-request
 * map of transient values that helpers use as a cache. A new request takes its user id from the
 * request already on the current thread, so a nested call runs as the same user.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIRequest {
    public Entity entity;
    public EntityOperation operation;
    public Long userId;
    public NavigationInfo navigationInfo;
    public InputData inputData;
    public RequestPolicy requestPolicy;
    public Result result = new Result();
    /**
     * Scratch values shared by the code handling this request; TaskDependencyUtil caches its
     * dependency map here under taskDependencies.
     */
    private final Map<String, Object> transientValues = new HashMap<>();

    public APIRequest(Entity entity, EntityOperation operation, JSONObject input, RequestPolicy requestPolicy) {
        // Reads whatever request is set on this thread at construction time, or null at top level.
        APIRequest enclosing = APIContext.getAPIRequest();
        this.entity = entity;
        this.operation = operation;
        this.userId = enclosing == null ? null : enclosing.userId;
        // The input is copied through its JSON text into an InputData; a null input becomes an
        // empty object.
        this.inputData = new InputData(input == null ? "{}" : input.toString());
        // A null policy becomes one with both flags false.
        this.requestPolicy = requestPolicy == null ? new RequestPolicy() : requestPolicy;
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    public static class InputData extends JSONObject {
        public InputData(String json) {
            super(json);
        }

        public boolean isKeyInInclude(String key) {
            JSONArray include = optJSONArray("include");
            // True only when the input has an include array that holds the key exactly; an include
            // that is not an array counts as absent.
            return include != null && include.toList().contains(key);
        }
    }

    public static class RequestPolicy {
        public boolean fromClient;
        public boolean fromWebClient;
    }

    public static class Result {
        /**
         * result.er.data holds what the call returns; APIExample reads it through getData.
         */
        public final ResultData er = new ResultData();
    }

    public static class ResultData {
        public Object data;

        public Object getData() {
            return data;
        }
    }
}
