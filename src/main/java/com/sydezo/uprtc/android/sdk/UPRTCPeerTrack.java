/*
 * Wraps one WebRTC media track of a peer, local or remote, and exposes playback control, rendering
 * and quality scores for it. Closed state, pausing, resuming, layer choice and scores go through
 * the shared UPRTCClient keyed by the track id, while this class keeps its own isPlaying and
 * isPaused flags. Video playback creates a SurfaceViewRenderer, adds it to a caller's container
 * and makes it a sink of the track; stop detaches and releases it again. Both the rendering and
 * the audio-level startPlay variants go through the no-argument startPlay, which does nothing once
 * the track is playing.
 */
package com.sydezo.uprtc.android.sdk;

import android.content.Context;
import android.util.Size;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.sydezo.uprtc.android.sdk.model.UPeerTrackScore;
import com.sydezo.uprtc.android.sdk.model.USimulcastScore;
import com.sydezo.uprtc.android.sdk.utils.ULog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RTCUtils;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

@SuppressWarnings("unused")
public class UPRTCPeerTrack {
    /**
     * Class.toString() yields "class " followed by the fully qualified name, and that string is
     * used as the log tag.
     */
    private static final String tag = UPRTCPeerTrack.class.toString();
    public static final String UPRTC_DEVICE_CAMERA = "camera";
    public static final String UPRTC_DEVICE_MIC = "mic";
    public static final String UPRTC_DEVICE_DESKTOP = "desktop";
    public static final String UPRTC_DEVICE_FILE = "file";
    public static final String UPRTC_KIND_VIDEO = "video";
    public static final String UPRTC_KIND_AUDIO = "audio";

    private final UPRTCClient client;
    private final String peerId;
    private final String deviceId;
    private final String deviceType;
    private final String id;
    private final String kind;
    private final String deviceName;
    private final int maxSpatialLayer;
    private final int maxTemporalLayer;
    private final Size resolution;
    private final boolean isMe;
    private final int rotation;
    private boolean isMirror;
    /**
     * Null means startPlay uses the client's shared root EGL context; it is only set through
     * setEglBaseContext.
     */
    private EglBase.Context eglBaseContext = null;

    private SurfaceViewRenderer renderer;
    /**
     * Kept even when there is no renderer, so getScalingType reports the last requested value.
     */
    private RendererCommon.ScalingType scalingType;

    protected final MediaStreamTrack track;
    /**
     * Local mirrors of the client's play state: pause and resume only act while isPlaying is true,
     * and each flips isPaused after telling the client.
     */
    protected boolean isPaused;
    protected boolean isPlaying;

    //audio track db level sink
    protected long nativeUAudioTrackSink = 0;
    /**
     * Read each time the db callback fires, so a later startPlay with another listener redirects
     * callbacks without registering with the client again.
     */
    private UAudioTrackDBListener audioTrackDBListener = null;

    /**
     * The renderer is cleared, then replaced by whatever renderer the model carries.
     */
    UPRTCPeerTrack(PeerTrackModel peerTrackModel) {
        peerId = peerTrackModel.getPeerId();
        track = peerTrackModel.getTrack();
        kind = peerTrackModel.getKind();
        deviceType = peerTrackModel.getDeviceType();
        deviceId = peerTrackModel.getDeviceId();
        deviceName = peerTrackModel.getDeviceName();
        renderer = null;
        isMe = peerTrackModel.isMe();
        // Only local audio tracks start as playing; every other track needs startPlay first.
        isPlaying = isMe && kind.equals(UPRTC_KIND_AUDIO);
        id = peerTrackModel.getTrackId();
        maxSpatialLayer = peerTrackModel.getSpatialLayer();
        maxTemporalLayer = peerTrackModel.getTemporalLayer();
        resolution = new Size(peerTrackModel.getWidth(), peerTrackModel.getHeight());
        // Remote tracks start paused, so their first startPlay asks the client to resume them;
        // local tracks start unpaused.
        isPaused = !isMe;
        client = peerTrackModel.getClient();
        renderer = peerTrackModel.getRenderer();
        rotation = peerTrackModel.getRotation();
    }

    /**
     * Does nothing without a renderer, which also keeps the VideoTrack cast from running for audio
     * tracks. Otherwise it detaches the view, stops the track feeding it, releases it and drops
     * the reference, so getSurfaceView then returns null.
     */
    private void removeRenderView() {
        if (renderer == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) renderer.getParent();
        if (parent != null) {
            parent.removeView(renderer);
        }
        ((VideoTrack) track).removeSink(renderer);
        renderer.release();
        renderer = null;
    }

    /**
     * Moves the existing renderer to a new container and applies the new scaling and mirror
     * settings. With a null container the renderer is only detached and stays a sink of the track.
     * The renderer must be non-null.
     */
    private void replaceRenderView(ViewGroup container, RendererCommon.ScalingType scalingType, boolean mirror) {
        this.scalingType = scalingType;
        this.isMirror = mirror;
        ViewGroup parent = (ViewGroup) renderer.getParent();
        if (parent != null) {
            parent.removeView(renderer);
        }
        if (container != null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            renderer.setMirror(mirror);
            renderer.setScalingType(scalingType);
            container.addView(renderer, params);
        }
    }

