/*
 * Reads single settings from the global_config rows, each keyed by a parameter and a category,
 * through one shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

public class GlobalConfigUtil {
    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    public String getGlobalConfigValue(String parameter, String category) {
        for (JSONObject config : DataObject.DATABASE.getRows("global_config")) {
            // Rows are scanned in order and the first row matching both parameter and category
            // wins; a row missing either key compares as the empty string.
            if (parameter.equals(config.optString("parameter")) && category.equals(config.optString("category"))) {
                return config.optString("value");
            }
        }
        // With no match the result is the empty string, which callers testing for "true" read as
        // off.
        return "";
    }
}
