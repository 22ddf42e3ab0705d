/*
 * Runs the outgoing audio-call screen. With status 0 it shows calling text, starts the ringback
 * tone, schedules an automatic hang-up with HangupTimer, and sends callContact. On success,
 * onCallResponse stores the call id, room id, server URL and bitrates and sets status 1. Status 3
 * restores a running call with its timer; any other status only restores the mic button and
 * schedules the hang-up again. The hang-up button, a remote hang-up and a denied microphone
 * permission all go through hangUpCall, which is guarded by status 4. It leaves the room if
 * joined, sets status 5 and closes the screen.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.fragment;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewbinding.ViewBinding;

import com.sydezo.uya.capacitor.common.utils.CallSoundUtils;
import com.sydezo.uya.capacitor.uprtc.plugin.databinding.FragmentAudioCallerBinding;
import com.sydezo.uya.capacitor.uprtc.plugin.model.CallContext;
import com.getcapacitor.JSObject;

import app.call2.HangupTimer;

public class AudioCallerFragment extends CallBaseFragment {

    public AudioCallerFragment(CallContext callContext) {
        super(callContext);
    }

    @Override
    protected ViewBinding inflateBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentAudioCallerBinding.inflate(inflater, container, false);
    }

    @Override
    public void onCallAnswered() {
        //显示对方已接听
        ((FragmentAudioCallerBinding) this.binding).callStatus.setText("已接听，正在连接");
    }

    @Override
    public void onPermissionDenied(String permission) {
        switch (permission) {
            // Only RECORD_AUDIO is handled; any other denied permission has no effect.
            case Manifest.permission.RECORD_AUDIO:
                Toast.makeText(getContext(), "麦克风权限被拒绝，呼叫结束", Toast.LENGTH_LONG).show();
                // The caller cannot refuse its own call, so a missing microphone ends it through
                // the hang-up path.
                hangUpCall();
                break;
        }
    }

    /**
     * A refusal is shown as busy. The screen closes after 1000 ms and the status is not
     * changed.
     */
    @Override
    public void onCallRefused(String peerId) {
        //显示对方忙暂时无法接听
        ((FragmentAudioCallerBinding) binding).callStatus.setText("对方忙暂时无法接听");
        //显示1秒后退出
        getHandler().postDelayed(this::finishAfterBusy, 1000);
    }

    @Override
    public void onCallHungUp() {
        // A remote hang-up uses the same guarded path as the button.
        hangUpCall();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstance
    ) {
        View view = super.onCreateView(inflater, container, savedInstance);
        //初始化ui，按钮监听
        FragmentAudioCallerBinding binding = (FragmentAudioCallerBinding) this.binding;
        //块状背景
        setBlurredBackground(view, callContext.other().getAvatar());
        //名称
        binding.callName.setText(callContext.other().getName());
        //头像
        showAvatarFull(callContext.other().toAvatar(getContext()), binding.callAvatar);
        //挂断
        binding.hangupBtn.setOnClickListener(this::onHangUpClick);
        //麦克风
        binding.micBtn.setOnClickListener(this::onMicClick);
        //扬声器
        binding.loudspeakerBtn.setOnClickListener(this::toggleLoudspeaker);
        //浮窗
        binding.floatWinBtn.setOnClickListener(this::onFloatWinClick);

        //主呼发起呼叫
        if (callContext.getStatus() == 0) {
            binding.callStatus.setText("正在呼叫");
            //等待音
            startRingback(getContext());
            // hangUpCall before the room is joined, or a failed onCallResponse, cancels this with
            // cancelHangup.
            HangupTimer.scheduleHangup(getContext(), 70);
            //发请求
            getCallClient().callContact(callContext.other().getUserId(), 1, (object, success) -> {
                onCallResponse(binding, object, success);
            });

        } else if (this.callContext.getStatus() == 3) {
            binding.callStatus.setText("正在通话");
            //通话计时器启动
            this.callTimer.setVisibility(View.VISIBLE);
            // The timer counts from the stored call start, not from when this view was built.
            this.callTimer.setBase(callContext.getStartTime());
            this.callTimer.start();
            //麦克风
            updateMicButton(callContext.isMicEnable(), view);
            getCallService().applySpeakerSetting(getContext());
            //扬声器
            updateSpeakerButton(callContext.isLoudspeakerOpen(), view);
        } else {
            // This covers every status other than 0 and 3. No request or ringback starts here, but
            // the automatic hang-up is scheduled again.
            binding.callStatus.setText("正在呼叫");
            //麦克风
            updateMicButton(callContext.isMicEnable(), view);
            HangupTimer.scheduleHangup(getContext(), 70);
        }
        return view;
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

    private void toggleLoudspeaker(View view) {
        // Both lines read the same old flag: on true, speaker is turned off, then false is stored.
        setLoudspeakerOn(!callContext.isLoudspeakerOpen());
        //切换标记
        callContext.setLoudspeakerOpen(!callContext.isLoudspeakerOpen());
    }

    private void finishActivity() {
        getActivity().finish();
    }

    private void finishAfterHangUp() {
        getActivity().finish();
    }

    private void finishAfterBusy() {
        getActivity().finish();
    }

    private void hangUpCall() {
        // A repeated hang-up from the button, a remote notice or permission denial returns here
        // once the status is 4 or higher.
        if (callContext.getStatus() >= 4) return;
        callContext.setStatus(4);
        //挂断按钮暂停使用
        FragmentAudioCallerBinding binding = (FragmentAudioCallerBinding) this.binding;
        binding.hangupBtn.setClickable(false);
        //是否已进入房间
        boolean isJoined = getRtcClient().isJoined();
        // Before the room is joined, the pending automatic hang-up and the tone still need
        // stopping.
        if (!isJoined) {
            HangupTimer.cancelHangup();
            CallSoundUtils.stopDudu();
        }
        //显示正在结束
        binding.callStatus.setText("正在结束");
        //调用api
        getCallClient().hangupCall(callContext.getCallId(), (object, success) -> {
            onHangUpResult(binding, isJoined, object, success);
        });
    }

    private void onHangUpResult(FragmentAudioCallerBinding binding, boolean isJoined, JSObject object, boolean success) {
        //显示通话结束
        binding.callStatus.setText(isJoined ? "通话结束" : "未接通");
        //如果成功进入过房间，离开
        if (isJoined) {
            //离开房间
            getRtcClient().exitRoom();
        }
        //显示1秒后退出
        this.callContext.setStatus(5);
        // Every result, success or not, closes the screen after 1000 ms.
        getHandler().postDelayed(this::finishAfterHangUp, 1000);
    }

    private void onCallResponse(FragmentAudioCallerBinding binding, JSObject object, boolean success) {
        // On failure the automatic hang-up is cancelled and the screen closes after 2000 ms;
        // status stays 0.
        if (!success || object == null) {
            binding.callStatus.setText("呼叫失败");
            HangupTimer.cancelHangup();
            getHandler().postDelayed(this::finishActivity, 2000);
            return;
        }
        //设置callId
        callContext.setCallId(object.getString("callId"));
        //房间号
        callContext.setRoomId(object.getString("roomId"));
        //服务器地址
        callContext.setServerUrl(object.getString("serverUrl"));
        //服务器配置
        callContext.setMaxBitrate(object.getInteger("maxBitrate", 1000000));
        // A missing bitrate key falls back to the default, e.g. 1000000 for maxBitrate.
        callContext.setMinBitrate(object.getInteger("minBitrate", 500000));
        //显示等待对方接听
        binding.callStatus.setText("等待对方接听");
        //enable挂断按钮
        binding.hangupBtn.setClickable(true);
        // Status 1 is set only after all server values are stored.
        callContext.setStatus(1);
    }

}
