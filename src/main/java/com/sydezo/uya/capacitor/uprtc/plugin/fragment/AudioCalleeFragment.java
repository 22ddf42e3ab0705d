/*
 * Runs the incoming audio-call screen: it shows the other party's name, avatar and blurred
 * background, wires the buttons, and sets up the layout from the status held in callContext.
 * Status 0 starts the ringtone and moves to 1, and status 3 restores the in-call controls with a
 * running timer. Answering sends the call id to the call client; on success the room id, server
 * URL and bitrates are stored in callContext and the RTC room is joined. Reject and hang-up both
 * set status 4 before calling the server, so any later reject or hang-up is ignored. Remote
 * cancel, revoke and hang-up notices, and a denied microphone permission, lead into these same
 * paths, and each path closes the activity after a short delay.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.fragment;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewbinding.ViewBinding;

import com.sydezo.uya.capacitor.common.utils.CallSoundUtils;
import com.sydezo.uya.capacitor.uprtc.plugin.databinding.FragmentAudioCalleeBinding;
import com.sydezo.uya.capacitor.uprtc.plugin.model.CallContext;
import com.getcapacitor.JSObject;

public class AudioCalleeFragment extends CallBaseFragment {

    /**
     * Class.toString() puts "class " before the full name; the result serves only as the log tag.
     */
    private static final String TAG = AudioCalleeFragment.class.toString();

    public AudioCalleeFragment(CallContext callContext) {
        super(callContext);
    }

    @Override
    protected ViewBinding inflateBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentAudioCalleeBinding.inflate(inflater, container, false);
    }

    @Override
    public void onCallRevoked() {
        // Uses the same teardown as onCallMissed below.
        onCallMissed();
    }

    @Override
    public void onCallMissed() {
        FragmentAudioCalleeBinding binding = (FragmentAudioCalleeBinding) this.binding;
        binding.callStatus.setText("对方已取消");
        // Disabling both buttons stops an answer or reject from starting during the 1000 ms before
        // the screen closes; the status is left unchanged.
        binding.refuseBtn.setClickable(false);
        binding.answerBtn.setClickable(false);
        getHandler().postDelayed(this::finishAfterCancel, 1000);
    }

    @Override
    public void onCallHungUp() {
        // A hang-up notice ends the call here too. hangUpCall ignores repeats once status reaches 4.
        hangUpCall();
    }

    @Override
    public void onPermissionDenied(String permission) {
        // Only RECORD_AUDIO is handled; any other denied permission falls through with no effect.
        switch (permission) {
            case Manifest.permission.RECORD_AUDIO:
                Toast.makeText(getContext(), "麦克风权限被拒绝，无法接听", Toast.LENGTH_LONG).show();
                // Without the microphone the call cannot be taken, so it is refused on the server
                // and the screen closes.
                rejectCall();
                break;
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstance) {
        View view = super.onCreateView(inflater, container, savedInstance);
        FragmentAudioCalleeBinding binding = (FragmentAudioCalleeBinding) this.binding;
        //块状背景
        setBlurredBackground(view, callContext.other().getAvatar());
        //名称
        binding.callName.setText(callContext.other().getName());
        //头像
        showAvatarFull(callContext.other().toAvatar(getContext()), binding.callAvatar);
        //接听
        binding.answerBtn.setOnClickListener(this::onConnectClick);
        //拒绝
        binding.refuseBtn.setOnClickListener(this::onRejectClick);
        //挂断
        binding.hangupBtn.setOnClickListener(this::onHangUpClick);
        //麦克风
        binding.micBtn.setOnClickListener(this::onMicClick);
        //扬声器
        binding.loudspeakerBtn.setOnClickListener(this::toggleLoudspeaker);
        //浮窗
        binding.floatWinBtn.setOnClickListener(this::onFloatWinClick);
        //通话中
        if (callContext.getStatus() == 3) {
            // Status 3 means the call is already running, so the answer/refuse controls are
            // swapped for the in-call ones.
            binding.waitingBottomLayout.setVisibility(View.GONE);
            binding.callingBottomLayout.setVisibility(View.VISIBLE);
            binding.callStatus.setText("正在通话");
            //通话计时器启动
            this.callTimer.setVisibility(View.VISIBLE);
            // The timer counts from the stored start time, not from when this view was built.
            this.callTimer.setBase(callContext.getStartTime());
            this.callTimer.start();
            //麦克风
            updateMicButton(callContext.isMicEnable(), view);
            // Speaker routing is applied again before the speaker button shows the stored flag.
            getCallService().applySpeakerSetting(getContext());
            //扬声器
            updateSpeakerButton(callContext.isLoudspeakerOpen(), view);
        }
        //呼叫中
        if (callContext.getStatus() == 1) {
            // Status 1 means ringing has already begun, so only the button states are restored and
            // the ringtone is not started again.
            updateMicButton(callContext.isMicEnable(), view);
            //扬声器
            updateSpeakerButton(callContext.isLoudspeakerOpen(), view);
        }

        //等待接听
        if (callContext.getStatus() == 0) {
            // Checks run in the order 3, 1, 0, so setting 1 here does not trigger the status-1
            // branch in this same pass. A later onCreateView then skips the ringtone.
            callContext.setStatus(1);
            CallSoundUtils.playRingAndVibrator(getContext());
            binding.callStatus.setText("等待接听");
        }
        return view;
    }

    private void onConnectClick(View view) {
        answerCall();
    }

    private void onRejectClick(View view) {
        rejectCall();
    }

    private void onHangUpClick(View view) {
        hangUpCall();
    }

    private void onMicClick(View view) {
        toggleMic();
    }

    private void onFloatWinClick(View view) {
        showFloatWin();
    }

    private void answerCall() {
        //禁用接听，按钮
        FragmentAudioCalleeBinding binding = (FragmentAudioCalleeBinding) this.binding;
        // The button stays disabled even on failure, because failure closes the screen.
        binding.answerBtn.setClickable(false);
        //更改状态
        binding.callStatus.setText("正在连接");
        //关闭铃声，震动
        CallSoundUtils.stopRingAndVibrator();
        //调用api
        getCallClient().answerCall(callContext.getCallId(), (object, success) -> {
            onCallResponse(binding, object, success);
        });
    }

    private void onCallResponse(FragmentAudioCalleeBinding binding, JSObject object, boolean success) {
        // A failed request or a null body shows failure text and closes after 2000 ms without
        // touching the status.
        if (!success || object == null) {
            binding.callStatus.setText("连接失败");
            getHandler().postDelayed(this::finishActivity, 2000);
            return;
        }
        //记录房间号
        callContext.setRoomId(object.getString("roomId"));
        //服务器地址
        callContext.setServerUrl(object.getString("serverUrl"));
        //服务器配置
        callContext.setMaxBitrate(object.getInteger("maxBitrate", 1000000));
        // A missing key falls back to the default, e.g. no "minBitrate" gives 500000.
        callContext.setMinBitrate(object.getInteger("minBitrate", 500000));
        //进入房间,我是被叫用自己的uid
        Log.d(TAG, callContext.getServerUrl() + " " + callContext.getRoomId() + " " + callContext.getCallee().getUserId());
        // The callee joins with its own user id from getCallee(), not with other().
        getRtcClient().joinRoom(callContext.getServerUrl(), callContext.getRoomId(), callContext.getCallee().getUserId());
        //变更菜单
        binding.waitingBottomLayout.setVisibility(View.GONE);
        // The status is not set to 3 here; only the bottom layout changes.
        binding.callingBottomLayout.setVisibility(View.VISIBLE);
    }

    //切换扬声器
    private void toggleLoudspeaker(View view) {
        // Both lines read the same old flag. For example, false calls setLoudspeakerOn(true) and
        // then stores true. Flipping the flag first would send the wrong value.
        setLoudspeakerOn(!callContext.isLoudspeakerOpen());
        callContext.setLoudspeakerOpen(!callContext.isLoudspeakerOpen());
    }

    private void finishActivity() {
        getActivity().finish();
    }

    private void rejectCall() {
        // Once a reject or hang-up has run, the status is 4 or higher and this returns at once.
        if (callContext.getStatus() >= 4) return;
        callContext.setStatus(4);
        //关闭铃声和振动
        CallSoundUtils.stopRingAndVibrator();
        //显示拒绝接听
        FragmentAudioCalleeBinding binding = (FragmentAudioCalleeBinding) this.binding;
        binding.callStatus.setText("拒绝接听");
        //调用api
        getCallClient().refuseCall(callContext.getCallId(), (object, success) -> {
            //显示1秒后退出
            getHandler().postDelayed(this::finishAfterReject, 1000);
        });

    }

    private void hangUpCall() {
        if (callContext.getStatus() >= 4) return;
        callContext.setStatus(4);
        //是否已进入房间
        boolean isJoined = getRtcClient().isJoined();
        //挂断按钮暂停使用
        FragmentAudioCalleeBinding binding = (FragmentAudioCalleeBinding) this.binding;
        // The button is never re-enabled, because the callback always closes the screen.
        binding.hangupBtn.setClickable(false);
        //显示正在结束
        binding.callStatus.setText("正在结束");
        //调用api
        getCallClient().hangupCall(callContext.getCallId(), (object, success) -> {
            onHangUpResult(binding, isJoined, object, success);
        });
    }

    /**
     * The success flag and the response body are ignored; every result leads to the same ending.
     */
    private void onHangUpResult(FragmentAudioCalleeBinding binding, boolean isJoined, JSObject object, boolean success) {
        //显示通话结束
        binding.callStatus.setText("通话结束");
        //如果成功进入过房间，离开
        if (isJoined) {
            //离开房间
            getRtcClient().exitRoom();
        }
        //显示1秒后退出
        this.callContext.setStatus(5);
        // Status 5 is set only after the room has been left.
        getHandler().postDelayed(this::finishDelayed, 1000);
    }

    private void finishDelayed() {
        // This, finishAfterCancel and finishAfterReject do the same as finishActivity; each
        // delayed path posts its own method reference.
        getActivity().finish();
    }

    private void finishAfterCancel() {
        getActivity().finish();
    }

    private void finishAfterReject() {
        getActivity().finish();
    }
}
