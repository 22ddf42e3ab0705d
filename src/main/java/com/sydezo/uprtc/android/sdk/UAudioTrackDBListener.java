/*
 * Single-method callback receiving an integer decibel value together with its peer track.
 */
package com.sydezo.uprtc.android.sdk;

/**
 * 音轨响度监听器
 */
public interface UAudioTrackDBListener {
    void onAudioTrackDB(int db, UPRTCPeerTrack track);
}
