// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A view that keeps the rendering state (initialised, mirror, scaling, frame rate, last frame
 * size); it draws nothing.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized = false;
    private boolean mirror = false;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    /**
     * Highest frames per second shown; 0 pauses.
     */
    private float fpsReduction = Float.POSITIVE_INFINITY;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        initialized = true;
    }

    public void release() {
        initialized = false;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void pauseVideo() {
        fpsReduction = 0f;
    }

    public void setFpsReduction(float fps) {
        fpsReduction = fps;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!initialized || fpsReduction == 0f) {
            return;
        }
        frameWidth = frame.width;
        frameHeight = frame.height;
        frameRotation = frame.rotation;
    }
}
