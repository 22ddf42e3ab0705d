/*
 * Holds one participant's place in the call view: the user, the views showing them, their audio,
 * camera and screen tracks, and the pin, speaking and media flags. setAudioTrack and setVideoTrack
 * keep hasAudio and hasVideo in step with the tracks, but the flags can also be set on their own.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;

public class PeerSlot {

    private UserModel user;

    // 未设置时，getContainer 返回 view
    private ViewGroup container = null;

    private View view = null;

    private ImageView imageView = null;

    private UPRTCPeerTrack videoTrack = null;
    private UPRTCPeerTrack screenTrack = null;
    private UPRTCPeerTrack audioTrack = null;

    private boolean pinned = false;
    private boolean speaking;

    private boolean hasAudio = false;
    private boolean hasVideo = false;

    public PeerSlot() {
    }

    /**
     * For kind "audio" the audio track is returned whatever deviceName is. Otherwise the video
     * track is returned only when both its kind and its device name match. Every other case
     * returns the screen track, which may be null or may not match the request.
     */
    public UPRTCPeerTrack findTrack(String deviceName, String kind) {
        if ("audio".equals(kind)) {
            return audioTrack;
        }
        if (videoTrack != null && videoTrack.getKind().equals(kind) && videoTrack.getDeviceName().equals(deviceName)) {
            return videoTrack;
        }
        return screenTrack;
    }

    /**
     * Falls back to the view cast to ViewGroup. When no container is set, the view must therefore
     * be a ViewGroup or null, or a ClassCastException is thrown.
     */
    public ViewGroup getContainer() {
        return container == null ? (ViewGroup)view : container;
    }

    public UPRTCPeerTrack getAudioTrack() {
        return audioTrack;
    }

    public UPRTCPeerTrack getVideoTrack() {
        return videoTrack;
    }

    public UPRTCPeerTrack getScreenTrack() {
        return screenTrack;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public View getView() {
        return view;
    }

    public UserModel getUser() {
        return this.user;
    }

    /**
     * Counts only the video and screen tracks, so an audio-only slot returns false.
     */
    public boolean hasTrack() {
        return this.videoTrack != null || this.screenTrack != null;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setSpeaking(boolean speaking) {
        this.speaking = speaking;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public void setAudioTrack(UPRTCPeerTrack audioTrack) {
        this.audioTrack = audioTrack;
        this.hasAudio = audioTrack != null;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    public void setVideoTrack(UPRTCPeerTrack videoTrack) {
        this.videoTrack = videoTrack;
        this.hasVideo = videoTrack != null;
    }

    /**
     * Unlike the audio and video setters, this leaves hasVideo and hasAudio untouched.
     */
    public void setScreenTrack(UPRTCPeerTrack screenTrack) {
        this.screenTrack = screenTrack;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }
}
