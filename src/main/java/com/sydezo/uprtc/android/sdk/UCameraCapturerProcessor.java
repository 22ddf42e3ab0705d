package com.sydezo.uprtc.android.sdk;

import org.webrtc.VideoFrame;

/**
 * Second-stage processing of captured camera frames (see UPRTCClient.setCameraCapturerProcessor).
 */
public interface UCameraCapturerProcessor {

    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    /**
     * @return the frame to send on; must not be null
     */
    VideoFrame onFrameCaptured(VideoFrame frame);
}
