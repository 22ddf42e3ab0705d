/*
 * Runs the callee side of a one-to-one video call, from ringing through answering to hang-up, on
 * top of CallBaseFragment and the shared CallContext. onCreateView builds the screen according to
 * the context's status: 0 starts ringing, 1 restores button states, and 3 rebuilds the in-call
 * screen with the running timer and both video views. Answering sends answerCall, stores the room,
 * server and bitrates from the reply and joins the RTC room. Refusal and hang-up each set status 4
 * before their request, so only the first one proceeds, and both close the activity after the
 * server replies. The camera buttons come in two sets, chosen by whether the RTC client has
 * joined.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewbinding.ViewBinding;

import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uya.capacitor.common.utils.CallSoundUtils;
import com.sydezo.uya.capacitor.uprtc.plugin.R;
import com.sydezo.uya.capacitor.uprtc.plugin.databinding.FragmentVideoCalleeBinding;
import com.sydezo.uya.capacitor.uprtc.plugin.model.CallContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;
import com.getcapacitor.JSObject;

import org.webrtc.RendererCommon;

public class VideoCalleeFragment extends CallBaseFragment {
    /**
     * Class.toString() yields the class name prefixed with "class ", and that whole string is the
     * log tag.
     */
    private static final String TAG = VideoCalleeFragment.class.toString();


    public VideoCalleeFragment(CallContext context) {
        super(context);
    }

    @Override
    protected ViewBinding inflateBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentVideoCalleeBinding.inflate(inflater, container, false);
    }

    /**
     * A revoked call is handled the same way as a missed call.
     */
    @Override
    public void onCallRevoked() {
        //  主叫取消通话

        onCallMissed();
    }

    /**
     * Both buttons stop responding so the cancel notice cannot be followed by an answer or refusal
     * during the one-second wait before finishing.
     */
    @Override
    public void onCallMissed() {
        //  主叫取消通话

        FragmentVideoCalleeBinding binding = (FragmentVideoCalleeBinding) this.binding;
        binding.callStatus.setText("对方已取消");
        binding.refuseBtn.setClickable(false);
        binding.answerBtn.setClickable(false);

        getHandler().postDelayed(this::finishAfterCancel, 1000);
    }

    @Override
    public void onPermissionDenied(String permission) {
        // Only a denied camera or microphone permission refuses the call, each with its own toast;
        // other permissions are ignored, and rejectCall's status guard stops a second refusal when
        // both are denied.
        if (permission.equals("android.permission.CAMERA")) {
            Toast.makeText(getContext(), "摄像机权限被拒绝，无法接听", Toast.LENGTH_LONG).show();
            rejectCall();
        } else if (permission.equals("android.permission.RECORD_AUDIO")) {
            Toast.makeText(getContext(), "麦克风权限被拒绝，无法接听", Toast.LENGTH_LONG).show();
            rejectCall();
        }
    }

    @Override
    public void onCallStarted() {
        super.onCallStarted();

        // Redrawn after the base has handled the start, so the buttons match whether the RTC
        // client is joined at that point.
        updateCameraButtons((FragmentVideoCalleeBinding) binding);
    }

    @Override
    protected void onPeerViewClick(PeerSlot peerSession) {
        FragmentVideoCalleeBinding binding = (FragmentVideoCalleeBinding) this.binding;
        // The bottom layout's visibility alone decides the direction, and the timer and
        // float-window button follow it, so the three always show or hide together.
        if (binding.callingBottomLayout.getVisibility() == View.VISIBLE) {
            binding.callingBottomLayout.setVisibility(View.GONE);
            callTimer.setVisibility(View.GONE);
            binding.floatWinBtn.setVisibility(View.GONE);
        } else {
            binding.callingBottomLayout.setVisibility(View.VISIBLE);
            callTimer.setVisibility(View.VISIBLE);
            binding.floatWinBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A hang-up notice ends the call through the same guarded hang-up path.
     */
    @Override
    public void onCallHungUp() {
        hangUp();
    }

    @Override
    protected void setPanelVisibility(int status) {
        FragmentVideoCalleeBinding binding = (FragmentVideoCalleeBinding) this.binding;
        // Only the small local preview is shown or hidden; the full-size remote view is left
        // alone.
        binding.cameraSmallPreviewLayout.setVisibility(status);
    }

    @Override
    public void toggleCamera() {
        // The base changes the camera flag first; the buttons are then redrawn from the new value.
        super.toggleCamera();
        updateCameraButtons((FragmentVideoCalleeBinding) binding);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        FragmentVideoCalleeBinding binding = (FragmentVideoCalleeBinding) this.binding;

        setBlurredBackground(root, callContext.other().getAvatar());
        binding.callName.setText(callContext.other().getName());
        showAvatarFull(callContext.other().toAvatar(getContext()), binding.callAvatar);

        // Both camera button pairs get listeners; updateCameraButtons treats the ones ending in 1
        // as the pre-join set, and each pair runs the same action.
        binding.answerBtn.setOnClickListener(this::onConnectClick);
        binding.refuseBtn.setOnClickListener(this::onRejectClick);
        binding.hangupBtn.setOnClickListener(this::onHangupClick);
        binding.cameraSwitchBtn.setOnClickListener(this::onSwitchCameraClick);
        binding.cameraSwitchBtn1.setOnClickListener(this::onWaitingSwitchCameraClick);
        binding.cameraEnableBtn.setOnClickListener(this::onToggleCameraClick);
        binding.cameraEnableBtn1.setOnClickListener(this::onWaitingToggleCameraClick);
        binding.micBtn.setOnClickListener(this::onMicClick);
        binding.loudspeakerBtn.setOnClickListener(this::onLoudspeakerClick);
        binding.floatWinBtn.setOnClickListener(this::onFloatWinClick);
        binding.shareDesktopBtn.setOnClickListener(this::onScreenShareClick);

        // With status 3 the screen is built straight into the in-call state; setBase takes the
        // stored start time, so the timer shows the elapsed time rather than restarting from zero.
        if (callContext.getStatus() == 3) {
            binding.waitingBottomLayout.setVisibility(View.GONE);
            binding.callingBottomLayout.setVisibility(View.VISIBLE);
            binding.callStatus.setText("正在通话");
            callTimer.setVisibility(View.VISIBLE);
            callTimer.setBase(callContext.getStartTime());
            callTimer.start();

            updateMicButton(callContext.isMicEnable(), root);
            // The speaker routing is reapplied through the call service before the speaker button
            // is drawn from the stored flag.
            getCallService().applySpeakerSetting(getContext());

            updateSpeakerButton(callContext.isLoudspeakerOpen(), root);
            updateCameraButtons(binding);

            PeerSlot peerSession = getPeerSession();
            if(peerSession != null && peerSession.getVideoTrack() != null){
                // The local track goes into the small preview, and setZOrderOnTop puts its surface
                // above the full-size remote surface.
                peerSession.getVideoTrack().startPlay(getContext(), binding.cameraSmallPreviewLayout, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                peerSession.getVideoTrack().getSurfaceView().setZOrderOnTop(true);
            }

            PeerSlot otherSession = findPeer(callContext.other().getUserId());
            if (otherSession != null && otherSession.hasTrack()) {
                // A remote screen share takes priority over the camera track; the share is fitted
                // whole, while camera video fills the view and may be cropped.
                UPRTCPeerTrack playTrack = otherSession.getScreenTrack() != null ? otherSession.getScreenTrack() : otherSession.getVideoTrack();

                playTrack.startPlay(getContext(), binding.cameraPreviewLayout,
                        otherSession.getScreenTrack() != null ? RendererCommon.ScalingType.SCALE_ASPECT_FIT : RendererCommon.ScalingType.SCALE_ASPECT_FILL);

                //  Setup video layout
                playTrack.getSurfaceView().setOnClickListener(view -> onRemoteVideoClick(otherSession, view));
                // The name and avatar panel is hidden only once a remote video is playing.
                binding.userInfoPanel.setVisibility(View.GONE);
            }
        }

        // With status 1 only the button states are restored; ringing is not started again.
        if (callContext.getStatus() == 1) {
            updateCameraButtons(binding);
            updateMicButton(callContext.isMicEnable(), root);
            updateSpeakerButton(callContext.isLoudspeakerOpen(), root);
        }

        // Only status 0 advances to 1, rings and sets the waiting label, so later re-creations of
        // the view neither ring again nor reset the label.
        if (callContext.getStatus() == 0) {
            // 初始化会话状态
            callContext.setStatus(1);
            CallSoundUtils.playRingAndVibrator(getContext());

            binding.callStatus.setText("等待接听");
        }

        return root;
    }

    private void connectCall() {
        CallSoundUtils.stopRingAndVibrator();
        FragmentVideoCalleeBinding binding = (FragmentVideoCalleeBinding) this.binding;
        binding.callStatus.setText("正在连接");

        // The answer button is never re-enabled here: on failure the activity finishes two seconds
        // later, and on success the waiting layout holding it is hidden.
        binding.answerBtn.setClickable(false);

        getCallClient().answerCall(callContext.getCallId(), (res, success)->{
            if(res == null || !success){
                binding.callStatus.setText("连接失败");
                getHandler().postDelayed(this::finishAfterFailure, 2000);
                return;
            }

            callContext.setRoomId(res.getString("roomId"));
            callContext.setServerUrl(res.getString("serverUrl"));
            callContext.setMaxBitrate(res.getInteger("maxBitrate", 1000000));
            // The bitrates fall back to 1000000 and 500000 when the reply lacks them.
            callContext.setMinBitrate(res.getInteger("minBitrate", 500000));

            Log.d(TAG, callContext.getServerUrl() + " " + callContext.getRoomId() + " " +callContext.getCallee().getUserId());
            // The room is joined with the callee's user id, and the calling controls are shown
            // right after joinRoom returns.
            getRtcClient().joinRoom(callContext.getServerUrl(), callContext.getRoomId(), callContext.getCallee().getUserId());

            binding.waitingBottomLayout.setVisibility(View.GONE);
            binding.callingBottomLayout.setVisibility(View.VISIBLE);
        });
    }

    private void hangUp() {
        // Shares the status 4 guard with rejectCall, so only the first of a hang-up or a refusal
        // reaches the server and repeat taps return here.
        if(callContext.getStatus() >= 4){
            return;
        }

        callContext.setStatus(4);

        // Read before the request and handed to onCallEnded, which uses it to decide whether the
        // room must be left.
        boolean joined = getRtcClient().isJoined();

        FragmentVideoCalleeBinding binding = (FragmentVideoCalleeBinding) this.binding;
        binding.hangupBtn.setClickable(false);
        binding.callStatus.setText("正在结束");

        getCallClient().hangupCall(callContext.getCallId(), (res, success)->{
            onCallEnded(binding, joined, res, success);
        });
    }

    private void rejectCall() {
        // Status is set to 4 before refuseCall is sent, so a second permission denial or tap
        // arriving meanwhile returns at once.
        if(callContext.getStatus() >= 4){
            return;
        }

        callContext.setStatus(4);
        CallSoundUtils.stopRingAndVibrator();

        FragmentVideoCalleeBinding binding = (FragmentVideoCalleeBinding) this.binding;
        binding.callStatus.setText("拒绝接听");

        getCallClient().refuseCall(callContext.getCallId(), (res, success)->{
            onRejectResult(res, success);
        });
    }

    private void updateCameraButtons(FragmentVideoCalleeBinding binding) {
        // Before joining, only the small pre-join camera button is updated; after joining, only
        // the calling button and its label, so the other set keeps its last drawn state.
        if (!getRtcClient().isJoined()) {
            if (callContext.isCameraEnable()) {
                binding.cameraEnableBtn1.setBackgroundResource(R.drawable.call_bottom_side_small_btn_white_bg);
                binding.cameraEnableBtn1.setImageResource(R.drawable.video_enable_small);
            } else {
                binding.cameraEnableBtn1.setBackgroundResource(R.drawable.call_bottom_side_small_btn_bg);
                binding.cameraEnableBtn1.setImageResource(R.drawable.video_disable_small);
            }
        } else {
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
    }


    private void onSwitchCameraClick(View view) {
        flipCamera();
    }

    private void onWaitingSwitchCameraClick(View view) {
        flipCamera();
    }

    private void onToggleCameraClick(View view) {
        toggleCamera();
    }

    private void onWaitingToggleCameraClick(View view) {
        toggleCamera();
    }

    private void onLoudspeakerClick(View view) {
        // Both lines read the old flag. setLoudspeakerOn gets the new value first, then the flag is
        // stored. Swapping them would pass the old value.
        setLoudspeakerOn(!callContext.isLoudspeakerOpen());
        callContext.setLoudspeakerOpen(!callContext.isLoudspeakerOpen());
    }

    private void onMicClick(View view) {
        toggleMic();
    }

    private void onFloatWinClick(View view) {
        showFloatWin();
    }


    /**
     * Each of the four finish methods only closes the host activity; they are posted with delays
     * by the end, cancel, reject and failure paths.
     */
    private void finishAfterEnd(){
        getActivity().finish();
    }

    private void finishAfterCancel(){
        getActivity().finish();
    }

    private void finishAfterReject(){
        getActivity().finish();
    }

    private void finishAfterFailure(){
        getActivity().finish();
    }

    private void onConnectClick(View view){
        connectCall();
    }

    private void onRejectClick(View view){
        rejectCall();
    }

    private void onHangupClick(View view){
        hangUp();
    }

    private void onScreenShareClick(View view) {
        shareScreen();
    }

    /**
     * A tap on the remote video runs the same toggle of the calling controls as onPeerViewClick.
     */
    private void onRemoteVideoClick(PeerSlot peerSession, View view) {
        onPeerViewClick(peerSession);
    }

    /**
     * The reply and success flag are not consulted: the label changes, the room is left only if it
     * had been joined when hang-up began, status becomes 5 and the activity closes one second
     * later.
     */
    private void onCallEnded(FragmentVideoCalleeBinding binding, boolean joined, JSObject res, boolean success) {
        binding.callStatus.setText("通话结束");

        if(joined) {
            getRtcClient().exitRoom();
        }

        callContext.setStatus(5);

        getHandler().postDelayed(this::finishAfterEnd, 1000);
    }

    private void onRejectResult(JSObject res, boolean success) {
        // The refusal reply is ignored; the activity closes one second after it arrives, whatever
        // the outcome.
        getHandler().postDelayed(this::finishAfterReject, 1000);
    }
}
