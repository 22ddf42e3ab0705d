// Stand-in for the Huawei AGConnect core SDK (not served by any registry): only the members this project calls.
package com.huawei.agconnect.config;

import android.content.Context;
import android.util.Log;

import com.huawei.agconnect.AGConnectInstance;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads agconnect-services JSON into the options of AGConnectInstance.
 */
public class AGConnectServicesConfig {
    private static final String TAG = "AGConnectServicesConfig";

    private final Context context;

    private AGConnectServicesConfig(Context context) {
        this.context = context;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig(context);
    }

    /**
     * Reads the stream (a null stream is ignored) and merges its JSON over the current options.
     */
    public void overlayWith(LazyInputStream input) {
        try (InputStream in = input.get(context)) {
            if (in == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            AGConnectInstance.getInstance().getOptions().merge(json);
        } catch (Exception e) {
            Log.e(TAG, "overlay failed: " + e);
        }
    }
}
