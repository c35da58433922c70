/*
 * Hooks that run before and after an entity's database change; both default to doing nothing.
 */
package com.calvodex.sdpod.v3api.listener;

public interface EntityListener {
    default void beforeDBEvent(EntityEvent event) throws Exception {
    }

    default void afterDBEvent(EntityEvent event) throws Exception {
    }
}
