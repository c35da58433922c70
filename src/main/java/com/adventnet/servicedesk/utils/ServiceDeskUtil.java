/*
 * Reports two feature switches taken from JVM system properties; the timesheet switch is read
 * once, when the class loads.
 */
package com.adventnet.servicedesk.utils;

public class ServiceDeskUtil {
    public static boolean IS_TIMESHEET_ENABLED = Boolean.getBoolean("sdp.timesheet");

    public static boolean isMSPOrSCP() {
        return Boolean.getBoolean("sdp.msp");
    }
}
