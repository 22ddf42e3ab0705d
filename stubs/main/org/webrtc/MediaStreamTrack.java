// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;
    boolean enabled = true;
    /**
     * Handle given by RTCUtils.register, 0 before.
     */
    long nativeTrack = 0;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    /**
     * "audio" or "video".
     */
    public String kind() {
        return kind;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * The handle stays registered, so createMediaStreamTrack still finds the track.
     */
    public void dispose() {
        enabled = false;
    }
}
