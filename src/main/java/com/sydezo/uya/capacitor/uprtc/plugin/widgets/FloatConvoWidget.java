/*
 * Shows a group conversation as a small floating window with a running timer and either a
 * screen-share icon or camera and mic state icons. The icons are set from the binder's
 * conversation context once, in the constructor. UI messages and RTC callbacks update the peer
 * slots held by the service through member removal, track pause and resume, and media join or
 * exit; none of them change this window's layout. A click stops any active screen share, reopens
 * the main activity and, when a share was stopped, closes the float window a second later and
 * resumes my own video.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.sydezo.uprtc.android.sdk.UPRTCClientHandler;
import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uprtc.android.sdk.model.UPeerTrackScore;
import com.sydezo.uya.capacitor.uprtc.plugin.R;
import com.sydezo.uya.capacitor.uprtc.plugin.RTCMainActivity;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;
import com.sydezo.uya.capacitor.uprtc.plugin.service.CallService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 通话浮窗
public class FloatConvoWidget extends FloatWindow implements UPRTCClientHandler {
    private static final String LOG_TAG = FloatConvoWidget.class.toString();
    private final Context context;
    /**
     * Binder to the call service, which holds the conversation context, the peer slots and the RTC
     * client.
     */
    private CallService.CallBinder callService;
    final Chronometer chronometer;

    public FloatConvoWidget(Context context, CallService.CallBinder callService) {
        super(context);
        this.context = context;
        this.callService = callService;

        contentView = LayoutInflater.from(context).inflate(R.layout.widget_float_convo_view, null);
        contentView.setOnTouchListener(this);

        chronometer = contentView.findViewById(R.id.call_chronometer);

        // 更新通话状态
        chronometer.setBase(callService.getConvoContext().getStartTime());
        chronometer.start();

        // While sharing, the status icon row is hidden and the top icon shows the share state;
        // otherwise the status text is hidden, and the camera and mic icons are green when enabled
        // and gray when not.
        if (callService.getConvoContext().isDesktopSharing()) {
            contentView.findViewById(R.id.status_icon_layout).setVisibility(View.GONE);
            contentView.findViewById(R.id.top_layout).setPadding(5, 5, 5, 5);
            ((ImageView) contentView.findViewById(R.id.top_icon)).setImageResource(R.drawable.undesktopshare_red);
        }
        else {
            contentView.findViewById(R.id.call_status).setVisibility(View.GONE);
            ((ImageView) contentView.findViewById(R.id.top_icon)).setImageResource(R.drawable.convo);
            ImageView camera = contentView.findViewById(R.id.camera_img);
            if (callService.getConvoContext().isCameraEnable()) {
                camera.setImageResource(R.drawable.video_enable_green_16);
            }
            else {
                camera.setImageResource(R.drawable.video_disable_gray_16);
            }
            ImageView mic = contentView.findViewById(R.id.mic_img);
            if (callService.getConvoContext().isMicEnable()) {
                mic.setImageResource(R.drawable.micopen_green_16);
            } else {
                mic.setImageResource(R.drawable.micclosed_gray_16);
            }
        }
        // Fixed size of 70x92 dp; for example, at density 3.0 this is 210x276 px.
        layoutParams.width  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, context.getResources().getDisplayMetrics());
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, context.getResources().getDisplayMetrics());
        windowManager.addView(contentView, layoutParams);
    }

    /** 分享结束后恢复视频流 */
    private void resumeDesktopPlayback() {
        callService.closeFloatWindow();
        PeerSlot myPeer = callService.getMySlot();
        if (myPeer != null && myPeer.getVideoTrack() != null) {
            myPeer.getVideoTrack().resume();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // 停止计时器
        if (chronometer != null) {
            chronometer.stop();
        }
    }

    @Override
    public void onFloatClick() {
        // Only an active share is stopped and its flag cleared; the main activity opens in either
        // case.
        if (callService.getConvoContext().isDesktopSharing()) {
            // 停止分享屏幕
            callService.getRtcClient().stopShareScreen();
            callService.getConvoContext().setDesktopSharing(false);
            // 延迟 1 秒后恢复本地视频
            new Handler().postDelayed(this::resumeDesktopPlayback, 1000);
        }
        Intent backToMainIntent = new Intent(this.context, RTCMainActivity.class);
        backToMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backToMainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(backToMainIntent);
    }

    @Override
    public void onMessage(String message) {
        Gson gson = new Gson();
        JsonObject uiMsg = gson.fromJson(message, JsonObject.class);
        String action = uiMsg.get("action").getAsString();

        // Every id in userIds is passed to the service in one call, and the method stops there.
        if ("removeMembers".equals(action)) {
            JsonArray userIds = uiMsg.get("userIds").getAsJsonArray();
            List<String> idList = new ArrayList<>(userIds.size());
            for (JsonElement userId : userIds) {
                idList.add(userId.getAsString());
            }
            this.callService.removeMembers(idList);
            return ;
        }
        // peerJoined is for the convo screen (pinning the tile) and carries no deviceName.
        if ("peerJoined".equals(action)) {
            return ;
        }

        // All remaining actions must carry userId, deviceName and kind.
        String peerId = uiMsg.get("userId").getAsString();
        if (this.callService.getConvoContext().getUserId().equals(peerId)) {
            // skip my event
            return ;
        }
        // Events for peers without a slot are logged and dropped.
        PeerSlot peer = callService.getPeerSlot(peerId);
        if (peer == null) {
            Log.e(LOG_TAG, "not find peer " + peerId);
            return ;
        }
        String deviceName = uiMsg.get("deviceName").getAsString();
        String kind = uiMsg.get("kind").getAsString();
        // The track is looked up by device name and kind, then pause sets flag to 0 and resume
        // sets it to 1.
        UPRTCPeerTrack track = peer.findTrack(deviceName, kind);
        int flag = -1;
        if (track != null) {
            switch (action) {
                case "pause":
                    track.pause();
                    flag = 0;
                    break;
                case "resume":
                    track.resume();
                    flag = 1;
                    break;
            }
        }
        // For a mic track, only a resume marks the peer as having audio; a pause sets flag to 0,
        // so hasAudio becomes false, and any other action leaves flag at -1 with the same result.
        if (track != null && track.getDeviceType().equals("mic")) {
            peer.setHasAudio(flag == 1);
        }
    }

    @Override
    public void onRoomJoined(int ret) {
    }

    @Override
    public void onRoomExited() {
    }

    @Override
    public void onPeerJoined(String peer) {

    }

    @Override
    public void onPeerExited(String peer) {
        // A peer leaving the room is removed exactly as a removeMembers message carrying that one
        // id would remove it.
        this.callService.removeMembers(Collections.singletonList(peer));
    }

    @Override
    public void onPeerTotalNum(int total) {

    }

    @Override
    public void onPeerMediaJoined(UPRTCPeerTrack peerTrack) {
        // Tracks from peers without a slot are ignored here, and no relayout follows because this
        // window shows no video.
        PeerSlot peer = this.callService.getPeerSlot(peerTrack.getPeerId());
        if (peer == null) {
            return ;
        }
        switch (peerTrack.getDeviceType()) {
            case "mic":
                peer.setAudioTrack(peerTrack);
                peerTrack.startPlay();
                break;
            case "camera":
                peer.setVideoTrack(peerTrack);
                break;
            case "desktop":
                peer.setScreenTrack(peerTrack);
                break;
        }
    }

    @Override
    public void onPeerMediaExited(UPRTCPeerTrack peerTrack) {
        PeerSlot peer = this.callService.getPeerSlot(peerTrack.getPeerId());
        if (peer == null) return ;

        // Clears the slot's reference for the exiting device type; unknown device types change
        // nothing.
        switch (peerTrack.getDeviceType()) {
            case "mic": peer.setAudioTrack(null); break;
            case "camera": peer.setVideoTrack(null); break;
            case "desktop": peer.setScreenTrack(null); break;
        }
    }

    @Override
    public void onTrackScoreChange(UPRTCPeerTrack track, UPeerTrackScore score) {

    }

    @Override
    public void onMediaDisable() {
    }

    @Override
    public void onMediaEnable(String message) {
    }
}
