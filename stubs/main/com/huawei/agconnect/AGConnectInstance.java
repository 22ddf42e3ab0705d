// Stand-in for the Huawei AGConnect core SDK (not served by any registry): only the members this project calls.
package com.huawei.agconnect;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Log;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.agconnect.config.LazyInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * The process-wide AGConnect instance. As the SDK does when the app starts, its options are loaded
 * from the app's assets/agconnect-services.json (here at the first getInstance); further
 * AGConnectServicesConfig.overlayWith calls merge over them.
 */
public class AGConnectInstance {
    private static AGConnectInstance instance;

    private final AGConnectOptions options = new AGConnectOptions();

    public static synchronized AGConnectInstance getInstance() {
        if (instance == null) {
            instance = new AGConnectInstance();
            Context app = ActivityThread.currentApplication();
            AGConnectServicesConfig.fromContext(app).overlayWith(new LazyInputStream(app) {
                @Override
                public InputStream get(Context context) {
                    try {
                        return context.getAssets().open("agconnect-services.json");
                    } catch (IOException e) {
                        Log.e("AGConnectInstance", "no agconnect-services.json in assets");
                        return null;
                    }
                }
            });
        }
        return instance;
    }

    public AGConnectOptions getOptions() {
        return options;
    }
}
