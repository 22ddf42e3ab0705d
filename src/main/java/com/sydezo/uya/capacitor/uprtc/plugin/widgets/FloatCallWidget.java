/*
 * Shows a one-to-one call as a floating window and keeps it in step with RTC events. The
 * constructor inflates the view and calls setupPreview, which decides which video goes into the
 * large and small layouts and returns the window size. It then sets the status text or timer from
 * the call context and adds the view to the window manager. Media join and exit callbacks update
 * the peer slots stored in the service, rerun setupPreview and pass its size to updateLayout. The
 * call context, slot map and camera preview all live in the binder, so each method reads them
 * afresh instead of caching them.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydezo.uprtc.android.sdk.UCameraPreview;
import com.sydezo.uprtc.android.sdk.UPRTCClientHandler;
import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uprtc.android.sdk.model.UPeerTrackScore;
import com.sydezo.uya.capacitor.uprtc.plugin.R;
import com.sydezo.uya.capacitor.uprtc.plugin.RTCMainActivity;
import com.sydezo.uya.capacitor.uprtc.plugin.model.CallContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;
import com.sydezo.uya.capacitor.uprtc.plugin.service.CallService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.webrtc.RendererCommon;

import app.call2.AvatarLoader;

// 视频通话小窗
public class FloatCallWidget extends FloatWindow implements UPRTCClientHandler {
    /**
     * Context used to inflate views, start track playback, show toasts and launch the main
     * activity.
     */
    private final Context context;
    /**
     * Binder to the call service; it holds the call context, the peer slot map, the camera preview
     * and the RTC client that the handlers read and update.
     */
    private CallService.CallBinder callService;
    final ImageView avatarView;
    final Chronometer callChronometer;
    final TextView statusText;
    final ImageView micIcon;
    /**
     * Large video area, filled by the camera preview, the remote video, or my own video when there
     * is no remote video.
     */
    final ViewGroup cameraPreviewLayout;
    /**
     * Small inset that receives my own video only while a remote video fills the large area.
     */
    final ViewGroup smallPreviewLayout;

    public FloatCallWidget(Context context, CallService.CallBinder callService) {
        super(context);
        this.context = context;
        this.callService = callService;

        Size smallSize;

        contentView = LayoutInflater.from(context).inflate(R.layout.widget_float_video_view, null);
        CallContext callContext = this.callService.getCallContext();

        avatarView = contentView.findViewById(R.id.call_avatar);
        // Shows the other party's avatar; setupPreview hides it whenever it plays video from a
        // track.
        AvatarLoader.loadAvatar(context, callContext.other().toAvatar(context), avatarView, true, null);

        callChronometer = contentView.findViewById(R.id.call_chronometer);
        statusText = contentView.findViewById(R.id.call_status);
        micIcon = contentView.findViewById(R.id.mic_img);
        cameraPreviewLayout = contentView.findViewById(R.id.camera_preview_layout);
        smallPreviewLayout = contentView.findViewById(R.id.camera_small_preview_layout);

        // Must run before the window is sized, because the returned dp size depends on which
        // videos end up playing.
        smallSize = setupPreview();
        updateCallStatus();

        contentView.setOnTouchListener(this);

        // Converts the dp size to pixels and truncates; for example 90 dp at density 2.75 gives
        // 247.5, stored as 247.
        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, smallSize.getWidth(), context.getResources().getDisplayMetrics());
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, smallSize.getHeight(), context.getResources().getDisplayMetrics());
        windowManager.addView(contentView, layoutParams);
    }

    /**
     * 重置各 PeerSlot 上正在播放的 track 的渲染视图，并清除其点击事件。
     */
    private void restartPeerPlayback() {
        // Only video and screen tracks that are currently playing are handled; audio tracks and
        // stopped tracks are left alone, and each handled track is restarted with no layout before
        // setupPreview attaches tracks to this window.
        for (PeerSlot peer : callService.getPeerSlots().values()) {
            if (!peer.hasTrack()) continue;
            if (peer.getVideoTrack() != null && peer.getVideoTrack().isPlaying()) {
                if (peer.getVideoTrack().getSurfaceView() != null) {
                    // A clickable surface view would take the touches inside the window, so both
                    // its listener and its clickability are cleared.
                    peer.getVideoTrack().getSurfaceView().setOnClickListener(null);
                    peer.getVideoTrack().getSurfaceView().setClickable(false);
                }
                peer.getVideoTrack().startPlay(context, null);
            }
            if (peer.getScreenTrack() != null && peer.getScreenTrack().isPlaying()) {
                if (peer.getScreenTrack().getSurfaceView() != null) {
                    peer.getScreenTrack().getSurfaceView().setOnClickListener(null);
                    peer.getScreenTrack().getSurfaceView().setClickable(false);
                }
                peer.getScreenTrack().startPlay(context, null);
            }
        }
    }

    /**
     * Status 1 or lower hides the mic icon and timer and shows the calling text when role is 1, or
     * the waiting text otherwise; any higher status hides the text and starts the timer.
     */
    private void updateCallStatus() {
        // 更新通话状态
        CallContext callContext = callService.getCallContext();
        if (callContext.getStatus() <= 1) {
            micIcon.setVisibility(View.GONE);
            callChronometer.setVisibility(View.GONE);
            if (callContext.getRole() == 1) {
                statusText.setText("正在呼叫");
            } else {
                statusText.setText("等待接听");
            }
        } else {
            statusText.setVisibility(View.GONE);
            micIcon.setVisibility(View.VISIBLE);
            callChronometer.setVisibility(View.VISIBLE);
            // The start time is set from SystemClock.elapsedRealtime in onRoomJoined, the same
            // clock Chronometer uses for its base, so the timer counts from the moment the room
            // was joined.
            callChronometer.setBase(callContext.getStartTime());
            callChronometer.start();
        }
    }

    /**
     * Returns the window size in dp: 90x160 whenever some video is shown, and 70x100 when none is.
     */
    private Size setupPreview() {
        CallContext callContext = this.callService.getCallContext();
        Size smallSize = new Size(90, 160);
        // 本地视频预览小窗显示
        UCameraPreview cameraPreview = callService.getCameraPreview();
        // While the service holds a camera preview, it fills the large area and everything else is
        // skipped; onRoomJoined clears the preview after opening the local camera, which ends this
        // branch.
        if (cameraPreview != null) {
            cameraPreview.start(context, cameraPreviewLayout, RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
            return smallSize;
        }

        // 远端视频小窗显示
        // 先重置已有 track 的渲染视图，再设置到浮窗视图
        restartPeerPlayback();

        boolean remoteVideo = false;
        // The remote slot is looked up by the other party's user id; a screen track wins over the
        // camera, and the camera counts only while the slot's hasVideo flag is set, which
        // onMessage toggles.
        PeerSlot remotePeer = callService.getPeerSlot(callContext.other().getUserId());
        if (remotePeer != null && remotePeer.hasTrack()) {
            remoteVideo = true;
            if (remotePeer.getScreenTrack() != null) {
                remotePeer.getScreenTrack().startPlay(context, cameraPreviewLayout, RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            } else if (remotePeer.getVideoTrack() != null && remotePeer.hasVideo()) {
                remotePeer.getVideoTrack().startPlay(context, cameraPreviewLayout, RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            } else {
                remoteVideo = false;
            }
        }

        boolean showVideo = true;
        PeerSlot myPeer = callService.getPeerSlot(callContext.me().getUserId());
        // My camera track plays unless it is paused: into the small inset when remote video took
        // the large area, otherwise into the large area itself.
        if (myPeer != null && myPeer.getVideoTrack() != null && !myPeer.getVideoTrack().isPaused()) {
            ViewGroup myLayout = remoteVideo ? smallPreviewLayout : cameraPreviewLayout;
            myPeer.getVideoTrack().startPlay(context, myLayout, RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        } else {
            // Without my own video, something is shown only if remote video is.
            showVideo = remoteVideo;
        }
        // Example: the remote peer has only a mic track and my camera is paused, so remoteVideo
        // and showVideo are false, the timer, mic icon and avatar appear, and the size drops to
        // 70x100.
        setControlsVisible(!showVideo);
        if (!showVideo) {
            smallSize = new Size(70, 100);
        }

        return smallSize;
    }

    private void setControlsVisible(boolean visible) {
        // GONE, not INVISIBLE, so hidden controls take no space in the layout.
        int v = visible ? View.VISIBLE : View.GONE;
        callChronometer.setVisibility(v);
        micIcon.setVisibility(v);
        avatarView.setVisibility(v);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // 停止计时器
        if (callChronometer != null) {
            callChronometer.stop();
        }
    }

    @Override
    public void onFloatClick() {
        Intent backToMainIntent = new Intent(this.context, RTCMainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity; SINGLE_TOP reuses the main activity if it is already on top instead of
        // stacking a new one.
        backToMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backToMainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(backToMainIntent);
    }

    @Override
    public void onMessage(String message) {
        Gson gson = new Gson();
        JsonObject uiMsg = gson.fromJson(message, JsonObject.class);
        // The two camera actions set hasVideo on the remote slot, skipping my own id and peers
        // without a slot, and other actions are ignored; the layout is not redone here, so the
        // flag takes effect on the next setupPreview.
        String action = uiMsg.get("action").getAsString();
        switch (action) {
            case "yxCameraResume":{
                String peerId = uiMsg.get("peerId").getAsString();
                if (!this.callService.getMySlot().getUser().getUserId().equals(peerId) && this.callService.getPeerSlot(peerId) != null) {
                    this.callService.getPeerSlot(peerId).setHasVideo(true);
                }
            }
            break;
            case "yxCameraPause":{
                String peerId = uiMsg.get("peerId").getAsString();
                if (!this.callService.getMySlot().getUser().getUserId().equals(peerId) && this.callService.getPeerSlot(peerId) != null) {
                    this.callService.getPeerSlot(peerId).setHasVideo(false);
                }
            }
            break;
        }
    }

    @Override
    public void onRoomJoined(int ret) {
        String errMsg = null;
        // A non-zero ret means joining failed: 500 gets its own message, any other code is shown
        // in the text, then the call service is stopped and nothing else runs.
        if (ret != 0) {
            if (ret == 500) {
                errMsg = "地址错误或房间不存在";
            }
            else {
                errMsg = "系统错误 (" + ret + ")";
            }
            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
            this.callService.stopCallService();
            return;
        }

        statusText.setVisibility(View.GONE);

        CallContext callContext = this.callService.getCallContext();
        // Status 3 is above the threshold updateCallStatus uses to show the timer instead of the
        // status text.
        callContext.setStatus(3);

        // My slot is keyed by my user id, so the lookup by callContext.me() in setupPreview finds
        // it.
        PeerSlot myPeer = new PeerSlot();
        myPeer.setUser(callContext.me());
        myPeer.setSpeaking(true);
        this.callService.getPeerSlots().put(myPeer.getUser().getUserId(), myPeer);
        myPeer.setAudioTrack(this.callService.getRtcClient().openMic());

        callContext.setStartTime(SystemClock.elapsedRealtime());

        // 自己的视频流
        if (this.callService.getCameraPreview() != null) {
            // The local camera is opened only if a preview was running; clearing the preview stops
            // setupPreview from taking its early return, and the new track takes over the large
            // area.
            UPRTCPeerTrack localTrack = this.callService.openLocalCamera(this.context);
            this.callService.setCameraPreview(null);
            if (localTrack != null) {
                myPeer.setVideoTrack(localTrack);
                localTrack.startPlay(this.context, cameraPreviewLayout, RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            }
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
    public void onPeerTotalNum(int totalNum) {

    }

    @Override
    public void onPeerMediaJoined(UPRTCPeerTrack peerTrack) {
        // A track from a peer without a slot gets a new slot keyed by the track's peer id and
        // bound to the call context's other party.
        PeerSlot peer = this.callService.getPeerSlot(peerTrack.getPeerId());
        if (peer == null) {
            CallContext callContext = callService.getCallContext();
            peer = new PeerSlot();
            peer.setUser(callContext.other());
            callService.getPeerSlots().put(peerTrack.getPeerId(), peer);
        }
        switch (peerTrack.getDeviceType()) {
            case "mic":
                peer.setAudioTrack(peerTrack);
                // Audio is played at once, since it needs no view.
                peerTrack.startPlay();
                break;
            case "camera":
                peer.setVideoTrack(peerTrack);
                // Camera and screen tracks change what the window shows, so setupPreview reruns
                // and its size is passed to updateLayout.
                updateLayout(this.context, setupPreview(), null);
                break;
            case "desktop":
                peer.setScreenTrack(peerTrack);
                updateLayout(this.context, setupPreview(), null);
                break;
        }
    }

    @Override
    public void onPeerMediaExited(UPRTCPeerTrack peerTrack) {
        // 已经中断视频通话时忽略onPeerMediaExit事件
        if (!this.callService.getRtcClient().isJoined()) return;

        PeerSlot peer = this.callService.getPeerSlot(peerTrack.getPeerId());
        switch (peerTrack.getDeviceType()) {
            case "mic":
                peer.setAudioTrack(null);
                break;
            // Camera and desktop exits re-lay out the window. A mic exit just clears the slot.
            case "camera":
                peer.setVideoTrack(null);
                updateLayout(this.context, setupPreview(), null);
                break;
            case "desktop":
                peer.setScreenTrack(null);
                updateLayout(this.context, setupPreview(), null);
                break;
        }
    }

    @Override
    public void setStatusText(String message) {
        statusText.setText(message);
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
