/*
 * Runs the group-call screen. It creates a call, joins a room or restores a running call,
 * depending on the status stored in ConvoContext. It also keeps one tile per member in a
 * GridLayout, with an optional enlarged master view. ConvoContext holds the call state that
 * outlives the view: status, start time, and the mic, camera, loudspeaker, facing and layout
 * flags. The call service's PeerSlot objects hold each member's tile, render container, mic icon
 * and tracks. layoutGrid must run before anything reads a slot's view, because tiles are inflated
 * there. RTC callbacks and JSON peer messages then update those tiles in place.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.fragment;

import android.Manifest;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewbinding.ViewBinding;

import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uya.capacitor.common.AudioPlayProximitySensor;
import com.sydezo.uya.capacitor.common.utils.CallSoundUtils;
import com.sydezo.uya.capacitor.common.utils.DeviceUtils;
import com.sydezo.uya.capacitor.uprtc.plugin.R;
import com.sydezo.uya.capacitor.uprtc.plugin.RTCMainActivity;
import com.sydezo.uya.capacitor.uprtc.plugin.databinding.FragmentConvoBinding;
import com.sydezo.uya.capacitor.uprtc.plugin.model.ConvoContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.UserModel;
import com.sydezo.uya.capacitor.uprtc.plugin.model.GridSizeModel;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;
import com.getcapacitor.JSObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import audio.AudioLevelCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.webrtc.RendererCommon;

/**
 * Status values used here: 0 creates the call, 1 means it was created, 2 joins the room directly,
 * 3 is running, 4 is hanging up and 5 is ended.
 */
public class ConvoFragment extends BaseFragment {
    private static final String TAG = ConvoFragment.class.toString();
    private static Random random = new Random(System.currentTimeMillis());
    private List memberList = new ArrayList<>();
    private AudioPlayProximitySensor proximitySensor = null;
    /**
     * The peer shown in masterLayout, or null when only the grid is shown. It lives on the
     * fragment, not the context, so a recreated fragment always starts with no focused peer.
     */
    private PeerSlot focusedPeer = null;
    protected ConvoContext context = null;


    /**
     * A fragment built with no arguments takes the running call's context from the call service,
     * so it attaches to the same state.
     */
    public ConvoFragment() {
        context = getCallService().getConvoContext();
    }

    public ConvoFragment(ConvoContext context) {
        this.context = context;
    }

