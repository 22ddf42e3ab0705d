// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

import android.view.Surface;

/**
 * Holds the extra output surface that the next camera session records into.
 */
public class SurfaceTextureHelper {
    private volatile Surface recordSurface = null;

    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    /**
     * The next camera session also targets this surface; null detaches it.
     */
    public void setRecordSurface(Surface surface) {
        recordSurface = surface;
    }

    Surface getRecordSurface() {
        return recordSurface;
    }

    public void dispose() {
        recordSurface = null;
    }
}
