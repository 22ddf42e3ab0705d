// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

/**
 * Sits between a capturer and its VideoSource; hands its output to the sink set by the source.
 */
public interface VideoProcessor extends CapturerObserver {

    /**
     * The size and time a captured frame is adapted to.
     */
    class FrameAdaptationParameters {
        final int scaleWidth;
        final int scaleHeight;
        final long timestampNs;

        FrameAdaptationParameters(int scaleWidth, int scaleHeight, long timestampNs) {
            this.scaleWidth = scaleWidth;
            this.scaleHeight = scaleHeight;
            this.timestampNs = timestampNs;
        }
    }

    /**
     * Adapts the frame to the parameters, passes the adapted frame to onFrameCaptured(VideoFrame)
     * and releases it.
     */
    default void onFrameCaptured(VideoFrame frame, FrameAdaptationParameters parameters) {
        VideoFrame adaptedFrame = new VideoFrame(parameters.scaleWidth, parameters.scaleHeight, frame.rotation, parameters.timestampNs);
        onFrameCaptured(adaptedFrame);
        adaptedFrame.release();
    }

    void setSink(VideoSink sink);
}
