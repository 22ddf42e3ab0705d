/*
 * One-to-one call screen that records the user's choices in a shared CallContext: status, mic,
 * camera, loudspeaker and camera facing. Before the room is joined the camera runs as a standalone
 * preview held by the call service. Once joined, releaseCameraPreview turns it into a client track
 * on the local slot, shown in the small preview. onCreateView gets a proximity sensor from the
 * service, which delivers headset and loudspeaker callbacks; onCallStarted and resumeCall read
 * that sensor, so they need the view created first. Camera pause and resume are sent to the room
 * as JSON messages and applied to the remote slot's hasVideo flag on receipt.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sydezo.uprtc.android.sdk.UAudioConstraints;
import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uprtc.android.sdk.model.UCameraInfo;
import com.sydezo.uya.capacitor.common.AudioPlayProximitySensor;
import com.sydezo.uya.capacitor.common.utils.CallSoundUtils;
import com.sydezo.uya.capacitor.uprtc.plugin.R;
import com.sydezo.uya.capacitor.uprtc.plugin.databinding.FragmentVideoCalleeBinding;
import com.sydezo.uya.capacitor.uprtc.plugin.databinding.FragmentVideoCallerBinding;
import com.sydezo.uya.capacitor.uprtc.plugin.model.CallContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.call2.CameraSelector2;

import org.webrtc.RendererCommon;

public abstract class CallBaseFragment extends BaseFragment {
    private static final String logTag = CallBaseFragment.class.toString();
    /**
     * Shared state for the current call, set by one of the constructors.
     */
    protected CallContext callContext = null;
    /**
     * Clickable only while no headset is connected; see onHeadsetChanged.
     */
    private ImageButton loudspeakerButton;
    /**
     * Obtained from the service in onCreateView.
     */
    private AudioPlayProximitySensor proximitySensor = null;

    public CallBaseFragment() {
        callContext = getCallService().getCallContext();
    }

    public CallBaseFragment(CallContext callContext) {
        this.callContext = callContext;
    }

    /**
     * Loudspeaker listener from the proximity sensor. It records the state and redraws the button
     * but does not reroute audio itself.
     */
    private void setLoudspeakerState(boolean open) {
        callContext.setLoudspeakerOpen(open);
        updateSpeakerButton(open, null);
    }

    /**
     * Posted with a one-second delay from onCreateView when setHeadsetListener returns true.
     */
    private void disableLoudspeakerButton() {
        loudspeakerButton.setClickable(false);
    }

    /**
     * Connecting a headset disables the loudspeaker button and takes audio off the speaker.
     * Disconnecting re-enables the button and turns the speaker on. The context records the same
     * value.
     */
    private void onHeadsetChanged(boolean isConnect) {
        loudspeakerButton.setClickable(!isConnect);
        switchSpeaker(!isConnect);
        updateSpeakerButton(!isConnect, null);
        callContext.setLoudspeakerOpen(!isConnect);
    }

    public void shareScreen() {
        prepareScreenShare();
    }

    /**
     * @return true 已恢复麦克风, false 已暂停麦克风
     */
    @Override
    protected boolean toggleMic() {
        // Unlike the base version, the mic track stays on the slot and is only paused or resumed.
        // The new state is mirrored into callContext. The local slot must already hold an audio
        // track.
        PeerSlot slot = getPeerSession();
        UPRTCPeerTrack track = slot.getAudioTrack();
        if (track.isPaused()) {
            track.resume();
            updateMicButton(true, null);
            callContext.setMicEnable(true);
            return true;
        } else {
            track.pause();
            updateMicButton(false, null);
            callContext.setMicEnable(false);
            return false;
        }
    }

    @Override
    public void onCallStarted() {
        // Marks the call as started and records its start on the elapsed-realtime clock, the same
        // clock the chronometer is based on.
        callContext.setStatus(3);
        callContext.setStartTime(SystemClock.elapsedRealtime());

        // Builds the local slot, marks it as speaking and registers it under the local user's id.
        // Calls of any kind other than 1 also bind it to the small preview layout.
        PeerSlot slot = new PeerSlot();
        slot.setUser(callContext.me());
        slot.setSpeaking(true);
        if (callContext.getCallKind() != 1) {
            slot.setView(getView().findViewById(R.id.camera_small_preview_layout));
        }

        getPeerMap().put(slot.getUser().getUserId(), slot);

        // The speaker is turned on only for calls of a kind other than 1 with no headset;
        // otherwise the speaker and button end up off.
        if (callContext.getCallKind() != 1 && !(proximitySensor.isHeadsetConnect())) {
            Log.d(logTag, "switchSpeaker true");
            switchSpeaker(true);
            callContext.setLoudspeakerOpen(true);
            updateSpeakerButton(true, null);
        } else {
            Log.d(logTag, "switchSpeaker false");
            switchSpeaker(true);
            switchSpeaker(false);
            callContext.setLoudspeakerOpen(false);
            updateSpeakerButton(false, null);
        }

        openMicrophone();

        // If a pre-call preview is running, the camera is handed to the client. The resulting
        // video track plays in the small preview with fit scaling, and its surface is drawn on top
        // of the other video surfaces.
        if (cameraPreview != null) {
            releaseCameraPreview();
            slot.getVideoTrack().startPlay(getContext(), (ViewGroup) slot.getView(), RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            slot.getVideoTrack().getSurfaceView().setZOrderOnTop(true);
        }

        TextView status = getView().findViewById(R.id.call_status);
        status.setText("正在通话");
    }

    @Override
    public void startCameraPreview() {
        // Calls of kind 1 get no camera preview at all.
        if (callContext.getCallKind() == 1) {
            return;
        }

        // Reuses the preview already held by the service. If there is none, it creates a 640x360
        // one facing the side recorded in the context and stores it back in the service.
        cameraPreview = getCallService().getCameraPreview();
        if (cameraPreview == null) {
            UCameraInfo cameraInfo = CameraSelector2.selectCamera(getContext(), callContext.isFront(), 640, 360);
            cameraPreview = getRtcClient().cameraPreview(getContext(), cameraInfo);
            getCallService().setCameraPreview(cameraPreview);
        }

        // Role 1 uses the caller binding and any other role uses the callee binding, so the
        // binding created by inflateBinding must match the role.
        if (callContext.getRole() == 1) {
            cameraPreview.start(getContext(), ((FragmentVideoCallerBinding) binding).cameraPreviewLayout, RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
        } else {
            cameraPreview.start(getContext(), ((FragmentVideoCalleeBinding) binding).cameraPreviewLayout, RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
        }
        callContext.setCameraEnable(true);
    }

    /**
     * Resuming turns the speaker on, whatever its earlier state, unless a headset is connected.
     */
    @Override
    public void resumeCall() {
        super.resumeCall();
        if (!proximitySensor.isHeadsetConnect()) {
            switchSpeaker(true);
            callContext.setLoudspeakerOpen(true);
        }
    }

    public void toggleCamera() {
        // In a joined room, an existing video track is paused or resumed, and the new state is
        // broadcast so the other side can update hasVideo in onMessage. With no track yet, the
        // preview is converted into one and shown small. Outside a room, the preview is closed or
        // started instead.
        if (getRtcClient().isJoined()) {
            PeerSlot slot = getPeerSession();
            if (slot.getVideoTrack() != null) {
                // True when the track was paused before this toggle, so the message names the
                // state the camera is moving to.
                boolean resume = slot.getVideoTrack().isPaused();
                if (resume) {
                    slot.getVideoTrack().resume();
                } else {
                    slot.getVideoTrack().pause();
                }
                callContext.setCameraEnable(!slot.getVideoTrack().isPaused());

                Gson gson = new Gson();
                Map message = new HashMap();
                message.put("peerId", slot.getUser().getUserId());
                message.put("action", resume ? "yxCameraResume" : "yxCameraPause");
                getRtcClient().sendMessage(gson.toJson(message));
            } else {
                releaseCameraPreview();
                // openVideo
                slot.setView(getView().findViewById(R.id.camera_small_preview_layout));
                slot.getVideoTrack().startPlay(getContext(), (ViewGroup) slot.getView(), RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                slot.getVideoTrack().getSurfaceView().setZOrderOnTop(true);
                callContext.setCameraEnable(true);
            }
        } else {
            if (callContext.isCameraEnable()) {
                getRtcClient().closeCamera();
                cameraPreview.close();
                cameraPreview = null;
                getCallService().setCameraPreview(null);
                callContext.setCameraEnable(false);
            } else {
                startCameraPreview();
            }
        }
    }

    public void flipCamera() {
        // Ignored while the camera is disabled. In a room the client switches to the opposite side
        // before the flag flips. Before joining, the flag flips first because startCameraPreview
        // reads isFront to choose the new camera.
        if (!this.callContext.isCameraEnable()) return;
        if (getRtcClient().isJoined()) {
            switchCamera(!this.callContext.isFront());
            this.callContext.setFront(!this.callContext.isFront());
        } else {
            if (this.cameraPreview != null) {
                this.callContext.setFront(!this.callContext.isFront());
                cameraPreview.close();
                cameraPreview = null;
                getCallService().setCameraPreview(null);
                startCameraPreview();
            }
        }
    }

    /**
     * Expects a JSON object with a string "action". Camera actions set hasVideo on the sending
     * peer's slot, and messages naming the local user, or a peer with no slot yet, are ignored.
     */
    @Override
    public void onMessage(String msg) {
        super.onMessage(msg);
        Gson gson = new Gson();
        JsonObject message = gson.fromJson(msg, JsonObject.class);
        switch (message.get("action").getAsString()) {
            case "yxCameraResume":
                String peerId = message.get("peerId").getAsString();
                if (!getPeerSession().getUser().getUserId().equals(peerId)) {
                    PeerSlot peerSlot = findPeer(peerId);
                    if (peerSlot != null) peerSlot.setHasVideo(true);
                }
                break;
            case "yxCameraPause":
                peerId = message.get("peerId").getAsString();
                if (!getPeerSession().getUser().getUserId().equals(peerId)) {
                    PeerSlot peerSlot = findPeer(peerId);
                    if (peerSlot != null) peerSlot.setHasVideo(false);
                }

                break;
            default:
                break;
        }
    }

    protected void startRingback(Context context) {
        // Uses in-call audio mode with the speakerphone off, then plays the callwait sound through
        // CallSoundUtils.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_CALL);
        audio.setSpeakerphoneOn(false);
        CallSoundUtils.playMedia(context, R.raw.callwait, true, null);
    }

    @Override
    protected void openMicrophone() {
        // Same setup as the base version, but the track starts without an audio-level callback.
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        UAudioConstraints constraints = new UAudioConstraints();
        constraints.autoGainControlEnable(true, false);
        UPRTCPeerTrack track = getRtcClient().openMic(constraints);
        if (track != null) {
            track.startPlay();
            Log.i(logTag, "open mic true");
            getPeerSession().setAudioTrack(track);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        loudspeakerButton = view.findViewById(R.id.loudspeaker_btn);

        // The sensor starts before its listeners are attached; its flag is true only for calls of
        // kind 1.
        proximitySensor = getCallService().getProximitySensor();
        proximitySensor.start(getContext(), callContext.getCallKind() == 1);

        proximitySensor.setLoudspeakerListener(this::setLoudspeakerState);

        // When setHeadsetListener returns true, the loudspeaker button is made unclickable one
        // second later through the activity's handler.
        if (proximitySensor.setHeadsetListener(this::onHeadsetChanged)) {
            getHandler().postDelayed(this::disableLoudspeakerButton, 1000L);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // While the call continues in the floating window, the sounds keep playing; otherwise
        // stopDudu and the ring and vibration are stopped before the base teardown.
        if (!callContext.isFloatWin()) {
            CallSoundUtils.stopDudu();
            CallSoundUtils.stopRingAndVibrator();
        }
        super.onDestroyView();
    }

    @Override
    public void onPeerMediaJoined(UPRTCPeerTrack track) {
        // A peer with no slot yet gets one for callContext.other(), registered before delegating
        // so that the base lookup by peer id finds it. For calls of a kind other than 1, the slot
        // is first bound to the large preview layout.
        PeerSlot slot = findPeer(track.getPeerId());
        if (slot == null) {
            slot = new PeerSlot();
            slot.setUser(callContext.other());
            getPeerMap().put(track.getPeerId(), slot);
        }

        if (callContext.getCallKind() != 1) {
            slot.setView(getView().findViewById(R.id.camera_preview_layout));
        }

        super.onPeerMediaJoined(track);
        // Audio tracks are also flagged on the slot and started for playback here, in addition to
        // what the base version does.
        if (Objects.equals(track.getKind(), "audio")) {
            slot.setHasAudio(true);
            track.startPlay();
        }

        // The user info panel is hidden once the slot's hasTrack reports true.
        if (!slot.hasTrack()) return;
        View panel = getView().findViewById(R.id.user_info_panel);
        panel.setVisibility(View.GONE);
    }
}
