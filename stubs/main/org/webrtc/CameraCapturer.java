// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A stand-in camera: it keeps its capture state and holds a Camera2Session while capturing, but
 * produces no frames. As a camera takes a while to open, the start is reported CAMERA_OPEN_MS later
 * on the main thread (a screen that opens it in onStart is on show by then); the stop is reported
 * at once.
 */
class CameraCapturer implements CameraVideoCapturer {
    private static final long CAMERA_OPEN_MS = 300;
    private final String cameraName;
    private final Handler cameraHandler = new Handler(Looper.getMainLooper());
    private SurfaceTextureHelper surfaceTextureHelper = null;
    private CapturerObserver capturerObserver = null;
    private int width;
    private int height;
    private int framerate;
    /**
     * The running session, null while stopped (read by reflection under this name).
     */
    private volatile Camera2Session currentSession = null;

    CameraCapturer(String cameraName) {
        this.cameraName = cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        Camera2Session session = new Camera2Session(cameraName, surfaceTextureHelper.getRecordSurface());
        currentSession = session;
        cameraHandler.postDelayed(() -> {
            // Not reported if the capture was stopped (or restarted) meanwhile.
            if (currentSession == session) {
                capturerObserver.onCapturerStarted(true);
            }
        }, CAMERA_OPEN_MS);
    }

    @Override
    public void stopCapture() {
        if (currentSession == null) {
            return;
        }
        currentSession = null;
        capturerObserver.onCapturerStopped();
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
