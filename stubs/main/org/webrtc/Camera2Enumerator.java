// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator extends FixedCameraEnumerator {

    public Camera2Enumerator(Context context) {
    }

    /**
     * The camera2 API exists from API 21.
     */
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
