/*
 * Holds the field names that a list call asked for; APIExample passes null when none were given.
 */
package com.calvodex.sdpod.v3api;

import java.util.List;

public class ListInfo {
    private final List<?> requiredFields;

    public ListInfo(List<?> requiredFields) {
        this.requiredFields = requiredFields;
    }

    public List<?> getRequiredFields() {
        return requiredFields;
    }
}
