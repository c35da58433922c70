/*
 * Field types; TIMEDIFF shows a millisecond span as hours and minutes.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

public enum FieldType {
    TIMEDIFF;

    public JSONObject getValueToDisplay(Long milliSeconds, Field field) {
        // E.g. 5400000 ms gives 1 hour and 30 minutes; hours do not wrap at 24, and a null span
        // throws.
        return new JSONObject().put("hours", milliSeconds / 3600000L).put("minutes", milliSeconds / 60000L % 60);
    }
}
