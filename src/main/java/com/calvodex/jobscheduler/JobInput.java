/*
 * Holds the JSON data handed to a job when it is queued.
 */
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput {
    private final JSONObject data;

    public JobInput(JSONObject data) {
        this.data = data;
    }
}
