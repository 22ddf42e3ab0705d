/*
 * Base screen for an RTC call. It inflates a layout that the subclass supplies and handles RTC
 * client events as a UPRTCClientHandler. It keeps each participant's PeerSlot in step with the
 * media tracks that join and leave. Call state lives in the CallService binder that the hosting
 * RTCMainActivity provides, not in the fragment. Every accessor reaches it by casting
 * getActivity(), so those helpers only work while the fragment is attached to that activity.
 * Button helpers redraw the microphone and loudspeaker controls from a boolean, and most lifecycle
 * hooks are empty so subclasses override only what they need.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewbinding.ViewBinding;

import com.sydezo.uprtc.android.sdk.UAudioConstraints;
import com.sydezo.uprtc.android.sdk.UCameraPreview;
import com.sydezo.uprtc.android.sdk.UPRTCClient;
import com.sydezo.uprtc.android.sdk.UPRTCClientHandler;
import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uprtc.android.sdk.model.UCameraInfo;
import com.sydezo.uprtc.android.sdk.model.UPeerTrackScore;
import com.sydezo.uya.capacitor.common.utils.DeviceUtils;
import com.sydezo.uya.capacitor.common.utils.ImageUtils;
import com.sydezo.uya.capacitor.uprtc.plugin.R;
import com.sydezo.uya.capacitor.uprtc.plugin.RTCMainActivity;
import com.sydezo.uya.capacitor.uprtc.plugin.model.AvatarFile;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;
import com.sydezo.uya.capacitor.uprtc.plugin.service.CallService;

import java.util.ArrayList;
import java.util.Map;

import app.call.CallClient;

import app.call2.AvatarLoader;
import app.call2.CameraSelector2;

import audio.AudioLevelCallback;

import org.webrtc.RendererCommon;

public abstract class BaseFragment extends Fragment implements UPRTCClientHandler {
    private final static String logTag = BaseFragment.class.toString();
    /**
     * Assigned from inflateBinding in onCreateView and set back to null in onDestroyView, so it
     * holds a binding only while the view exists.
     */
    protected ViewBinding binding;
    /**
     * Camera preview used before the room is joined; releaseCameraPreview hands the camera to the
     * client as a track and drops this reference.
     */
    protected UCameraPreview cameraPreview;
    /**
     * Filled lazily from the activity by getCallClient and then reused.
     */
    private CallClient callClient = null;
    /**
     * Looked up in onCreateView and restarted from zero when the room is joined successfully.
     */
    protected Chronometer callTimer;
    /**
     * @return true 已打开麦克风, false 已关闭麦克风
     */
    protected boolean toggleMic() {
        // Whether the local slot has an audio track is the mic state. With no track the mic is
        // opened; otherwise the client closes it and the track is cleared, so the next toggle
        // opens it again.
        PeerSlot slot = getPeerSession();
        if (slot.getAudioTrack() == null) {
            openMicrophone();
            updateMicButton(true, null);
            return true;
        } else {
            getRtcClient().closeMic();
            slot.setAudioTrack(null);
            updateMicButton(false, null);
            return false;
        }
    }

    /**
     * Sets the view's background to a blurred crop of the avatar image. The white logo is used
     * instead when the avatar path is empty, the file is missing or it does not decode.
     */
    protected void setBlurredBackground(View view, String path) {
        Bitmap bitmap = null;

        AvatarFile avatar = new AvatarFile(getContext(), path);
        if (!avatar.isEmpty() && avatar.isExists()) {
            bitmap = BitmapFactory.decodeFile(avatar.getPath());
        }
        if (bitmap == null) {
            // Renders the vector logo into a bitmap at its intrinsic size, so the crop and blur
            // below handle both sources the same way.
            VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.mipmap.logo_white_100, null);
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        // Crops to the screen's aspect ratio, centred on the bitmap. A bitmap wider in aspect than
        // the screen keeps its full height. For a 1080x2340 screen and a 1000x1000 bitmap, width =
        // 1080*1000/2340 = 461 (integer division) and x = (1000-461)/2 = 269. Any other keeps its
        // full width and centres vertically.
        Size size = DeviceUtils.getScreenSize(getActivity());
        int x, y, width, height;
        // Cross-multiplying compares the two aspect ratios in integers without division. In the
        // 1080x2340 example, 1080*1000 = 1,080,000 is less than 2340*1000 = 2,340,000, so the
        // first branch runs.
        if (size.getWidth() * bitmap.getHeight() < size.getHeight() * bitmap.getWidth()) {
            height = bitmap.getHeight();
            width = size.getWidth() * height / size.getHeight();
            x = Math.abs(bitmap.getWidth() - width) / 2;
            y = 0;
        } else {
            width = bitmap.getWidth();
            height = size.getHeight() * width / size.getWidth();
            x = 0;
            y = Math.abs(bitmap.getHeight() - height) / 2;
        }

        // In the first branch the test itself makes width smaller than the bitmap width, and in
        // the second it makes height smaller than the bitmap height. The crop rectangle therefore
        // stays inside the bitmap.
        bitmap = Bitmap.createBitmap(bitmap, x, y, width, height, null, false);

        bitmap = ImageUtils.blurBitmap(bitmap, getContext());
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        view.setBackground(drawable);
    }

    /**
     * A null view means the fragment's own root. If that is gone as well, the method returns
     * without changing anything. The open state uses the white background, the "on" icon and the
     * "on" label.
     */
    protected void updateSpeakerButton(boolean openStatus, View view) {
        if (view == null) {
            view = getView();
            if (view == null) return;
        }
        ImageButton speaker_btn = view.findViewById(R.id.loudspeaker_btn);
        TextView speaker_text = view.findViewById(R.id.loudspeaker_text);
        if (openStatus) {
            speaker_btn.setBackgroundResource(R.drawable.call_bottom_side_btn_white_bg);
            speaker_btn.setImageResource(R.drawable.loudspeakeron);
            speaker_text.setText("扬声器开");
        } else {
            speaker_btn.setBackgroundResource(R.drawable.call_bottom_side_btn_bg);
            speaker_btn.setImageResource(R.drawable.loudspeakeroff);
            speaker_text.setText("扬声器关");
        }
    }

    /**
     * Works like updateSpeakerButton, but for the microphone button and label.
     */
    protected void updateMicButton(boolean openStatus, View view) {
        if (view == null) {
            view = getView();
            if (view == null) return;
        }
        ImageButton mic_btn = view.findViewById(R.id.mic_btn);
        TextView mic_text = view.findViewById(R.id.mic_text);
        if (openStatus) {
            mic_btn.setBackgroundResource(R.drawable.call_bottom_side_btn_white_bg);
            mic_btn.setImageResource(R.drawable.micopen);
            mic_text.setText("麦克风开");
        } else {
            mic_btn.setBackgroundResource(R.drawable.call_bottom_side_btn_bg);
            mic_btn.setImageResource(R.drawable.micclosed);
            mic_text.setText("麦克风关");
        }
    }

    /**
     * Asks CameraSelector2 for a 640x360 camera on the requested side and stores the track the
     * client returns as the local slot's video track, replacing the previous one.
     */
    protected void switchCamera(boolean front) {
        PeerSlot slot = getPeerSession();
        UCameraInfo cameraInfo = CameraSelector2.selectCamera(getContext(), front, 640, 360);
        slot.setVideoTrack(getRtcClient().switchCamera(getContext(), cameraInfo));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass chooses the concrete binding, and its root becomes the fragment's view.
        binding = inflateBinding(inflater, container);
        View view = binding.getRoot();

        callTimer = view.findViewById(R.id.call_chronometer);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(logTag, "onDestroyView");
        // Stops the chronometer so it no longer ticks after the view is gone; the binding is
        // released afterwards.
        if (callTimer != null) {
            callTimer.stop();
        }
        binding = null;
    }

    @Override
    public void onPeerExited(String peerId) {
        Log.d(logTag, "onPeerExited " + peerId);
    }

    @Override
    public void onPeerTotalNum(int total) {
        Log.d(logTag, "onPeerTotalNum " + total);
    }

    protected void switchSpeaker(boolean state) {
        Log.d(logTag, "switchSpeaker " + state);
        DeviceUtils.switchSpeaker(getContext(), state);
    }

    protected void releaseCameraPreview() {
        // The service opens the local camera as a client track, then the preview is dropped both
        // here and in the service. A null track leaves the slot's previous video track untouched.
        UPRTCPeerTrack track = getCallService().openLocalCamera(getContext());
        cameraPreview = null;
        getCallService().setCameraPreview(null);
        if (track != null) {
            getPeerSession().setVideoTrack(track);
        }
    }

    @Override
    public void onPeerMediaExited(UPRTCPeerTrack track) {
        Log.d(logTag, "onPeerMediaExited " + track.getPeerId() + " " + track.getKind() + " " + track.getDeviceType());
        PeerSlot slot = findPeer(track.getPeerId());
        if (slot == null) return;

        switch (track.getDeviceType()) {
            case "mic":
                slot.setAudioTrack(null);
                break;
            case "camera":
                slot.setVideoTrack(null);
                break;
            case "desktop":
                slot.setScreenTrack(null);
                if (slot.getVideoTrack() != null) {
                    slot.getVideoTrack().startPlay(getContext(), slot.getContainer(), RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    slot.getVideoTrack().getSurfaceView().setOnClickListener(view -> onExitedViewClick(slot, view));

                    setPanelVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Click handlers forward to the overridable onPeerViewClick; the clicked view is not used.
     */
    private void onExitedViewClick(PeerSlot peer, View view) {
        onPeerViewClick(peer);
    }

    @Override
    public void onPeerJoined(String peerId) {
        Log.d(logTag, "onPeerJoined " + peerId);
    }

    @Override
    public void onPeerMediaJoined(UPRTCPeerTrack track) {
        // Routes the track by device type, but only for a peer that already has a slot; otherwise
        // it logs and drops the track. A camera track fills the container. A screen share stops
        // the camera track but keeps it on the slot so onPeerMediaExited can replay it. The share
        // plays with fit scaling so the whole screen shows, and the panel is hidden.
        Log.d(logTag, "onPeerMediaJoined " + track.getPeerId() + " " + track.getKind() + " " + track.getDeviceType());
        PeerSlot peer = findPeer(track.getPeerId());
        if (peer == null) {
            Log.e(logTag, "Not find peer " + track.getPeerId());
            return;
        }

        switch (track.getDeviceType()) {
            case "mic":
                peer.setAudioTrack(track);
                break;
            case "camera":
                peer.setVideoTrack(track);
                track.startPlay(getContext(), peer.getContainer(), RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                track.getSurfaceView().setOnClickListener(view -> onCameraViewClick(peer, view));
                break;
            case "desktop":
                if (peer.getVideoTrack() != null) {
                    peer.getVideoTrack().stop();
                }
                peer.setScreenTrack(track);
                track.startPlay(getContext(), peer.getContainer(), RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                track.getSurfaceView().setOnClickListener(view -> onDesktopViewClick(peer, view));

                setPanelVisibility(View.GONE);
                break;
        }
    }

    /**
     * Same forwarding as onExitedViewClick.
     */
    private void onCameraViewClick(PeerSlot peer, View view) {
        onPeerViewClick(peer);
    }

    private void onDesktopViewClick(PeerSlot peer, View view) {
        onPeerViewClick(peer);
    }

    /**
     * Empty by default, so taps on peer video do nothing unless a subclass overrides this.
     */
    protected void onPeerViewClick(PeerSlot peer) {
    }

    @Override
    public void onMediaEnable(String mediaId) {
        Log.d(logTag, "onMediaEnable " + mediaId);
    }

    @Override
    public void onMediaDisable() {
        Log.d(logTag, "onMediaDisable");
    }

    @Override
    public void onMessage(String msg) {
        Log.d(logTag, "onMessage " + msg);
    }

    @Override
    public void onTrackScoreChange(UPRTCPeerTrack uprtcPeerTrack, UPeerTrackScore uPeerTrackScore) {
    }

    @Override
    public void onRoomJoined(int errorCode) {
        // A non-zero code means the join failed. A toast is shown, with a dedicated message for
        // 500, and the activity finishes one second later through the activity's handler. On
        // success the onCallStarted hook runs first. Then 2000*1000 = 2,000,000 is passed to
        // setMaxBitrate and the chronometer starts from the current elapsed time. callTimer is
        // used without a null check here.
        Log.d(logTag, "onRoomJoined " + errorCode);
        if (errorCode != 0) {
            String text = "系统错误 (" + errorCode + ")";
            if (errorCode == 500) {
                text = "地址错误或房间不存在";
            }
            Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
            getHandler().postDelayed(this::finishCall, 1000L);
        } else {
            onCallStarted();
            getRtcClient().setMaxBitrate(2000 * 1000);

            callTimer.setVisibility(View.VISIBLE);
            callTimer.setBase(SystemClock.elapsedRealtime());
            callTimer.start();
        }
    }

    @Override
    public void onRoomExited() {
        Log.d(logTag, "onRoomExited");
    }

    /**
     * Empty hooks follow, up to onCallHungUp (resumeCall excepted), for subclasses to override as
     * their screen needs.
     */
    public void onCallAnswered() {
    }

    public void onCallMissed() {
    }

    public void onCallRevoked() {
    }

    public void onCallStarted() {
    }

    public void onMembersAdded(ArrayList members) {
    }

    public void startCameraPreview() {
    }

    public void onPermissionDenied(String permission) {
    }

    public void onCallError(String peerId) {
    }

    public void onCallRefused(String peerId) {
    }

    public void resumeCall() {
        // Subclasses that override this call super first so the service's resumeFloatWindow still
        // runs.
        getCallService().resumeFloatWindow();
    }

    public void onCallHungUp() {
    }

    protected void setLoudspeakerOn(boolean state) {
        // Reroutes the audio first, then redraws the button, so both reflect the same state.
        switchSpeaker(state);
        updateSpeakerButton(state, null);
    }

    protected void prepareScreenShare() {
        ((RTCMainActivity) getActivity()).prepareScreenShare();
    }

    private void finishCall() {
        getActivity().finish();
    }

    protected PeerSlot findPeer(String peerId) {
        // Looks up the slot in the service by peer id; the event handlers in this class treat a
        // null result as "no slot".
        return getCallService().getPeerSlot(peerId);
    }

    protected Map getPeerMap() {
        return getCallService().getPeerSlots();
    }

    protected UPRTCClient getRtcClient() {
        return getCallService().getRtcClient();
    }

    protected PeerSlot getPeerSession() {
        // The local participant's slot, held by the service.
        return getCallService().getMySlot();
    }

    protected CallService.CallBinder getCallService() {
        // Every accessor that reaches the service, client or slots goes through this cast. It
        // throws ClassCastException if the host activity is not RTCMainActivity, and
        // NullPointerException while the fragment is detached.
        return ((RTCMainActivity) getActivity()).getCallService();
    }

    protected void showFloatWin() {
        ((RTCMainActivity) getActivity()).requestShowFloatWin();
    }

    public CallClient getCallClient() {
        // Fetched from the activity on first use and reused after that.
        if (callClient == null) {
            callClient = ((RTCMainActivity) getActivity()).getCallManager();
        }

        return callClient;
    }

    protected void showAvatarFull(AvatarFile avatarFile, ImageView view) {
        // Like showAvatar, but always passes true for the alive flag.
        AvatarLoader.loadAvatar(getContext(), avatarFile, view, true, getCallClient());
    }

    protected void showAvatar(final AvatarFile avatarFile, final ImageView view, boolean alive) {
        AvatarLoader.loadAvatar(getContext(), avatarFile, view, alive, getCallClient());
    }

    protected void setPanelVisibility(int visibility) {
    }

    protected void openMicrophone() {
        // Switches the audio mode to in-communication before opening the mic, with automatic gain
        // control flags (true, false). The track starts with an AudioLevelCallback bound to the
        // local slot and an interval of 200. If the client returns no track, the slot keeps none,
        // so toggleMic still treats the mic as closed.
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        UAudioConstraints constraints = new UAudioConstraints();
        constraints.autoGainControlEnable(true, false);
        UPRTCPeerTrack track = getRtcClient().openMic(constraints);
        if (track != null) {
            track.startPlay(new AudioLevelCallback(getPeerSession()), 200);
            Log.i(logTag, "open mic true");
            getPeerSession().setAudioTrack(track);
        }
    }

    /**
     * Called from onCreateView each time the view is created; the result is stored in binding.
     */
    protected abstract ViewBinding inflateBinding(LayoutInflater inflater, ViewGroup container);

    protected Handler getHandler() {
        // The activity's handler is used for delayed actions such as finishing the call after a
        // failed join.
        return ((RTCMainActivity) getActivity()).getHandler();
    }
}
