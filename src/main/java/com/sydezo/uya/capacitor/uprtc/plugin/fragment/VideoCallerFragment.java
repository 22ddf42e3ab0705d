/*
 * Runs the caller's side of a video call. onCreateView looks at the status in the shared
 * CallContext and takes one of three paths: it places a new call (status 0), restores a call
 * already in progress (status 3), or only shows the calling state (any other status). Placing a
 * call starts ringback, arms HangupTimer and sends callContact. The callback stores the server's
 * callId, room, server URL and bitrates into CallContext and moves the status to 1. Later events
 * (answered, started, refused, permission denied, remote hang-up) update the status text and
 * controls. A user or remote hang-up and a camera or microphone denial all go through hangUpCall,
 * which closes the activity once the server replies.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewbinding.ViewBinding;

import app.call2.HangupTimer;

import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uya.capacitor.common.utils.CallSoundUtils;
import com.sydezo.uya.capacitor.uprtc.plugin.R;
import com.sydezo.uya.capacitor.uprtc.plugin.databinding.FragmentVideoCallerBinding;
import com.sydezo.uya.capacitor.uprtc.plugin.model.CallContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;

import org.webrtc.RendererCommon;

public class VideoCallerFragment extends CallBaseFragment {

    /**
     * Ends the call at most once per CallContext: the status guard turns any later call into a
     * no-op. If no RTC room was joined, it stops the local timer and tone at once. If a room was
     * joined, it leaves the room only after the server answers hangupCall. In both cases it stores
     * status 5 and closes the activity after 1000 ms.
     */
    private void hangUpCall() {
        // status 4 = ending, 5 = ended
        if (callContext.getStatus() >= 4) return;
        // Status is set before the asynchronous hangupCall, so anything that re-enters while the
        // request is pending is blocked.
        callContext.setStatus(4);
        FragmentVideoCallerBinding binding = (FragmentVideoCallerBinding)this.binding;
        // Taps are blocked while the request is pending, and the button is not re-enabled here, so
        // it stays disabled for the rest of the screen's life.
        binding.hangupBtn.setClickable(false);
        // inCall is read once, before the request, and the callback reuses it. The result text and
        // the exitRoom decision therefore follow the state at hang-up time, not at reply time.
        boolean inCall = getRtcClient().isJoined();
        if (!inCall) {
            HangupTimer.cancelHangup();
            CallSoundUtils.stopDudu();
        }
        binding.callStatus.setText("正在结束");
        getCallClient().hangupCall(callContext.getCallId(), (res, ok)-> {
            binding.callStatus.setText(inCall ? "通话结束" : "未接通");
            if (inCall) getRtcClient().exitRoom();
            callContext.setStatus(5);
            // The delay keeps the final status text on screen for one second before the activity
            // closes.
            getHandler().postDelayed(() -> {getActivity().finish();}, 1000);
        });
    }

    @Override
    protected ViewBinding inflateBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentVideoCallerBinding.inflate(inflater, container, false);
    }

    public VideoCallerFragment(CallContext callContext) {
        super(callContext);
    }

    /**
     * Shows or hides the call controls as a group. The bottom bar's visibility decides the
     * direction, and all four views are set together so they never get out of step.
     */
    @Override
    protected void onPeerViewClick(PeerSlot peer) {
        FragmentVideoCallerBinding binding = (FragmentVideoCallerBinding) this.binding;
        if (binding.videoCallBottomLayout.getVisibility() == View.VISIBLE) {
            binding.videoCallBottomLayout.setVisibility(View.GONE);
            binding.videoCallBottomDefaultLayout.setVisibility(View.GONE);
            callTimer.setVisibility(View.GONE);
            binding.floatWinBtn.setVisibility(View.GONE);
        } else {
            binding.videoCallBottomLayout.setVisibility(View.VISIBLE);
            binding.videoCallBottomDefaultLayout.setVisibility(View.VISIBLE);
            callTimer.setVisibility(View.VISIBLE);
            binding.floatWinBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPermissionDenied(String permission) {
        // Only camera and microphone denials end the call. Any other permission string matches no
        // case and is ignored.
        switch (permission) {
            case "android.permission.CAMERA":
                Toast.makeText(getContext(), "摄像机权限被拒绝，呼叫结束", Toast.LENGTH_LONG).show();
                hangUpCall();
                break;
            case "android.permission.RECORD_AUDIO":
                Toast.makeText(getContext(), "麦克风权限被拒绝，呼叫结束", Toast.LENGTH_LONG).show();
                hangUpCall();
                break;
        }
    }

    @Override
    public void onCallRefused(String peerId) {
        FragmentVideoCallerBinding binding = (FragmentVideoCallerBinding)this.binding;
        binding.callStatus.setText("对方忙暂时无法接听");
        // A refusal is shown as busy and closes the screen after 1 second. Status is left
        // unchanged and hangupCall is not sent.
        getHandler().postDelayed(() -> {getActivity().finish();}, 1000);
    }

    @Override
    public void onCallStarted() {
        // Runs after the base handling, then shows the control bar and syncs the camera button
        // with callContext.
        super.onCallStarted();
        FragmentVideoCallerBinding binding = (FragmentVideoCallerBinding)this.binding;
        binding.videoCallBottomLayout.setVisibility(View.VISIBLE);
        updateCameraButton(binding);
    }

    /**
     * Only reads cameraEnable and never changes it. It is called after a toggle, on call start and
     * on view creation so that the icon, background and label match the stored value.
     */
    private void updateCameraButton(FragmentVideoCallerBinding binding) {
        if (callContext.isCameraEnable()) {
            binding.cameraEnableBtn.setBackgroundResource(R.drawable.call_bottom_side_btn_white_bg);
            binding.cameraEnableBtn.setImageResource(R.drawable.video_enable);
            binding.cameraEnableText.setText("摄像头开");
        } else {
            binding.cameraEnableBtn.setBackgroundResource(R.drawable.call_bottom_side_btn_bg);
            binding.cameraEnableBtn.setImageResource(R.drawable.video_disable);
            binding.cameraEnableText.setText("摄像头关");
        }
    }

    @Override
    protected void setPanelVisibility(int visibility) {
        FragmentVideoCallerBinding binding = (FragmentVideoCallerBinding) this.binding;
        // Only the small local-preview container is affected. The remote video layout and the
        // controls keep their visibility.
        binding.cameraSmallPreviewLayout.setVisibility(visibility);
    }

    @Override
    public void toggleCamera() {
        // The base toggle runs first, so updateCameraButton shows whatever cameraEnable value it
        // left in callContext.
        super.toggleCamera();
        FragmentVideoCallerBinding binding = (FragmentVideoCallerBinding) this.binding;
        updateCameraButton(binding);
    }

    /**
     * Both lines negate the same stored value. Example: if loudspeakerOpen is false, the speaker
     * is turned on with true, then true is stored. The order matters: if the lines were swapped,
     * the second negation would read the new value and the stored flag would disagree with the
     * device.
     */
    private void toggleSpeaker(View v) {
        setLoudspeakerOn(!callContext.isLoudspeakerOpen());
        callContext.setLoudspeakerOpen(!callContext.isLoudspeakerOpen());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = super.onCreateView(inflater, container, savedInstanceState);
        FragmentVideoCallerBinding binding = (FragmentVideoCallerBinding)this.binding;

        // The header is always filled from the other party (other()), never from the local user.
        setBlurredBackground(viewRoot, callContext.other().getAvatar());
        binding.callName.setText(callContext.other().getName());
        showAvatarFull(callContext.other().toAvatar(getContext()), binding.callAvatar);

        binding.hangupBtn.setOnClickListener((v)-> { onHangUpClicked(v); });
        binding.cameraSwitchBtn.setOnClickListener((v) -> { onSwitchCameraClick(v); });
        binding.cameraEnableBtn.setOnClickListener((v) -> { onCameraClick(v); });
        binding.micBtn.setOnClickListener((v)-> { onMicClick(v); });
        binding.loudspeakerBtn.setOnClickListener((v)-> { toggleSpeaker(v); });
        binding.shareDesktopBtn.setOnClickListener((v)-> { onScreenShareClick(v); });
        binding.floatWinBtn.setOnClickListener(v -> onMinimizeClick(v));

        // status 0 = new outgoing call, 3 = call in progress
        if (callContext.getStatus() == 0) {
            // HangupTimer is armed with 70 before the request is sent. It is cancelled below if
            // the request fails, and in hangUpCall if no room was joined.
            binding.callStatus.setText("正在呼叫");
            startRingback(getContext());
            HangupTimer.scheduleHangup(getContext(), 70);
            // call kind 2 = video call
            getCallClient().callContact(callContext.other().getUserId(), 2,
                (res, ok)-> {
                // Success needs both ok and a non-null result. The bitrate fallbacks, 1,000,000
                // and 500,000, equal CallContext's field defaults, so a reply without these keys
                // leaves the values as they were.
                if (ok && res != null) {
                    callContext.setCallId(res.getString("callId"));
                    callContext.setRoomId(res.getString("roomId"));
                    callContext.setServerUrl(res.getString("serverUrl"));
                    callContext.setMaxBitrate(res.getInteger("maxBitrate", 1000 * 1000));
                    callContext.setMinBitrate(res.getInteger("minBitrate", 500 * 1000));
                    binding.callStatus.setText("等待对方接听");
                    // Hang-up becomes clickable here, once a callId exists for hangUpCall to send.
                    binding.hangupBtn.setClickable(true);
                    callContext.setStatus(1);
                } else {
                    // On failure the status stays 0 and no hangupCall is sent, because no callId
                    // exists yet. The screen closes after 2000 ms.
                    binding.callStatus.setText("呼叫失败");
                    HangupTimer.cancelHangup();
                    getHandler().postDelayed(()-> {getActivity().finish();}, 2000);
                }
                }
            );
        } else if (callContext.getStatus() == 3) {
                // Restores a call that is already running, for example when the screen is rebuilt.
                // The timer base comes from the stored startTime, so the elapsed time carries on
                // instead of restarting at zero.
                binding.callStatus.setText("正在通话");
                callTimer.setVisibility(View.VISIBLE);
                callTimer.setBase(callContext.getStartTime());
                callTimer.start();
                updateCameraButton(binding);
                binding.videoCallBottomLayout.setVisibility(View.VISIBLE);
                updateMicButton(callContext.isMicEnable(), viewRoot);

                getCallService().applySpeakerSetting(getContext());
                updateSpeakerButton(callContext.isLoudspeakerOpen(), viewRoot);
                // The local video plays in the small preview. setZOrderOnTop puts its SurfaceView
                // above the remote surface in cameraPreviewLayout so the preview is not covered.
                PeerSlot peer = getPeerSession();
                if (peer != null && peer.getVideoTrack() != null) {
                    peer.getVideoTrack().startPlay(getContext(), binding.cameraSmallPreviewLayout, 
                        RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    peer.getVideoTrack().getSurfaceView().setZOrderOnTop(true);
                }

                PeerSlot remote = findPeer(callContext.other().getUserId());
                // Screen shares use aspect-fit so the whole shared screen stays visible, while a
                // camera feed uses aspect-fill. Once remote video plays, the avatar panel is
                // hidden, and tapping the video toggles the controls.
                if (remote != null && remote.hasTrack()) {
                    // prefer the remote screen share over its camera
                    UPRTCPeerTrack playTrack = remote.getScreenTrack() != null ? remote.getScreenTrack() :
                                    remote.getVideoTrack();
                    playTrack.startPlay(getContext(), binding.cameraPreviewLayout, 
                        (remote.getScreenTrack() != null) ?
                            RendererCommon.ScalingType.SCALE_ASPECT_FIT :
                            RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    playTrack.getSurfaceView().setOnClickListener((v) -> { onRemoteVideoClick(remote, v); });
                    binding.userInfoPanel.setVisibility(View.GONE);
                }
            } else {
                // Covers every status other than 0 and 3, such as 1 after callContact succeeded.
                // It re-arms the timer and refreshes the buttons, but does not send another
                // callContact.
                binding.callStatus.setText("正在呼叫");
                HangupTimer.scheduleHangup(getContext(), 70);
                updateCameraButton(binding);
                updateMicButton(callContext.isMicEnable(), viewRoot);
            }

        return viewRoot;
    }

    @Override
    public void onCallAnswered() {
        FragmentVideoCallerBinding binding = (FragmentVideoCallerBinding)this.binding;
        // Only changes the text. The layout changes wait for onCallStarted.
        binding.callStatus.setText("已接听，正在连接");
    }

    @Override
    public void onCallHungUp() {
        // A remote hang-up uses the same path as the button. If a local hang-up already set status
        // 4 or higher, this call returns without doing anything.
        hangUpCall();
    }

    private void onHangUpClicked(View v) { hangUpCall(); }

    private void onSwitchCameraClick(View v) { flipCamera(); }

    private void onCameraClick(View v) { toggleCamera(); }

    private void onMicClick(View v) { toggleMic(); }

    private void onScreenShareClick(View v) { shareScreen(); }

    private void onMinimizeClick(View v) { showFloatWin(); }

    /**
     * The peer is passed on, but onPeerViewClick decides only from the bottom bar's current
     * visibility.
     */
    private void onRemoteVideoClick(PeerSlot peer, View v) { onPeerViewClick(peer); }

}
