/*
 * Command-line driver: it reads a JSON array of API calls from the file named by the first
 * argument and runs each through SDPAPIUtil while the job scheduler is started. It prints each
 * result or error code, then the database.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.DataObject;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIExample {
    public static void main(String[] args) throws Exception {
        JSONArray calls = new JSONArray(Files.readString(Path.of(args[0])));
        JobScheduler.start();
        try {
            for (Object item : calls) {
                JSONObject call = (JSONObject) item;
                APIRequest.RequestPolicy policy = new APIRequest.RequestPolicy();
                // The client value sets at most one policy flag: "web" marks a web client, "app"
                // marks a client, and anything else sets neither.
                policy.fromWebClient = "web".equals(call.optString("client"));
                policy.fromClient = "app".equals(call.optString("client"));
                // optQuery gives null when list_info or its fields_required is absent; a value
                // there that is not an array fails the cast.
                JSONArray fields = (JSONArray) call.optQuery("/list_info/fields_required");
                String name = call.getString("entity") + " " + call.getString("operation");
                try {
                    // A missing id passes null. The operation is upper-cased to match
                    // EntityOperation, so "get" becomes GET; an unknown name throws
                    // IllegalArgumentException, which this catch does not handle, so the run
                    // stops. Any list_info object, even an empty one, yields a ListInfo whose
                    // field list may be null.
                    Object data = SDPAPIUtil.invokeAPICall(call.getString("entity"), call.has("id") ? call.getLong("id") : null,
                            EntityOperation.valueOf(call.getString("operation").toUpperCase()), call.optJSONObject("input"),
                            !call.has("list_info") ? null : new ListInfo(fields == null ? null : fields.toList()), false, policy).result.er.getData();
                    // Array results are wrapped in a JSONArray so they print as JSON rather than
                    // as an array reference.
                    System.out.println(name + ": " + (data instanceof JSONObject[] ? new JSONArray(data) : data));
                } catch (SDPAPIException e) {
                    System.out.println(name + ": error " + e.getErrorCode() + " " + e.getMessage());
                }
            }
        } finally {
            // Stopping in finally lets queued jobs such as notifications finish, and lets the
            // worker thread end, even when a call throws.
            JobScheduler.stop();
        }
        // Printed after stop, so rows written by jobs that finished during stop are included.
        System.out.println(DataObject.DATABASE);
    }
}
