// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's two cameras: "0" faces back, "1" faces front; both offer 1280x720, 640x360 and
 * 320x240 at 15-30 fps.
 */
abstract class FixedCameraEnumerator implements CameraEnumerator {
    private static final String BACK_CAMERA = "0";
    private static final String FRONT_CAMERA = "1";

    @Override
    public String[] getDeviceNames() {
        return new String[]{BACK_CAMERA, FRONT_CAMERA};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT_CAMERA.equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return BACK_CAMERA.equals(deviceName);
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        formats.add(new CameraEnumerationAndroid.CaptureFormat(1280, 720, 15, 30));
        formats.add(new CameraEnumerationAndroid.CaptureFormat(640, 360, 15, 30));
        formats.add(new CameraEnumerationAndroid.CaptureFormat(320, 240, 15, 30));
        return formats;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName);
    }
}
