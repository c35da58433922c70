/*
 * Passes in-memory objects to a queued job by key; a later add under the same key replaces the
 * earlier value, and a missing key reads as null.
 */
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

public class JobInputObjectStore {
    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String key, Object value) {
        objects.put(key, value);
    }

    public Object getObject(String key) {
        return objects.get(key);
    }
}
