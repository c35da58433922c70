/*
 * Keeps the API request being served on the current thread, so nested code can read it without
 * passing it along.
 */
package com.calvodex.sdpod.v3api;

public class APIContext {
    private static final ThreadLocal<APIRequest> CURRENT = new ThreadLocal<>();

    public static APIRequest getAPIRequest() {
        return CURRENT.get();
    }

    public static void setAPIRequest(APIRequest apiRequest) {
        CURRENT.set(apiRequest);
    }
}
