/*
 * Reads two project settings from the global configuration; each is on only when its stored value
 * is true in any letter case, so a missing setting is off.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class AutoCalculationUtil {
    public static boolean isAutoClose() {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("Auto_Close", "Project"));
    }

    public static boolean isTopBottomPropagation() {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("Top_Bottom_Propagation", "Project"));
    }
}
