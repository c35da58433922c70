/*
 * Holds a field's value from before an update; DefaultEntityValidator makes one for each tracked
 * key that changed.
 */
package com.calvodex.sdpod.v3api;

public class FieldDiff {
    private final Object oldValue;

    public FieldDiff(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getOldValue() {
        return oldValue;
    }
}
