/*
 * A small overlay window for an audio call that also receives the RTC client's room and peer
 * events. The constructor inflates the avatar, status text, mic icon and chronometer, sizes the
 * window and adds it through the WindowManager set up by FloatWindow. The call state lives in the
 * CallService binder: its CallContext supplies status, role, users and start time, and its peer
 * slots map ids to tracks. When the room is joined, the state moves to status 3 and the window
 * switches from text to a running timer; when remote media arrives, its track is attached to a
 * slot and played. Tapping the window brings RTCMainActivity forward.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.call2.AvatarLoader;

import com.sydezo.uprtc.android.sdk.UPRTCClientHandler;
import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uprtc.android.sdk.model.UPeerTrackScore;
import com.sydezo.uya.capacitor.uprtc.plugin.R;
import com.sydezo.uya.capacitor.uprtc.plugin.RTCMainActivity;
import com.sydezo.uya.capacitor.uprtc.plugin.model.CallContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;
import com.sydezo.uya.capacitor.uprtc.plugin.service.CallService;

public class FloatAudioWindow extends FloatWindow implements UPRTCClientHandler {

    private CallService.CallBinder callService;
    final private Context context;
    final Chronometer timer;
    final TextView statusText;
    final ImageView micIcon;

    public FloatAudioWindow(Context context, CallService.CallBinder callService) {
        super(context);
        this.context = context;
        this.callService = callService;

        // Inflated without a parent; the window's size comes from layoutParams, not from the
        // layout root.
        contentView = LayoutInflater.from(context).inflate(R.layout.widget_float_audio_view, null);

        // FloatWindow.onTouch does both the dragging and the tap detection for this view.
        contentView.setOnTouchListener(this);

        CallContext callContext = callService.getCallContext();
        ImageView avatar = contentView.findViewById(R.id.call_avatar);
        AvatarLoader.loadAvatar(context, callContext.other().toAvatar(context), avatar, true, null);

        timer = contentView.findViewById(R.id.call_chronometer);
        statusText = contentView.findViewById(R.id.call_status);
        micIcon = contentView.findViewById(R.id.mic_img);
        // Must come after the view lookups above, because it changes their visibility and text.
        updateViewState();

        // 70x92 dp is converted to pixels and set before addView, so the window is added at that
        // size.
        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, context.getResources().getDisplayMetrics());
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92f, context.getResources().getDisplayMetrics());

        windowManager.addView(contentView, layoutParams);
    }

    private void updateViewState() {
        CallContext callContext = callService.getCallContext();
        // Not yet connected: show the calling/waiting text instead of the timer
        if (callContext.getStatus() <= 1) {
            micIcon.setVisibility(View.GONE);
            timer.setVisibility(View.GONE);
            if (callContext.getRole() == 1) {
                statusText.setText("正在呼叫");
            } else {
                statusText.setText("等待接听");
            }
        } else {
            statusText.setVisibility(View.GONE);
            micIcon.setVisibility(View.VISIBLE);
            timer.setVisibility(View.VISIBLE);
            // Chronometer counts against elapsedRealtime, the same clock onRoomJoined stores as
            // the start time, so the timer shows the time since the room was joined.
            timer.setBase(callContext.getStartTime());
            timer.start();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stopping the chronometer ends its per-second text updates.
        if (null != timer)
            timer.stop();
    }

    @Override
    public void onFloatClick() {
        Intent intent = new Intent(context, RTCMainActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context; SINGLE_TOP reuses
        // the activity if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void setStatusText(String message) {
        // Switches from the timer layout back to text the first time a message arrives while the
        // timer is showing.
        if (statusText.getVisibility() == View.GONE) {
            micIcon.setVisibility(View.GONE);
            timer.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
        }
        statusText.setText(message);
    }

    @Override
    public void onRoomJoined(int code) {
        // On success the call is marked status 3 with the start time set to now, and a slot for
        // the local user is stored under its user id, speaking and holding the opened mic track.
        // Refreshing the view afterwards starts the timer.
        if (0 == code) {
            CallContext callContext = callService.getCallContext();
            callContext.setStatus(3);
            callContext.setStartTime(SystemClock.elapsedRealtime());
            PeerSlot peerSlot = new PeerSlot();
            peerSlot.setUser(callContext.me());
            peerSlot.setSpeaking(true);
            callService.getPeerSlots().put(peerSlot.getUser().getUserId(), peerSlot);
            peerSlot.setAudioTrack(callService.getRtcClient().openMic());
            updateViewState();
        } else {
            String tips;
            // Code 500 gets its own message and other failures show the code; either way the call
            // service is stopped.
            if (500 == code) {
                tips = "地址错误或房间不存在";
            } else {
                tips = "系统错误 (" + code + ")";
            }
            Toast.makeText(context, tips, Toast.LENGTH_LONG).show();
            callService.stopCallService();
        }
    }

    @Override
    public void onRoomExited() {
    }

    @Override
    public void onPeerJoined(String peerId) {


    }

    @Override
    public void onPeerExited(String peerId) {

    }

    @Override
    public void onPeerMediaJoined(UPRTCPeerTrack track) {
        // Slots are keyed by peer id; the first media from a peer creates a slot for the call's
        // other party. Later tracks from the same peer replace the slot's audio track.
        PeerSlot slot = callService.getPeerSlot(track.getPeerId());
        if (null == slot) {
            CallContext callContext = callService.getCallContext();
            slot = new PeerSlot();
            slot.setUser(callContext.other());
            callService.getPeerSlots().put(track.getPeerId(), slot);
        }
        slot.setAudioTrack(track);
        track.startPlay();
    }

    @Override
    public void onPeerMediaExited(UPRTCPeerTrack track) {

    }

    @Override
    public void onMediaEnable(String userId) {

    }

    @Override
    public void onMediaDisable() {

    }

    @Override
    public void onPeerTotalNum(int num) {
    }

    @Override
    public void onTrackScoreChange(UPRTCPeerTrack track, UPeerTrackScore score) {
    }

    @Override
    public void onMessage(String msg) {

    }
}