    /**
     * get peer score
     *
     * @return UPeerTrackScore
     */
    public UPeerTrackScore getScore() {
        // The client returns the score as JSON text, and its shape depends on whether this is a
        // sending (local) or receiving (remote) track.
        String score = client.getScore(id);
        try {
            JSONObject jsonObject = new JSONObject(score);
            UPeerTrackScore trackScore = new UPeerTrackScore();
            trackScore.setTrackId(this.id);
            trackScore.setDeviceType(this.deviceType);

            if (this.isMe) {
                //Sender
                JSONArray jsonArray = jsonObject.getJSONArray("score");
                List<USimulcastScore> scores = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemJson = jsonArray.getJSONObject(i);
                    scores.add(new USimulcastScore(itemJson));
                }
                trackScore.setScores(scores);
                // The overall score is taken from the first layer; an empty array leaves it unset.
                if (scores.size() > 0) {
                    trackScore.setScore(scores.get(0).getScore());
                }
            } else {
                //Receiver get score
                JSONObject objectData = jsonObject.getJSONObject("score");
                // Each field is optional, and a missing one leaves the value UPeerTrackScore
                // already had.
                if (objectData.has("producerScore")) {
                    trackScore.setRemoteScore(objectData.getInt("producerScore"));
                }
                if (objectData.has("score")) {
                    trackScore.setScore(objectData.getInt("score"));
                }
                if (objectData.has("producerScores")) {
                    JSONArray jsonArray = objectData.getJSONArray("producerScores");
                    List<USimulcastScore> scores = new ArrayList<>(jsonArray.length());
                    // Plain integers become layers indexed by position, e.g. [10, 7] gives index 0
                    // with score 10 and index 1 with score 7.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        int layerScore = jsonArray.getInt(i);
                        USimulcastScore simulcastScore = new USimulcastScore();
                        simulcastScore.setScore(layerScore);
                        simulcastScore.setIndex(i);
                        scores.add(simulcastScore);
                    }
                    trackScore.setScores(scores);
                }
            }
            return trackScore;

        } catch (JSONException e) {
            // Malformed JSON or a missing or wrongly typed key ends up here and the method returns
            // null, so callers must check the result.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Pause stream broadcast
     */
    public void pause() {
        if (this.isClosed()) {
            ULog.w(tag, "pause fail: The track is closed");
            return;
        }
        // Ignored unless the track is playing and not yet paused, so repeated calls reach the
        // client only once.
        if (!this.isPlaying || this.isPaused) {
            return;
        }
        if (UPRTC_KIND_VIDEO.equals(kind)) {
            if (renderer != null) {
                // pauseVideo stops the renderer from drawing new frames while the track stays
                // attached.
                renderer.pauseVideo();
            }
        }
        this.client.pauseTrack(this.getId());
        this.isPaused = true;
    }

    /**
     * Resume stream broadcast
     */
    public void resume() {
        if (this.isClosed()) {
            ULog.w(tag, "resume fail: The track is closed");
            return;
        }
        // Ignored unless the track is playing and currently paused.
        if (!this.isPlaying || !this.isPaused) {
            return;
        }
        if (UPRTC_KIND_VIDEO.equals(kind)) {
            if (renderer != null) {
                // Raising the frame limit to 30 fps undoes pauseVideo, so the renderer draws
                // frames again.
                renderer.setFpsReduction(30.0f);
            }
        }
        this.client.resumeTrack(this.getId());
        this.isPaused = false;
    }

    /**
     * Stored for renderers created later and applied at once to the current one, if any.
     */
    public void setMirror(boolean mirror) {
        this.isMirror = mirror;
        if (renderer != null) {
            renderer.setMirror(mirror);
        }
    }

    /**
     * set video stream layers broadcast
     *
     * @param spatialLayer  spatialLayer
     * @param temporalLayer temporalLayer
     */
    public void setPlayPreferredLayers(int spatialLayer, int temporalLayer) {
        // Only open video tracks forward the request; any other call is silently ignored.
        if (kind.equals(UPRTC_KIND_VIDEO) && !isClosed()) {
            this.client.setPlayPreferredLayers(spatialLayer, temporalLayer, this.id);
        }
    }

    /**
     * set video scaling type
     *
     * @param scalingType SCALE_ASPECT_FIT or SCALE_ASPECT_FILL
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        if (renderer != null) {
            renderer.setScalingType(scalingType);
        }
    }

    /**
     * @param applicationContext applicationContext
     * @param container          Container can be used to store
     * @param scalingType        SCALE_ASPECT_FIT or SCALE_ASPECT_FILL
     * @param isMirror           isMirror
     */
    public void startPlay(Context applicationContext, ViewGroup container, RendererCommon.ScalingType scalingType, boolean isMirror) {
        boolean videoStream = this.kind.equals(UPRTC_KIND_VIDEO);

        // Already playing: the only case handled is a video renderer moving to a different
        // container, with the new scaling and mirror; otherwise the arguments are ignored.
        if (this.isPlaying) {
            if (videoStream && renderer != null && container != renderer.getParent()) {
                replaceRenderView(container, scalingType, isMirror);
            }
            return;
        }
        this.startPlay();
        // Audio needs no view, so only the play state changes.
        if (!videoStream) {
            return;
        }
        this.scalingType = scalingType;
        this.isMirror = isMirror;

        // On this path the container must be non-null, because the new renderer is added to it
        // directly.
        renderer = new SurfaceViewRenderer(applicationContext);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(renderer, params);

        // A context given through setEglBaseContext takes precedence over the client's shared root
        // context.
        EglBase.Context eglContext = (eglBaseContext == null) ? UPRTCClient.mRootEglBase.getEglBaseContext() : eglBaseContext;
        renderer.setMirror(isMirror);
        renderer.setScalingType(scalingType);
        // The renderer becomes a sink of the track only after it has been initialised with the EGL
        // context.
        renderer.init(eglContext, null);
        ((VideoTrack) track).addSink(renderer);
    }

    /**
     * Stop play
     * video render has been released,should be show again after startPlay
     */
    public void stop() {
        // Does nothing unless the track is playing.
        if (!this.isPlaying) {
            return;
        }
        // Pausing first tells the client to pause the track while isPlaying is still true; once
        // the flag drops, pause would return early.
        this.pause();
        removeRenderView();
        // The audio level listener is removed only when a native sink handle is recorded, and the
        // handle is zeroed so a later startPlay with a listener registers again.
        if (nativeUAudioTrackSink != 0) {
            this.client.removeAudioTrackDBListener(this);
            nativeUAudioTrackSink = 0;
        }
        this.isPlaying = false;
    }

    public void startPlay(Context applicationContext, ViewGroup container, RendererCommon.ScalingType scalingType) {
        this.startPlay(applicationContext, container, scalingType, false);
    }

    public void startPlay(Context applicationContext, ViewGroup container) {
        startPlay(applicationContext, container, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
    }

    /**
     * Start to play audio/video
     */
    public void startPlay() {
        if (this.isPlaying) {
            return;
        }
        // E.g. a new remote track has isPlaying false and isPaused true, so the client resumes it
        // here; a new local video track has both false and causes no client call.
        if (isPaused) {
            this.client.resumeTrack(this.id);
        }
        this.isPlaying = true;
        this.isPaused = false;
    }

    /**
     * Start to play audio track, listen to its db level
     *
     * @param listener      listener
     * @param intervalMills interval between db level callbacks
     */
    public void startPlay(UAudioTrackDBListener listener, int intervalMills) {
        // Non-audio tracks are ignored.
        if (!UPRTC_KIND_AUDIO.equals(kind)) {
            return;
        }
        this.startPlay();
        this.audioTrackDBListener = listener;
        // Registers with the client only while no native sink handle is set; otherwise only the
        // listener field changes.
        if (nativeUAudioTrackSink == 0) {
            // While the track is paused the level is reported as 0 instead of the measured value.
            this.client.addAudioTrackDBListener(this, intervalMills, db -> {
                if (audioTrackDBListener != null) {
                    //if isPaused,return 0
                    audioTrackDBListener.onAudioTrackDB(this.isPaused ? 0 : db, this);
                }
            });
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public int getMaxSpatialLayer() {
        return maxSpatialLayer;
    }

    public int getMaxTemporalLayer() {
        return maxTemporalLayer;
    }

    /**
     * Package-private; returns the track's native handle as given by RTCUtils to code in this
     * package.
     */
    @SuppressWarnings("JavaJniMissingFunction")
    long getNativeMediaStreamTrack() {
        return RTCUtils.getNativeMediaStreamTrack(track);
    }

    public String getPeerId() {
        return peerId;
    }

    public Size getResolution() {
        return resolution;
    }

    public int getRotation() {
        return rotation;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    /**
     * Null until a video startPlay creates the renderer, and null again after stop.
     */
    public SurfaceView getSurfaceView() {
        return renderer;
    }

    /**
     * Asks the client on every call; nothing is cached here.
     */
    public boolean isClosed() {
        return this.client.isTrackClosed(this.id);
    }

    public boolean isMe() {
        return isMe;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Only takes effect if called before a video startPlay, because the context is read only when
     * the renderer is created.
     */
    void setEglBaseContext(EglBase.Context eglBaseContext) {
        this.eglBaseContext = eglBaseContext;
    }


    /**
     * 设置本地track分数变动监听
     *
     * @param enable true/false
     */
    public void setScoreChangeListenEnable(boolean enable) {
        // Forwards the flag to the client for this track id; nothing is stored here.
        client.observedTrackScore(id, enable);
    }
}
