// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

public class RLogUtils {

    /**
     * Sets up the native engine's logging; the stand-in has no native engine, so there is
     * nothing to set up.
     */
    public static void init() {
    }
}
