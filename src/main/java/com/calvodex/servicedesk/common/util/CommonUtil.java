/*
 * Looks up hourly costs for users, through one shared instance.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommonUtil {
    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    public Map<Long, Double> getUserCostMap(List<Long> userIds) {
        Map<Long, Double> costs = new HashMap<>();
        for (Long userId : userIds) {
            JSONObject user = DataObject.DATABASE.getRow("user", userId);
            // A user with no row or no numeric cost_per_hour gets 0.0, so every given id appears
            // in the map; duplicate ids collapse into one entry.
            costs.put(userId, user == null ? 0.0 : user.optDouble("cost_per_hour", 0.0));
        }
        return costs;
    }
}
