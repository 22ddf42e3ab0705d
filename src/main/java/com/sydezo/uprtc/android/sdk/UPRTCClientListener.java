/*
 * Declares the callbacks native code invokes for room joins and exits, peers arriving and leaving,
 * media tracks, messages, track scores, peer counts and media enable or disable events. Payloads
 * arrive as strings, and codes or counts as ints.
 */
package com.sydezo.uprtc.android.sdk;

import org.webrtc.CalledByNative;

interface UPRTCClientListener {

    @CalledByNative
    public void onPeerJoined(String peerInfo);

    @CalledByNative
    public void onPeerExited(String peerId);

    /**
     * nativeTrack is a long, so the native side must pass a 64-bit value.
     */
    @CalledByNative
    public void onPeerMediaJoined(String trackId, String trackJson, long nativeTrack);

    @CalledByNative
    public void onPeerMediaExited(String trackId);

    @CalledByNative
    public void onMessage(String message);

    @CalledByNative
    public void onTrackScoreChange(String data);

    @CalledByNative
    public void onRoomJoined(int code);

    @CalledByNative
    public void onRoomExited();

    @CalledByNative
    public void onPeerTotalNum(int value);

    @CalledByNative
    public void onMediaEnable(String msg);

    @CalledByNative
    public void onMediaDisable();

}
