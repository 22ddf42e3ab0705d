/*
 * Holds one media track's description: its WebRTC track, ids, device details, video layers, size,
 * rotation and renderer. The constructor reads kind from the track and, for a video track with a
 * non-empty id, asks the client for its maximum preferred layers as JSON. After that the fields
 * are filled from a compact JSON payload through fromJson or copied from a UPRTCPeerTrack through
 * fromUPRTCPeerTrack, and plain accessors read and change them.
 */
package com.sydezo.uprtc.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;
import org.webrtc.SurfaceViewRenderer;

/**
 * MediaTrack Model的定义
 */
class PeerTrackModel {
    /**
     * One of the three fields taken straight from the constructor arguments, and unlike the others
     * it is package-private.
     */
    UPRTCClient client;
    private String    trackId;
    private MediaStreamTrack track;
    private String    peerId;
    private String    kind;          //音频：audio;视频：video
    private String deviceType;
    private String deviceName;
    private String deviceId;
    /**
     * Set only by fromUPRTCPeerTrack or setMe, and false otherwise.
     */
    private boolean isMe;
    private int       spatialLayer;     //视频分辨率
    private int       temporalLayer;    //视频帧率级别
    private int       width;            //视频宽度
    private int       height;           //视频高度
    private SurfaceViewRenderer renderer;
    private int rotation;

    public PeerTrackModel(MediaStreamTrack track, String trackId, UPRTCClient client) {
        this.track = track;
        this.trackId = trackId;
        this.client = client;
        // Dereferences track at once, so a null track throws NullPointerException; rotation starts
        // at 0 until a later update.
        kind = track.kind();
        rotation = 0;

        // Audio tracks and null or empty ids skip the layer lookup, which leaves spatialLayer and
        // temporalLayer at 0.
        if(kind.equals("video") && trackId != null && !trackId.isEmpty()){
            String jsonString = client.getMaxPreferredLayers(trackId);
            try {
                JSONObject params = new JSONObject(jsonString);
                if (params.has("spatialLayer")) {
                    spatialLayer = params.getInt("spatialLayer");
                }
                if (params.has("temporalLayer")) {
                    temporalLayer = params.getInt("temporalLayer");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Only keys present in the JSON overwrite fields, and absent ones keep their current values;
     * for example {"w":640,"h":360} sets width 640 and height 360 and leaves peerId, the device
     * fields and rotation untouched.
     */
    void fromJson(String json) {
        // Keys: dt = device type, dn = device name, did = device id, w/h = size, r = rotation
        try {
            JSONObject params = new JSONObject(json);
            if (params.has("peerId")) {
                peerId = params.getString("peerId");
            }
            if (params.has("dt")) {
                deviceType = params.getString("dt");
            }
            if(params.has("dn")){
                deviceName = params.getString("dn");
            }
            if(params.has("did")){
                deviceId = params.getString("did");
            }
            if (params.has("w")) {
                width = params.getInt("w");
            }
            if (params.has("h")) {
                height = params.getInt("h");
            }
            if(params.has("r")){
                rotation = params.getInt("r");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites every descriptive field from the peer track, even with null or zero values, and
     * leaves track and client as they are.
     */
    void fromUPRTCPeerTrack(UPRTCPeerTrack uprtcPeerTrack) {
        trackId = uprtcPeerTrack.getId();
        peerId = uprtcPeerTrack.getPeerId();
        kind = uprtcPeerTrack.getKind();

        deviceType = uprtcPeerTrack.getDeviceType();
        deviceName = uprtcPeerTrack.getDeviceName();
        deviceId = uprtcPeerTrack.getDeviceId();
        isMe = uprtcPeerTrack.isMe();
        spatialLayer = uprtcPeerTrack.getMaxSpatialLayer();
        temporalLayer =  uprtcPeerTrack.getMaxTemporalLayer();
        // A null getResolution() result throws NullPointerException here, after the earlier fields
        // have already been replaced.
        width = uprtcPeerTrack.getResolution().getWidth();
        height = uprtcPeerTrack.getResolution().getHeight();
        // The cast throws ClassCastException unless the surface view is null or a
        // SurfaceViewRenderer.
        renderer = (SurfaceViewRenderer)uprtcPeerTrack.getSurfaceView();
        rotation = uprtcPeerTrack.getRotation();
    }


    public UPRTCClient getClient() {
        return client;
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

    public int getHeight() {
        return height;
    }

    public String getKind() {
        return kind;
    }

    public String getPeerId() {
        return peerId;
    }

    public SurfaceViewRenderer getRenderer() {
        return renderer;
    }

    public int getRotation() {
        return rotation;
    }

    public int getSpatialLayer() {
        return spatialLayer;
    }

    public int getTemporalLayer() {
        return temporalLayer;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public String getTrackId() {
        return trackId;
    }

    public int getWidth() {
        return width;
    }

    public boolean isMe() {
        return isMe;
    }

    /**
     * Setters assign without checks, and fromJson or fromUPRTCPeerTrack may later overwrite what
     * they set.
     */
    public void setClient(UPRTCClient client) {
        this.client = client;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setMe(boolean me) {
        isMe = me;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public void setRenderer(SurfaceViewRenderer renderer) {
        this.renderer = renderer;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setSpatialLayer(int spatialLayer) {
        this.spatialLayer = spatialLayer;
    }

    public void setTemporalLayer(int temporalLayer) {
        this.temporalLayer = temporalLayer;
    }

    public void setTrack(MediaStreamTrack track) {
        this.track = track;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
