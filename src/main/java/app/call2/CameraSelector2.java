/*
 * Picks a camera and a capture format for a requested frame size by scanning the devices the RTC
 * client reports. The chosen format is stored on that camera's own info object, and the object is
 * returned.
 */
package app.call2;

import android.content.Context;

import com.sydezo.uprtc.android.sdk.UPRTCClient;
import com.sydezo.uprtc.android.sdk.model.UCameraInfo;

import org.webrtc.CameraEnumerationAndroid;

abstract public class CameraSelector2 {


    /*
     * 根据给定的宽度和高度以及前置标志选择合适的相机信息
     */
    public static UCameraInfo selectCamera(Context context, boolean frontCamera, int frameWidth, int frameHeight) {
        UCameraInfo lastInfo =null;
        for (UCameraInfo cameraInfo : UPRTCClient.cameraDevices(context)) {
            // The loop ends at the first camera that follows one which already has a target
            // format, so the returned object is the last camera visited.
            if (lastInfo != null && lastInfo.getTargetFormat() != null) {
                break;
            }

            lastInfo = cameraInfo;
            if (cameraInfo.isFront() != frontCamera) continue;

            // A width match sets the target, and a width-and-height match stops the scan. For
            // 1280x720 with formats 1280x960 then 1280x720, 1280x960 is set first, then replaced
            // by 1280x720, and the scan breaks.
            for (CameraEnumerationAndroid.CaptureFormat format : cameraInfo.getFormats()) {
                if (frameWidth == format.width) {
                    if (cameraInfo.getTargetFormat() == null) {
                        cameraInfo.setTargetFormat(format);
                    } else if (cameraInfo.getTargetFormat().width != format.width || cameraInfo.getTargetFormat().height != format.height) {
                        cameraInfo.setTargetFormat(format);
                    }

                    if (frameHeight == format.height) {
                        break;
                    }
                }

            }
        }

        return lastInfo;
    }


}
