// Stand-in for the Huawei AGConnect core SDK (not served by any registry): only the members this project calls.
package com.huawei.agconnect;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Configuration values loaded from agconnect-services JSON overlays. A key is a "/"-separated
 * path into the JSON; a missing value gives null.
 */
public class AGConnectOptions {
    private final JSONObject values = new JSONObject();

    public String getString(String path) {
        synchronized (values) {
            Object node = values;
            for (String part : path.split("/")) {
                if (!(node instanceof JSONObject) || !((JSONObject) node).has(part)) {
                    return null;
                }
                node = ((JSONObject) node).opt(part);
            }
            return (node == null || node == JSONObject.NULL) ? null : String.valueOf(node);
        }
    }

    /**
     * Merges the top-level keys of json over the values loaded so far.
     */
    public void merge(JSONObject json) throws org.json.JSONException {
        synchronized (values) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                values.put(key, json.get(key));
            }
        }
    }
}
