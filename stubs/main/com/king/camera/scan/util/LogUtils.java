// Stand-in for ZXingLite / camera-scan (com.king.zxing, com.king.camera.scan; not served by any registry): only the members this project calls.
package com.king.camera.scan.util;

import android.util.Log;

public final class LogUtils {

    private static final String TAG = "CameraScan";

    private LogUtils() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
