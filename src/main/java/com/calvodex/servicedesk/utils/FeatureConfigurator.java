/*
 * Holds one public, reassignable switch, initialised once at class load from a system property.
 */
package com.calvodex.servicedesk.utils;

public class FeatureConfigurator {
    public static boolean IS_WORKLOG_TYPE_MANDATORY_ENABLED = Boolean.getBoolean("sdp.worklog_type_mandatory");
}
