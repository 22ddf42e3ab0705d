/*
 * Shows the incoming-call screen for a group conversation and handles the callee's answer or
 * refusal through the shared ConvoContext. onCreateView fills the header from the context's master
 * member, lists the other members, wires both buttons and starts ringing on first display.
 * Answering sends answerCall, copies the room, server and bitrates from the reply into the context
 * and hands off to RTCMainActivity.startVideoCall. Refusing, including after a denied microphone
 * permission, and a cancel notice both close the activity one second later.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewbinding.ViewBinding;

import com.sydezo.uya.capacitor.common.utils.CallSoundUtils;
import com.sydezo.uya.capacitor.uprtc.plugin.RTCMainActivity;
import com.sydezo.uya.capacitor.uprtc.plugin.databinding.FragmentConvoWaitingBinding;
import com.sydezo.uya.capacitor.uprtc.plugin.model.ConvoContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;

public class ConvoWaitingFragment extends BaseFragment {
    //  被叫会话上下文
    protected ConvoContext context;

    public ConvoWaitingFragment(ConvoContext context) {
        this.context = context;
    }

    @Override
    protected ViewBinding inflateBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentConvoWaitingBinding.inflate(inflater, container, false);
    }

    @Override
    public void onCallRevoked() {
        //  主叫取消通话
        onCallMissed();
    }

    @Override
    public void onCallMissed() {
        //  主叫取消通话

        FragmentConvoWaitingBinding binding = (FragmentConvoWaitingBinding) this.binding;
        // Both buttons stop responding, so no answer or refusal can fire during the one-second
        // wait before the activity finishes.
        binding.callStatus.setText("对方已取消");
        binding.refuseBtn.setClickable(false);
        binding.answerBtn.setClickable(false);

        getHandler().postDelayed(this::closeOnCancelled, 1000);
    }

    @Override
    public void onPermissionDenied(String permission) {
        // Only a denied microphone permission matters here, and it becomes a refusal of the call;
        // any other permission is ignored.
        if (permission.equals("android.permission.RECORD_AUDIO")) {
            Toast.makeText(getContext(), "麦克风权限被拒绝，无法接听", Toast.LENGTH_LONG).show();
            rejectCall();
        }
    }

    @Override
    protected PeerSlot getPeerSession() {
        return null;
    }

    @Override
    protected PeerSlot findPeer(String userId) {
        return null;
    }

    protected void acceptCall() {
        FragmentConvoWaitingBinding binding = (FragmentConvoWaitingBinding) this.binding;
        // Disabled while the request is pending, so a double tap sends one answerCall; the
        // callback re-enables it whatever the outcome.
        binding.answerBtn.setClickable(false);

        CallSoundUtils.stopRingAndVibrator();

        getCallClient().answerCall(context.getCallId(), (res, success)->{
            binding.answerBtn.setClickable(true);
            // On a missing reply or a failure nothing else happens: the screen stays up and the
            // button is usable again.
            if (res == null || !success) {
                return;
            }

            context.setRoomId(res.getString("roomId"));
            context.setServerUrl(res.getString("serverUrl"));
            // The bitrates fall back to 1000000 and 500000 when the reply lacks them.
            context.setMaxBitrate(res.getInteger("maxBitrate", 1000000));
            context.setMinBitrate(res.getInteger("minBitrate", 500000));
            context.setStatus(2);

            ((RTCMainActivity) getActivity()).startVideoCall();
        });
    }

    protected void rejectCall() {
        // Status 4 is set before the request, so a second tap or a permission denial arriving
        // meanwhile returns here without sending another refusal.
        if(context.getStatus() >= 4){
            return;
        }

        context.setStatus(4);

        FragmentConvoWaitingBinding binding = (FragmentConvoWaitingBinding) this.binding;
        binding.refuseBtn.setClickable(false);

        // The reply is not inspected: ringing stops and the activity closes one second later
        // either way.
        getCallClient().refuseGroupCall(context.getCallId(), (res, success)->{
            CallSoundUtils.stopRingAndVibrator();

            getHandler().postDelayed(this::closeAfterReject, 1000);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        FragmentConvoWaitingBinding binding = (FragmentConvoWaitingBinding) this.binding;

        setBlurredBackground(root, context.master().getAvatar());
        binding.callName.setText(context.master().getName());
        showAvatarFull(context.master().toAvatar(getContext()), binding.callAvatar);

        // 列出除主叫外的其他成员
        StringBuilder names = new StringBuilder();
        // Index 0 is skipped and the separator goes only between entries, so members [A, B, C]
        // give "B，C"; with one member or none the text is empty.
        int memberCount = context.getMembers().size();
        for (int i = 1; i < memberCount; i ++){
            names.append(context.getMembers().get(i).getName());

            if(i != memberCount - 1){
                names.append("，");
            }
        }
        binding.memberNames.setText(names.toString());

        binding.answerBtn.setOnClickListener(this::onAcceptClick);
        binding.refuseBtn.setOnClickListener(this::onRejectClick);

        // Only status 0 advances to 1 and rings, so recreating the view later does not ring again.
        if(context.getStatus() == 0){
            context.setStatus(1);

            CallSoundUtils.playRingAndVibrator(getContext());
        }

        return root;
    }

    private void onAcceptClick(View view){
        acceptCall();
    }

    private void onRejectClick(View view){
        rejectCall();
    }

    private void closeOnCancelled(){
        getActivity().finish();
    }

    private void closeAfterReject(){
        getActivity().finish();
    }
}
