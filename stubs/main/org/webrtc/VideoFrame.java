// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

/**
 * A frame's size, rotation and time; the stand-in's frames carry no pixels (and its capturers
 * produce none).
 */
public class VideoFrame {
    final int width;
    final int height;
    final int rotation;
    final long timestampNs;

    VideoFrame(int width, int height, int rotation, long timestampNs) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    /**
     * A frame holds no pixel buffer, so there is nothing to free.
     */
    public void release() {
    }
}
