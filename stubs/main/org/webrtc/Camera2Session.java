// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.view.Surface;

/**
 * The session of a capturing CameraCapturer: a capture request builder (targeting the
 * SurfaceTextureHelper's record surface, if one was set) and the repeating request built from it.
 */
public class Camera2Session {
    private final CaptureRequest.Builder captureRequestBuilder;
    private CaptureRequest repeatingRequest;

    Camera2Session(String cameraId, Surface recordSurface) {
        // No CameraDevice to ask for a template: an empty request for this camera (-1 = no
        // reprocessable session).
        captureRequestBuilder = new CaptureRequest.Builder(new CameraMetadataNative(), false, -1, cameraId, null);
        if (recordSurface != null) {
            captureRequestBuilder.addTarget(recordSurface);
        }
        repeatingRequest = captureRequestBuilder.build();
    }

    public CaptureRequest.Builder getCaptureRequestBuilder() {
        return captureRequestBuilder;
    }

    public void setRepeatingRequest(CaptureRequest.Builder builder) {
        repeatingRequest = builder.build();
    }
}
