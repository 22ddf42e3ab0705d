/*
 * Shows a camera video track in a SurfaceViewRenderer placed inside a container supplied by the
 * caller. The EGL context and video track come in through the setters before start. start builds
 * and attaches the renderer once, or moves the existing one to a new container. stop and close
 * detach and release it, and close also disposes the track.
 */
package com.sydezo.uprtc.android.sdk;

import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.sydezo.uprtc.android.sdk.model.UCameraInfo;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class UCameraPreview {

    private UCameraInfo cameraInfo;
    private EglBase.Context eglBaseContext;
    private SurfaceViewRenderer renderer;
    private VideoTrack videoTrack;

    protected UCameraPreview(UCameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    /**
     * The first call needs a non-null container, EGL context and video track, because it adds the
     * view, initialises the renderer and makes it the track's sink.
     */
    public void start(Context context, ViewGroup container, RendererCommon.ScalingType scalingType, boolean isMirror) {
        if (renderer == null) {
            renderer = new SurfaceViewRenderer(context);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(renderer, params);

            renderer.setMirror(isMirror);
            renderer.setScalingType(scalingType);
            renderer.init(eglBaseContext, null);
            videoTrack.addSink(renderer);
        } else {
            ViewGroup parent = (ViewGroup)renderer.getParent();
            if (parent != null) {
                parent.removeView(renderer);
            }
            // With a null container the renderer is only detached: it stays a sink of the track,
            // and mirror and scaling keep their previous values.
            if (container != null) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                renderer.setMirror(isMirror);
                renderer.setScalingType(scalingType);
                container.addView(renderer, params);
            }
        }
    }

    /**
     * Once the renderer is gone, only disposes the track when asked, so repeated calls are harmless.
     * While a renderer exists, videoTrack must be non-null. The sink is removed before release.
     */
    protected void stop(boolean isDispose) {
        if (renderer == null) {
            if (isDispose && videoTrack != null) {
                videoTrack.dispose();
                videoTrack = null;
            }
            return;
        }

        ViewGroup parent = (ViewGroup)renderer.getParent();
        if (parent != null) {
            parent.removeView(renderer);
        }

        videoTrack.removeSink(renderer);
        if (isDispose) {
            videoTrack.dispose();
            videoTrack = null;
        }

        renderer.release();
        renderer = null;
    }

    public void stop() {
        stop(false);
    }

    /**
     * After close the track is null, so a later start throws NullPointerException at addSink
     * unless setVideoTrack is called first.
     */
    public void close() {
        stop(true);
    }

    protected UCameraInfo getCameraInfo() {
        return cameraInfo;
    }

    protected EglBase.Context getEglBaseContext() {
        return eglBaseContext;
    }

    /**
     * Null before the first start and after stop or close.
     */
    public SurfaceView getSurfaceView() {
        return renderer;
    }

    protected VideoTrack getVideoTrack() {
        return videoTrack;
    }

    protected void setCameraInfo(UCameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    protected void setEglBaseContext(EglBase.Context eglBaseContext) {
        this.eglBaseContext = eglBaseContext;
    }

    protected void setVideoTrack(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }
}
