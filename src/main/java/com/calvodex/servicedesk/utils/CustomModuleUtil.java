/*
 * Looks up an entity definition by its name through Entity.getByName.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.entity.Entity;

public class CustomModuleUtil {
    public static Entity getModuleDetails(String module) {
        return Entity.getByName(module);
    }
}
