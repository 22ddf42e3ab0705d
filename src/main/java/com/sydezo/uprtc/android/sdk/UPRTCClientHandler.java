package com.sydezo.uprtc.android.sdk;

import com.sydezo.uprtc.android.sdk.model.UPeerTrackScore;

/**
 * Room events of a UPRTCClient. All but onTrackScoreChange arrive on the Looper of the thread
 * that built the client.
 */
public interface UPRTCClientHandler {

    /**
     * 0 when joined; otherwise an error code, 500 = wrong address or room not found.
     */
    void onRoomJoined(int code);

    void onRoomExited();

    /**
     * @param peerId the peer's user id
     */
    void onPeerJoined(String peerId);

    void onPeerExited(String peerId);

    /**
     * A remote track; it starts paused until startPlay.
     */
    void onPeerMediaJoined(UPRTCPeerTrack track);

    void onPeerMediaExited(UPRTCPeerTrack track);

    void onMediaEnable(String id);

    void onMediaDisable();

    void onPeerTotalNum(int num);

    void onMessage(String message);

    /**
     * Called on the thread that delivered the score; the track may be null.
     */
    void onTrackScoreChange(UPRTCPeerTrack track, UPeerTrackScore score);
}
