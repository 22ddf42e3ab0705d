// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

public class Camera1Enumerator extends FixedCameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }
}