    @Override
    protected ViewBinding inflateBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentConvoBinding.inflate(inflater, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * A failed call to one peer only drops that peer's tile. The call goes on for the others.
     */
    @Override
    public void onCallError(String peerId) {
        removePeers(Collections.singletonList(peerId));
    }

    /**
     * The host must be an RTCMainActivity and the member list must be an ArrayList, because both
     * are cast before the picker opens.
     */
    protected void openMemberPicker() {
        ((RTCMainActivity)getActivity()).requestShowAddMembersFloatWin((ArrayList<UserModel>) context.getMembers(), context.getGroupId());
    }

    @Override
    protected boolean toggleMic() {
        // Before the room is joined, toggling does nothing and returns false, with no UI change.
        if (!getRtcClient().isJoined()) {
            return false;
        }
        boolean result = super.toggleMic();
        // The new state is stored in the context so a recreated view can restore the button at
        // status 3.
        context.setMicEnable(result);
        updateMicButton(result, null);
        return result;
    }

    protected void toggleCamera() {
        if (!getRtcClient().isJoined()) {
            return;
        }
        // With no local video track, opening the camera is left to the activity. Otherwise the
        // camera is closed here, the track is cleared, the flag is reset and the tile goes back to
        // the avatar.
        PeerSlot session = getPeerSession();
        if (session.getVideoTrack() == null) {
            ((RTCMainActivity) getActivity()).requestOpenCamera();
        } else {
            getRtcClient().closeCamera();
            session.setVideoTrack(null);
            context.setCameraEnable(false);
            updateCameraButton();
            setPeerVideoVisible(session, false);
        }
    }

    /**
     * Any status of 4 or above means hang-up already started, so repeated taps send hangupGroupCall
     * only once. The button stays unclickable; only onGroupCallCreated makes it clickable again.
     */
    protected void hangUp() {
        if (context.getStatus() >= 4) {
            return;
        }
        context.setStatus(4);
        ((FragmentConvoBinding) binding).hangupBtn.setClickable(false);
        // onCallEnded runs whatever the result, so the room is left and the activity closes even
        // when the hang-up request fails.
        getCallClient().hangupGroupCall(context.getCallId(), (result, ok) -> onCallEnded(result, ok));
    }

    public void shareScreen() {
        prepareScreenShare();
    }

    @Override
    public void onPermissionDenied(String permission) {
        // Only two permissions are handled. A denied microphone ends the call through hangUp, a
        // denied camera only shows a toast, and any other permission is ignored.
        switch (permission) {
            case Manifest.permission.RECORD_AUDIO:
                Toast.makeText(getContext(), "麦克风权限被拒绝，呼叫结束", Toast.LENGTH_LONG).show();
                hangUp();
                break;
            case Manifest.permission.CAMERA:
                Toast.makeText(getContext(), "摄像机权限被拒绝", Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onCallRefused(String peerId) {
        // An id with no slot is ignored, with no toast and no removal.
        PeerSlot slot = findPeer(peerId);
        if (slot != null) {
            Toast.makeText(getContext(), slot.getUser().getName() + " 暂时无法接听", Toast.LENGTH_LONG).show();
            removePeers(Collections.singletonList(peerId));
        }
    }

    protected void toggleCameraFacing() {
        if (!getRtcClient().isJoined()) {
            return;
        }
        // Does nothing while the local camera is off.
        UPRTCPeerTrack localTrack = getPeerSession().getVideoTrack();
        if (localTrack == null) {
            return;
        }
        // switchCamera receives the new facing before the flag flips. For example, front true
        // leads to switchCamera(false), and then front becomes false.
        switchCamera(!context.isFront());
        context.setFront(!context.isFront());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        FragmentConvoBinding binding = (FragmentConvoBinding) this.binding;

        // The sensor belongs to the call service and is started again each time the view is
        // created.
        proximitySensor = getCallService().getProximitySensor();
        proximitySensor.start(getContext(), false);
        // When setHeadsetListener returns true, the loudspeaker button is made unclickable one
        // second later, through the handler.
        if (proximitySensor.setHeadsetListener(present -> onHeadsetStateChanged(binding, present))) {
            getHandler().postDelayed(() -> disableLoudspeakerButton(binding), 1000);
        }

        binding.micBtn.setOnClickListener(btn -> onMicClick(btn));
        binding.loudspeakerBtn.setOnClickListener(btn -> onLoudspeakerClick(btn));
        binding.hangupBtn.setOnClickListener(btn -> onHangupClick(btn));
        binding.cameraEnableBtn.setOnClickListener(btn -> onCameraClick(btn));
        binding.cameraSwitchBtn.setOnClickListener(btn -> onSwitchCameraClick(btn));
        binding.addMemberBtn.setOnClickListener(btn -> onMembersClick(btn));
        binding.floatWinBtn.setOnClickListener(btn -> onFloatWinClick(btn));
        binding.desktopShareBtn.setOnClickListener(btn -> onScreenShareClick(btn));

        // Slots are built from the member list only when the map is empty. A recreated view reuses
        // the existing slots, whose views onDestroyView cleared. Only the own slot starts with
        // speaking set, and the status-3 restore below uses that flag to tell it apart.
        if (getPeerMap().isEmpty()) {
            for (UserModel m : context.getMembers()) {
                PeerSlot peerSlot = new PeerSlot();
                peerSlot.setUser(m);
                peerSlot.setSpeaking(m.getUserId().equals(context.getUserId()));
                getPeerMap().put(m.getUserId(), peerSlot);
            }
        }
        // Inflates a tile for every slot without a view. The status-3 branch below depends on
        // those views existing.
        layoutGrid();
        // The own id is removed from the invite list. The same list goes to startMemberRemoval once
        // the call is answered.
        if (context.getStatus() == 0) {
            List userIds = context.memberIds();
            userIds.remove(context.getUserId());
            // The callback receives the same userIds list, which no longer holds the own id.
            getCallClient().createGroupCall(context.getGroupId(), 1, userIds, context.getRoomName(), (result, ok) -> onGroupCallCreated(binding, userIds, result, ok));
        }

        // At status 2 the call already exists, so the room is joined with the stored server URL
        // and room id, and no call is created.
        if (context.getStatus() == 2) {
            getRtcClient().joinRoom(context.getServerUrl(), context.getRoomId(), context.getUserId());
        }

        // Status 3 means the view was recreated during a running call. Buttons are restored from
        // the context, the timer resumes, and each joined peer's media is played again into its
        // new tile.
        if (context.getStatus() == 3) {
            updateMicButton(context.isMicEnable(), view);
            updateCameraButton();
            updateSpeakerButton(context.isLoudspeakerOpen(), view);
            callTimer.setVisibility(View.VISIBLE);
            // The base is the elapsedRealtime stored in onCallStarted, so the timer shows time
            // since the call started, not since the view was rebuilt.
            callTimer.setBase(context.getStartTime());
            callTimer.start();
            for (PeerSlot peer : getCallService().getPeerSlots().values()) {
                // Only pinned peers, the ones that joined, are restored. Tiles of peers still
                // being called keep their waiting indicator.
                if (peer.isPinned()) {
                    peer.getView().findViewById(R.id.dot_progress_bar).setVisibility(View.GONE);
                    peer.getView().findViewById(R.id.peer_bg_image_mask).setAlpha(0.5f);
                    ImageView micIcon = peer.getView().findViewById(R.id.mic_status_icon);
                    micIcon.setVisibility(View.VISIBLE);
                    peer.setImageView(micIcon);
                    updateMicIcon(peer);
                    if (peer.getAudioTrack() != null) {
                        // Audio playback restarts with a level callback bound to this slot.
                        peer.getAudioTrack().startPlay(new AudioLevelCallback(peer), 200);
                    }
                    // A screen track takes precedence over the camera and is rendered
                    // aspect-balanced, not filled, so the whole shared screen stays visible.
                    if (peer.getScreenTrack() != null) {
                        setPeerVideoVisible(peer, true);
                        peer.getScreenTrack().startPlay(getContext(), peer.getContainer(), RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        peer.getScreenTrack().getSurfaceView().setOnClickListener(btn -> onDesktopViewClick(peer, btn));
                    } else {
                        boolean enableVideo = false;
                        if (peer.getVideoTrack() != null) {
                            // The own slot follows the context's camera flag. Other peers follow
                            // hasVideo, which pause and resume messages keep up to date.
                            if (peer.isSpeaking()) {
                                enableVideo = context.isCameraEnable();
                            } else {
                                enableVideo = peer.hasVideo();
                            }
                        }
                        setPeerVideoVisible(peer, enableVideo);
                        if (enableVideo) {
                            peer.getVideoTrack().startPlay(getContext(), peer.getContainer(), RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                            peer.getVideoTrack().getSurfaceView().setOnClickListener(btn -> onCameraViewClick(peer, btn));
                        }
                    }
                }
            }
            // The stored speaker routing is applied again and the button is refreshed to match.
            getCallService().applySpeakerSetting(getContext());
            updateSpeakerButton(context.isLoudspeakerOpen(), view);
        }
        return view;
    }


    @Override
    public void onDestroyView() {
        // Call sounds are stopped only when the view is not being replaced by the floating window.
        if (!context.isFloatWin()) {
            CallSoundUtils.stopDudu();
            CallSoundUtils.stopRingAndVibrator();
        }
        // Every slot drops its view and container, so no slot points at destroyed views and the
        // next layoutGrid inflates fresh tiles.
        Collection<PeerSlot> slots = getCallService().getPeerSlots().values();
        for (PeerSlot slot : slots) {
            slot.setView(null);
            slot.setContainer(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onMessage(String msg) {
        super.onMessage(msg);
        PeerSlot slot;
        // Every message needs an action field. The other fields it needs depend on the action.
        JsonObject jsonObject = new Gson().fromJson(msg, JsonObject.class);
        String action = jsonObject.get("action").getAsString();
        // removeMembers carries a userIds array and is handled before the own-id check, so it can
        // also remove the own entry.
        if ("removeMembers".equals(action)) {
            JsonArray removeArray = jsonObject.get("userIds").getAsJsonArray();
            List<String> userIds = new ArrayList<>(removeArray.size());
            for (JsonElement item : removeArray) {
                userIds.add(item.getAsString());
            }
            removePeers(userIds);
            return;
        }

        String peerId = jsonObject.get("userId").getAsString();
        // Messages about the own user are ignored.
        if (context.getUserId().equals(peerId)) {
            return;
        }
        slot = findPeer(peerId);
        if (slot == null) {
            Log.e(TAG, "not find peer " + peerId);
            return;
        }
        // Peers send peerJoined from onPeerJoined. Receiving it marks this tile joined, the same
        // way onPeerJoined does on this side.
        if ("peerJoined".equals(action)) {
            slot.setPinned(true);
            slot.getView().findViewById(R.id.dot_progress_bar).setVisibility(View.GONE);
            slot.getView().findViewById(R.id.peer_bg_image_mask).setAlpha(0.5f);
            return;
        }
        // Pause and resume messages name the track by deviceName and kind.
        String device = jsonObject.get("deviceName").getAsString();
        String kind = jsonObject.get("kind").getAsString();
        UPRTCPeerTrack track = slot.findTrack(device, kind);
        // -1: unchanged, 0: paused, 1: resumed
        int trackState = -1;
        if (track != null) {
            switch (action) {
                case "resume":
                    track.resume();
                    trackState = 1;
                    break;
                case "pause":
                    track.pause();
                    trackState = 0;
                    break;
            }
            // Only camera tracks change tile visibility and hasVideo. An unknown action leaves
            // trackState at -1, so nothing changes.
            if (track.getDeviceType().equals("camera") && trackState != -1) {
                setPeerVideoVisible(slot, trackState == 1);
                slot.setHasVideo(trackState == 1);
            }
        }
        // For audio, hasAudio is true only after a resume on a found track. A pause, an unknown
        // action or a missing track all mark the mic off, for example pause gives 0 and so false.
        if (kind.equals("audio")) {
            slot.setHasAudio(trackState == 1);
            updateMicIcon(slot);
        }
    }

    @Override
    public void resumeCall() {
        super.resumeCall();
        // After resuming, the loudspeaker is turned on unless a headset is connected.
        if (!proximitySensor.isHeadsetConnect()) {
            switchSpeaker(true);
            context.setLoudspeakerOpen(true);
        }
    }

    @Override
    public void onCallStarted() {
        // Status 3 and the start time are stored in the context so onCreateView can restore a
        // running call.
        context.setStatus(3);
        context.setStartTime(SystemClock.elapsedRealtime());
        if (!proximitySensor.isHeadsetConnect()) {
            switchSpeaker(true);
            context.setLoudspeakerOpen(true);
            updateSpeakerButton(true, null);
        } else {
            context.setLoudspeakerOpen(false);
            updateSpeakerButton(false, null);
        }
        // The mic opens when the call starts. The own tile is then pinned and its waiting
        // indicator is cleared, like a joined peer's.
        openMicrophone();
        PeerSlot slot = getPeerSession();
        slot.setPinned(true);
        updateMicIcon(slot);
        slot.getView().findViewById(R.id.dot_progress_bar).setVisibility(View.GONE);
        slot.getView().findViewById(R.id.peer_bg_image_mask).setAlpha(0.5f);
    }

    @Override
    public void onPeerExited(String peerId) {
        super.onPeerExited(peerId);
        removePeers(Collections.singletonList(peerId));
    }

    @Override
    public void onPeerJoined(String fromId) {
        super.onPeerJoined(fromId);
        // Tells the newly joined peer, through toPeerId, that this user is present, so that peer
        // clears the waiting state on this user's tile.
        Gson gson = new Gson();
        Map<String, String> map = new HashMap<>();
        map.put("userId", context.getUserId());
        map.put("action", "peerJoined");
        map.put("toPeerId", fromId);
        getRtcClient().sendMessage(gson.toJson(map));
        PeerSlot slot = findPeer(fromId);
        if (slot != null) {
            slot.setPinned(true);
            slot.getView().findViewById(R.id.dot_progress_bar).setVisibility(View.GONE);
            slot.getView().findViewById(R.id.peer_bg_image_mask).setAlpha(0.5f);
        }
    }

    @Override
    public void onPeerMediaExited(UPRTCPeerTrack track) {
        super.onPeerMediaExited(track);
        PeerSlot slot = findPeer(track.getPeerId());
        if (slot == null) {
            return;
        }
        // When a camera leaves, the tile goes back to the avatar. When a desktop share leaves, the
        // tile goes back only if no camera track remains. A mic leaving only refreshes the icon.
        String deviceType = track.getDeviceType();
        switch (deviceType) {
            case "camera":
                setPeerVideoVisible(slot, false);
                break;
            case "mic":
                updateMicIcon(slot);
                break;
            case "desktop":
                if (slot.getVideoTrack() == null) {
                    setPeerVideoVisible(slot, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPeerMediaJoined(UPRTCPeerTrack track) {
        super.onPeerMediaJoined(track);
        PeerSlot slot = findPeer(track.getPeerId());
        if (slot == null) {
            return;
        }
        // If the slot already has video, its render container is shown in place of the name and
        // avatar.
        if (slot.hasVideo()) {
            slot.getView().findViewById(R.id.peer_name).setVisibility(View.GONE);
            slot.getView().findViewById(R.id.peer_bg_image_layout).setVisibility(View.GONE);
            slot.getContainer().setVisibility(View.VISIBLE);
        }
        // An audio track marks the peer as having audio and starts playback with a level callback.
        if (Objects.equals(track.getKind(), "audio")) {
            slot.setHasAudio(true);
            track.startPlay(new AudioLevelCallback(slot), 200);
            updateMicIcon(slot);
        }
    }

    @Override
    public void onMembersAdded(ArrayList list) {
        super.onMembersAdded(list);
        // Members already in the peer map are skipped, so duplicates add neither a slot nor a list
        // entry. The grid is then rebuilt from scratch.
        for (UserModel m : (ArrayList<UserModel>) list) {
            if (!getPeerMap().containsKey(m.getUserId())) {
                PeerSlot peerSlot = new PeerSlot();
                peerSlot.setUser(m);
                getPeerMap().put(m.getUserId(), peerSlot);
                context.getMembers().add(m);
            }
        }
        refreshGrid();
    }

    public void startLocalVideo() {
        PeerSlot session = getPeerSession();
        // The call service opens the camera. The track goes on the own slot and is rendered filled
        // into its container, and then the flag, button and tile visibility are updated.
        UPRTCPeerTrack localVideoTrack = getCallService().openLocalCamera(getContext());
        session.setVideoTrack(localVideoTrack);
        localVideoTrack.startPlay(getContext(), session.getContainer(), RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        context.setCameraEnable(true);
        updateCameraButton();
        setPeerVideoVisible(session, true);
    }


    private void moveToFocus(PeerSlot peer) {
        FragmentConvoBinding binding = (FragmentConvoBinding) this.binding;

        // The tile's GridLayout params are reused with row and column 0 and weight 1, so the tile
        // fills the master view's single cell. refreshGrid then rebuilds the grid, and layoutGrid
        // skips the focused peer.
        GridLayout.LayoutParams gridLayoutParams = (GridLayout.LayoutParams) peer.getView().getLayoutParams();
        binding.peersLayout.removeView(peer.getView());
        gridLayoutParams.rowSpec = GridLayout.spec(0, 1f);
        gridLayoutParams.columnSpec = GridLayout.spec(0, 1f);
        binding.masterLayout.addView(peer.getView(), gridLayoutParams);
        focusedPeer = peer;
        refreshGrid();
    }

    @Override
    protected void onPeerViewClick(PeerSlot peer) {
        toggleFocusedPeer(peer);
    }

    // Switches between the plain grid and a large master view for the selected peer.
    private void toggleFocusedPeer(PeerSlot selected) {
        // Three cases follow. With no focus, the selected peer is enlarged. Tapping the focused
        // peer returns to the grid. Tapping another peer swaps the two.
        Size viewBoxSize = DeviceUtils.getScreenSize(getActivity());
        FragmentConvoBinding binding = (FragmentConvoBinding) this.binding;

        // Entering focus gives the master view a height equal to the screen width, making it
        // square, and moves the grid below it. A fragment made anew shows the grid, whatever the
        // context's flag, as it has no focused peer.
        if (context.isGridLayout() || focusedPeer == null) {
            context.setGridLayout(false);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) binding.masterLayout.getLayoutParams();
            layoutParams.height = viewBoxSize.getWidth();
            binding.masterLayout.setLayoutParams(layoutParams);
            binding.masterLayout.setVisibility(View.VISIBLE);

            layoutParams = (RelativeLayout.LayoutParams) binding.peersLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.master_layout);
            binding.peersLayout.setLayoutParams(layoutParams);
            moveToFocus(selected);
            return;
        }
        // Peers are matched by user id, not by object identity.
        if (selected.getUser().getUserId().equals(focusedPeer.getUser().getUserId())) {
            context.setGridLayout(true);
            binding.masterLayout.removeView(focusedPeer.getView());
            binding.masterLayout.setVisibility(View.GONE);
            focusedPeer = null;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) binding.peersLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.convo_top_layout);
            binding.peersLayout.setLayoutParams(layoutParams);

            refreshGrid();
            return;
        }
        // The old focused tile is only detached here. Because it is no longer focusedPeer, the
        // refreshGrid inside moveToFocus puts it back into the grid.
        binding.masterLayout.removeView(focusedPeer.getView());
        moveToFocus(selected);
    }

    public void removePeers(List<String> peerIds) {
        // The call service removes the peers, and then the grid is rebuilt from the context's
        // members.
        getCallService().removeMembers(peerIds);
        refreshGrid();
    }

    @Override
    protected void updateSpeakerButton(boolean state, View parent) {
        // Without a parent, the fragment's root view is used. Callers inside onCreateView pass the
        // view, because getView() is still null there.
        if (parent == null) {
            parent = getView();
        }
        ImageButton speakerBtn = parent.findViewById(R.id.loudspeaker_btn);
        TextView speakerText = parent.findViewById(R.id.loudspeaker_text);
        if (state) {
            speakerBtn.setBackgroundResource(R.drawable.call_bottom_side_mini_btn_white_bg);
            speakerBtn.setImageResource(R.drawable.loudspeakeron_mini);
            speakerText.setText("扬声器开");
        } else {
            speakerBtn.setBackgroundResource(R.drawable.call_bottom_side_mini_btn_bg);
            speakerBtn.setImageResource(R.drawable.loudspeakeroff_mini);
            speakerText.setText("扬声器关");
        }
    }

    @Override
    protected void updateMicButton(boolean state, View parent) {
        if (parent == null) {
            parent = getView();
        }

        ImageButton micEnableBtn = parent.findViewById(R.id.mic_btn);
        TextView micEnableText = parent.findViewById(R.id.mic_text);
        if (state) {
            micEnableBtn.setBackgroundResource(R.drawable.call_bottom_side_mini_btn_white_bg);
            micEnableBtn.setImageResource(R.drawable.micopen_mini);
            micEnableText.setText("麦克风开");
        } else {
            micEnableBtn.setBackgroundResource(R.drawable.call_bottom_side_mini_btn_bg);
            micEnableBtn.setImageResource(R.drawable.micclosed_mini);
            micEnableText.setText("麦克风关");
        }
        // Also sets the own slot's hasAudio and refreshes its icon, so the own tile must already
        // be inflated.
        getPeerSession().setHasAudio(state);
        updateMicIcon(getPeerSession());
    }

    private void updateCameraButton() {
        FragmentConvoBinding binding = (FragmentConvoBinding) this.binding;
        if (context.isCameraEnable()) {
            binding.cameraEnableBtn.setBackgroundResource(R.drawable.call_bottom_side_mini_btn_white_bg);
            binding.cameraEnableBtn.setImageResource(R.drawable.video_enable_mini);
            binding.cameraEnableText.setText("摄像头开");
        } else {
            binding.cameraEnableBtn.setBackgroundResource(R.drawable.call_bottom_side_mini_btn_bg);
            binding.cameraEnableBtn.setImageResource(R.drawable.video_disable_mini);
            binding.cameraEnableText.setText("摄像头关");
        }
    }

    /**
     * Visible hides the name and avatar and shows the render container. Not visible does the
     * reverse.
     */
    protected void setPeerVideoVisible(PeerSlot peerSlot, boolean visible) {
        if (visible) {
            peerSlot.getView().findViewById(R.id.peer_name).setVisibility(View.GONE);
            peerSlot.getView().findViewById(R.id.peer_bg_image_layout).setVisibility(View.GONE);
            peerSlot.getContainer().setVisibility(View.VISIBLE);
        } else {
            peerSlot.getView().findViewById(R.id.peer_name).setVisibility(View.VISIBLE);
            peerSlot.getView().findViewById(R.id.peer_bg_image_layout).setVisibility(View.VISIBLE);
            peerSlot.getContainer().setVisibility(View.GONE);
        }
    }

    private void refreshGrid() {
        FragmentConvoBinding binding = (FragmentConvoBinding) this.binding;
        // All tiles are detached and added again. Slots keep their views, so tiles are not
        // inflated again.
        binding.peersLayout.removeAllViews();
        layoutGrid();
    }

    private void layoutGrid() {
        FragmentConvoBinding binding = (FragmentConvoBinding) this.binding;
        Size size = DeviceUtils.getScreenSize(getActivity());
        // Null means focus was just left because no other peer remains. That toggle already
        // rebuilt the grid, so nothing more is done here.
        GridSizeModel model = computeGridSize(size);
        if (model == null) {
            return;
        }
        binding.peersLayout.setColumnCount(model.getCol());
        binding.peersLayout.setRowCount(model.getRow());

        // The grid is made exactly as tall as its rows of square cells.
        int desireHeight = (model.getRow() * model.getSide());

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) binding.peersLayout.getLayoutParams();
        rl.height = desireHeight;
        binding.peersLayout.setLayoutParams(rl);

        int idx = 0;
        LayoutInflater inflater = null;
        // Members are placed in list order, and each must have a slot in the peer map.
        for (UserModel m : context.getMembers()) {
            PeerSlot peerSlot = (PeerSlot) getPeerMap().get(m.getUserId());
            // Inflate the peer's tile on first use
            if (peerSlot.getView() == null) {
                if (inflater == null) {
                    inflater = LayoutInflater.from(getContext());
                }
                View peerViewLayout = inflater.inflate(R.layout.peer_view, null);
                peerSlot.setContainer(peerViewLayout.findViewById(R.id.render_layout));

                showAvatar(peerSlot.getUser().toAvatar(getContext()), peerViewLayout.findViewById(R.id.peer_bg_image_view), false);

                TextView userName = peerViewLayout.findViewById(R.id.peer_name);
                userName.setText(peerSlot.getUser().getName());
                peerSlot.setView(peerViewLayout);
                peerSlot.setImageView(peerViewLayout.findViewById(R.id.mic_status_icon));
                peerViewLayout.setOnClickListener(btn -> onPeerTapped(peerSlot, btn));
            }
            // The focused peer is sized as a screen-width square for the master view. It takes no
            // grid cell, so idx does not advance.
            if (focusedPeer != null && focusedPeer.getUser().getUserId().equals(peerSlot.getUser().getUserId())) {
                ViewGroup.LayoutParams layoutParams = peerSlot.getView().getLayoutParams();
                layoutParams.height = size.getWidth();
                layoutParams.width = size.getWidth();
                peerSlot.getView().setLayoutParams(layoutParams);
                continue;
            }

            // Placement is row-major. For example, idx 4 with 3 columns goes to row 1, column 1.
            GridLayout.Spec rowSpec = GridLayout.spec(idx / model.getCol(), GridLayout.CENTER);
            GridLayout.Spec colSpec = GridLayout.spec(idx % model.getCol(), GridLayout.CENTER);
            GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(rowSpec, colSpec);
            gridLayoutParams.height = model.getSide();
            gridLayoutParams.width = model.getSide();
            binding.peersLayout.addView(peerSlot.getView(), gridLayoutParams);
            ViewGroup.LayoutParams layoutParams = peerSlot.getView().getLayoutParams();
            layoutParams.height = model.getSide();
            layoutParams.width = model.getSide();
            peerSlot.getView().setLayoutParams(layoutParams);
            idx++;
        }
    }

    /**
     * Taps on a playing video surface are routed to the same focus toggle as taps on the tile.
     */
    private void onCameraViewClick(PeerSlot peer, View view) {
        onPeerViewClick(peer);
    }

    private void onDesktopViewClick(PeerSlot peer, View view) {
        onPeerViewClick(peer);
    }


    // Computes rows, columns and cell side for the peer grid; returns null when the grid is left.
    private GridSizeModel computeGridSize(Size viewBoxSize) {
        // The count includes the own slot. With a focused peer, that peer is subtracted because it
        // is not in the grid.
        int numPeers = getPeerMap().size();
        if (focusedPeer != null) {
            // If the focused peer is the only one, focus is left. The refresh inside
            // toggleFocusedPeer computes the grid again with no focus.
            if (--numPeers == 0) {
                toggleFocusedPeer(focusedPeer);
                return null;
            }
        }
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int controlsBoxHeight = 172;
        // controlsBoxHeight is given in dp and converted to pixels, then kept free of grid rows.
        int controlsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, controlsBoxHeight, metrics);
        // With focus, the square master view (screen width tall) sits above the grid, so its
        // height is subtracted as well.
        int gridViewHeight = viewBoxSize.getHeight() - viewBoxSize.getWidth() - controlsHeight;
        if (focusedPeer == null) {
            gridViewHeight = viewBoxSize.getHeight() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, controlsBoxHeight, metrics);
        }

        int gridViewWidth = viewBoxSize.getWidth();

        if (focusedPeer != null) {
            // rows counts tiles stacked vertically and cols counts tiles across. Example
            // with width 1080, height 500 and 3 peers. First pass: max(500, 360) = 500, but three
            // across need 1500 > 1080, so the side drops by ceil(420/3) = 140 to 360. Second pass,
            // two down and two across: 360, but two down need 720 > 500, so the side drops by 110
            // to 250. That is no better, so 360 is kept.
            int rows = 1;
            int cols = numPeers;
            int bestCellSide = 0;

            Log.d(TAG, gridViewWidth + " " + gridViewHeight + " " + numPeers);
            // Grow the row count until the cell side stops increasing
            while (true) {
                int cellSide = Math.max(
                        gridViewHeight / rows,
                        gridViewWidth / numPeers
                );
                int usedHeight = cellSide * rows;
                if (usedHeight > gridViewHeight) {
                    cellSide -= (int) Math.ceil((usedHeight - gridViewHeight) / (float) rows);
                }
                int usedWidth = cellSide * cols;
                if (usedWidth > gridViewWidth) {
                    cellSide -= (int) Math.ceil((usedWidth - gridViewWidth) / (float) cols);
                }
                if (cellSide <= bestCellSide) {
                    break;
                }
                bestCellSide = cellSide;
                rows++;
                cols = (int) Math.ceil(numPeers / (float) rows);
            }


            // The model's rows and columns are the number of whole cells of the chosen side that
            // fit, not the loop's counts. In the example above, 500/360 gives 1 row and 1080/360
            // gives 3 columns.
            GridSizeModel model = new GridSizeModel((int) Math.floor(gridViewHeight / bestCellSide), (int) Math.floor(gridViewWidth / bestCellSide));

            model.setSide(bestCellSide);
            model.setWidth(gridViewWidth);
            model.setHeight(gridViewHeight);
            Log.d(TAG, model.toString());
            return model;

        } else {
            // The plain grid is close to square. It uses round(sqrt(n)) rows, and adds one column
            // when that square is too small. For example, 5 peers give 2 rows and 3 columns, and 7
            // peers give 3 by 3.
            int bestDimension = (int) Math.round(Math.sqrt(numPeers));
            GridSizeModel model;
            if (bestDimension * bestDimension >= numPeers) {
                model = new GridSizeModel(bestDimension, bestDimension);
            } else {
                model = new GridSizeModel(bestDimension, bestDimension + 1);
            }
            model.setHeight(gridViewHeight);
            model.setWidth(viewBoxSize.getWidth());
            // The side is the smaller fit, so cells fit both ways. For example, width 1080, height
            // 1600 and 2 by 3 give min(360, 800) = 360.
            model.setSide(Math.min(model.getWidth() / model.getCol(), model.getHeight() / model.getRow()));
            Log.d(TAG, model.toString());
            return model;

        }

    }

    private static void disableLoudspeakerButton(FragmentConvoBinding binding) {
        binding.loudspeakerBtn.setClickable(false);
    }

    /**
     * With a headset, the loudspeaker is turned off and its button locked. Without one, the
     * loudspeaker is turned on and the button is usable again.
     */
    private void onHeadsetStateChanged(FragmentConvoBinding binding, boolean present) {
        binding.loudspeakerBtn.setClickable(!present);
        switchSpeaker(!present);
        updateSpeakerButton(!present, null);
        context.setLoudspeakerOpen(!present);
    }

    private void onMicClick(View v) {
        toggleMic();
    }

    private void onLoudspeakerClick(View v) {
        // setLoudspeakerOn receives the new value before the stored flag flips.
        setLoudspeakerOn(!context.isLoudspeakerOpen());
        context.setLoudspeakerOpen(!context.isLoudspeakerOpen());
    }

    private void onHangupClick(View v) {
        hangUp();
    }

    private void onCameraClick(View v) {
        toggleCamera();
    }

    private void onSwitchCameraClick(View v) {
        toggleCameraFacing();
    }

    private void onMembersClick(View v) {
        openMemberPicker();
    }

    private void onFloatWinClick(View v) {
        showFloatWin();
    }

    private void onScreenShareClick(View v) {
        shareScreen();
    }

    private void finishActivityDelayed() {
        getActivity().finish();
    }

    private void finishActivity() {
        getActivity().finish();
    }

    private void onPeerTapped(PeerSlot peer, View v) {
        toggleFocusedPeer(peer);
    }

    /**
     * The result is not checked. The room is always left, the status becomes 5 and the activity
     * finishes one second later.
     */
    private void onCallEnded(JSObject result, boolean ok) {
        getRtcClient().exitRoom();
        context.setStatus(5);
        getHandler().postDelayed(() -> finishActivityDelayed(), 1000);
    }

    private void onGroupCallCreated(FragmentConvoBinding binding, List userIds, JSObject result, boolean ok) {
        // Bitrates and the invitation code fall back to defaults when the response lacks them.
        // userIds is the invite list without the own id. Hung up meanwhile (status 4 or 5): the
        // hang-up went without a call id, so the call just made is hung up now.
        if (context.getStatus() >= 4) {
            if (ok && result != null) getCallClient().hangupGroupCall(result.getString("callId"), null);
            return;
        }
        // On success the status becomes 1, the call details are stored, hang-up is re-enabled, the
        // room is joined and member removal starts with the invite list. On failure a toast shows
        // and the activity finishes after one second.
        if (ok && result != null) {
            context.setStatus(1);
            context.setCallId(result.getString("callId"));
            context.setRoomId(result.getString("roomId"));
            context.setServerUrl(result.getString("serverUrl"));
            context.setMaxBitrate(result.getInteger("maxBitrate", 1000000));
            context.setMinBitrate(result.getInteger("minBitrate", 500000));
            context.setInvitationCode(result.getInteger("invitationCode", 0));

            binding.hangupBtn.setClickable(true);
            getRtcClient().joinRoom(context.getServerUrl(), context.getRoomId(), context.getUserId());
            getCallService().startMemberRemoval(userIds, getCallClient());
        } else {
            Toast.makeText(getContext(), "呼叫失败", Toast.LENGTH_LONG).show();
            getHandler().postDelayed(() -> finishActivity(), 1000);
        }
    }

    protected void updateMicIcon(PeerSlot peer) {
        // The tile must already be inflated. The icon starts hidden (peer_view) and shows once the mic state is known.
        peer.getView().findViewById(R.id.mic_status_icon).setVisibility(View.VISIBLE);
        // Chooses the open mic image when the peer has audio, and the red closed one when it does
        // not.
        if (peer.hasAudio()) {
            ((ImageView) peer.getView().findViewById(R.id.mic_status_icon)).setImageResource(R.drawable.mic_layer);
        } else {
            ((ImageView) peer.getView().findViewById(R.id.mic_status_icon)).setImageResource(R.drawable.micclosed_red_10dp);
        }
    }
}
