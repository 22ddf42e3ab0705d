// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

/**
 * The microphone source of an AudioTrack; the stand-in captures no samples.
 */
public class AudioSource {
    AudioSource() {
    }
}
