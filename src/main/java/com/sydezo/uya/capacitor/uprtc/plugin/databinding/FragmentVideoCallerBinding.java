/*
 * Gathers the views of the caller video call layout into typed, final public fields for UI code to
 * use directly. inflate builds fragment_video_caller, optionally adds it to a parent and then
 * calls bind. bind looks up each required child by ID in a fixed order and throws a
 * NullPointerException naming the first missing one. Only a complete set reaches the private
 * constructor, and the root must be a ConstraintDragLayout because bind casts it. It follows the
 * same pattern as the callee binding, but has no answer or refuse buttons and binds two
 * video_call_bottom panels instead.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydezo.uya.capacitor.uprtc.plugin.R;
import com.sydezo.uya.capacitor.uprtc.plugin.widgets.ConstraintDragLayout;

/** Caller 视频通话界面 ViewBinding. */
public final class FragmentVideoCallerBinding implements ViewBinding {
  /**
   * Root given to bind after its cast to ConstraintDragLayout; getRoot returns it unchanged.
   */
  @NonNull private final ConstraintDragLayout rootView;

  /** 通话对方头像。 */
  @NonNull public final ImageView callAvatar;

  /** 通话时长计时器。 */
  @NonNull public final Chronometer callChronometer;

  /** 通话对方名称。 */
  @NonNull public final TextView callName;

  /** 呼叫状态。 */
  @NonNull public final TextView callStatus;

  /** 摄像头开关按钮。 */
  @NonNull public final ImageButton cameraEnableBtn;

  /** 摄像头开关文本。 */
  @NonNull public final TextView cameraEnableText;

  /** 摄像头预览区域。 */
  @NonNull public final LinearLayout cameraPreviewLayout;

  /** 摄像头小预览区域。 */
  @NonNull public final LinearLayout cameraSmallPreviewLayout;

  /** 摄像头切换按钮。 */
  @NonNull public final ImageButton cameraSwitchBtn;

  /** 摄像头切换按钮文本。 */
  @NonNull public final TextView cameraSwitchText;

  /** 浮窗按钮。 */
  @NonNull public final ImageView floatWinBtn;

  /** 挂断按钮。 */
  @NonNull public final ImageButton hangupBtn;

  /** 挂断按钮文本。 */
  @NonNull public final TextView hangupText;

  /** 扬声器按钮。 */
  @NonNull public final ImageButton loudspeakerBtn;

  /** 扬声器按钮文本。 */
  @NonNull public final TextView loudspeakerText;

  /** 麦克风按钮。 */
  @NonNull public final ImageButton micBtn;

  /** 麦克风按钮文本。 */
  @NonNull public final TextView micText;

  /** 桌面共享按钮。 */
  @NonNull public final ImageButton shareDesktopBtn;

  /** 用户信息面板。 */
  @NonNull public final LinearLayout userInfoPanel;

  /** 底部默认按钮面板。 */
  @NonNull public final LinearLayout videoCallBottomDefaultLayout;

  /** 视频通话底部按钮区域。 */
  @NonNull public final LinearLayout videoCallBottomLayout;

  /**
   * Private, so bind is the only way to build an instance, and it calls this only once all 21
   * child lookups have succeeded.
   */
  private FragmentVideoCallerBinding(
      @NonNull ConstraintDragLayout rootView,
      @NonNull ImageView callAvatar,
      @NonNull Chronometer callChronometer,
      @NonNull TextView callName,
      @NonNull TextView callStatus,
      @NonNull ImageButton cameraEnableBtn,
      @NonNull TextView cameraEnableText,
      @NonNull LinearLayout cameraPreviewLayout,
      @NonNull LinearLayout cameraSmallPreviewLayout,
      @NonNull ImageButton cameraSwitchBtn,
      @NonNull TextView cameraSwitchText,
      @NonNull ImageView floatWinBtn,
      @NonNull ImageButton hangupBtn,
      @NonNull TextView hangupText,
      @NonNull ImageButton loudspeakerBtn,
      @NonNull TextView loudspeakerText,
      @NonNull ImageButton micBtn,
      @NonNull TextView micText,
      @NonNull ImageButton shareDesktopBtn,
      @NonNull LinearLayout userInfoPanel,
      @NonNull LinearLayout videoCallBottomDefaultLayout,
      @NonNull LinearLayout videoCallBottomLayout) {
    // bind passes these positionally, and the two bottom LinearLayouts and many TextViews share
    // types, so swapped arguments would compile and silently bind the wrong views.
    this.rootView = rootView;
    this.callAvatar = callAvatar;
    this.callChronometer = callChronometer;
    this.callName = callName;
    this.callStatus = callStatus;
    this.cameraEnableBtn = cameraEnableBtn;
    this.cameraEnableText = cameraEnableText;
    this.cameraPreviewLayout = cameraPreviewLayout;
    this.cameraSmallPreviewLayout = cameraSmallPreviewLayout;
    this.cameraSwitchBtn = cameraSwitchBtn;
    this.cameraSwitchText = cameraSwitchText;
    this.floatWinBtn = floatWinBtn;
    this.hangupBtn = hangupBtn;
    this.hangupText = hangupText;
    this.loudspeakerBtn = loudspeakerBtn;
    this.loudspeakerText = loudspeakerText;
    this.micBtn = micBtn;
    this.micText = micText;
    this.shareDesktopBtn = shareDesktopBtn;
    this.userInfoPanel = userInfoPanel;
    this.videoCallBottomDefaultLayout = videoCallBottomDefaultLayout;
    this.videoCallBottomLayout = videoCallBottomLayout;
  }

  /**
   * Returns the root typed as ConstraintDragLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintDragLayout getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false, since attaching calls addView on it.
   */
  @NonNull
  public static FragmentVideoCallerBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the layout root and parent only supplies
    // layout params; attachment, if wanted, happens explicitly below.
    View root = inflater.inflate(R.layout.fragment_video_caller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional addView, so a layout missing a required view throws with
    // root already attached to parent.
    return bind(root);
  }

  /**
   * Accepts any inflated view tree and either returns a binding with every field set or throws; it
   * never yields a partial binding.
   */
  @NonNull
  public static FragmentVideoCallerBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup so the error path can name it.
    int id;
    // A failed lookup breaks out of this block, and control passes its end only through such a
    // break.
    missingId:
    {
      // Order matters for error reporting: the first absent ID in this sequence is the one named.
      // For example, with call_status and share_desktop_btn both missing, the message names
      // call_status.
      id = R.id.call_avatar;
      // The generic result is cast at assignment, so an ID present with the wrong view type throws
      // ClassCastException rather than reaching the missing-view path.
      ImageView callAvatar = ViewBindings.findChildViewById(rootView, id);
      if (callAvatar == null) {
        break missingId;
      }

      id = R.id.call_chronometer;
      Chronometer callChronometer = ViewBindings.findChildViewById(rootView, id);
      if (callChronometer == null) {
        break missingId;
      }

      id = R.id.call_name;
      TextView callName = ViewBindings.findChildViewById(rootView, id);
      if (callName == null) {
        break missingId;
      }

      id = R.id.call_status;
      TextView callStatus = ViewBindings.findChildViewById(rootView, id);
      if (callStatus == null) {
        break missingId;
      }

      id = R.id.camera_enable_btn;
      ImageButton cameraEnableBtn = ViewBindings.findChildViewById(rootView, id);
      if (cameraEnableBtn == null) {
        break missingId;
      }

      id = R.id.camera_enable_text;
      TextView cameraEnableText = ViewBindings.findChildViewById(rootView, id);
      if (cameraEnableText == null) {
        break missingId;
      }

      id = R.id.camera_preview_layout;
      LinearLayout cameraPreviewLayout = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreviewLayout == null) {
        break missingId;
      }

      id = R.id.camera_small_preview_layout;
      LinearLayout cameraSmallPreviewLayout = ViewBindings.findChildViewById(rootView, id);
      if (cameraSmallPreviewLayout == null) {
        break missingId;
      }

      id = R.id.camera_switch_btn;
      ImageButton cameraSwitchBtn = ViewBindings.findChildViewById(rootView, id);
      if (cameraSwitchBtn == null) {
        break missingId;
      }

      id = R.id.camera_switch_text;
      TextView cameraSwitchText = ViewBindings.findChildViewById(rootView, id);
      if (cameraSwitchText == null) {
        break missingId;
      }

      // Looked up as an ImageView, so float_win_btn may be an ImageButton or any other ImageView
      // subclass.
      id = R.id.float_win_btn;
      ImageView floatWinBtn = ViewBindings.findChildViewById(rootView, id);
      if (floatWinBtn == null) {
        break missingId;
      }

      id = R.id.hangup_btn;
      ImageButton hangupBtn = ViewBindings.findChildViewById(rootView, id);
      if (hangupBtn == null) {
        break missingId;
      }

      id = R.id.hangup_text;
      TextView hangupText = ViewBindings.findChildViewById(rootView, id);
      if (hangupText == null) {
        break missingId;
      }

      id = R.id.loudspeaker_btn;
      ImageButton loudspeakerBtn = ViewBindings.findChildViewById(rootView, id);
      if (loudspeakerBtn == null) {
        break missingId;
      }

      id = R.id.loudspeaker_text;
      TextView loudspeakerText = ViewBindings.findChildViewById(rootView, id);
      if (loudspeakerText == null) {
        break missingId;
      }

      id = R.id.mic_btn;
      ImageButton micBtn = ViewBindings.findChildViewById(rootView, id);
      if (micBtn == null) {
        break missingId;
      }

      id = R.id.mic_text;
      TextView micText = ViewBindings.findChildViewById(rootView, id);
      if (micText == null) {
        break missingId;
      }

      id = R.id.share_desktop_btn;
      ImageButton shareDesktopBtn = ViewBindings.findChildViewById(rootView, id);
      if (shareDesktopBtn == null) {
        break missingId;
      }

      id = R.id.user_info_panel;
      LinearLayout userInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (userInfoPanel == null) {
        break missingId;
      }

      // The default bottom panel and the one looked up next are distinct required IDs, and both
      // must exist in the layout.
      id = R.id.video_call_bottom_default_layout;
      LinearLayout videoCallBottomDefaultLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoCallBottomDefaultLayout == null) {
        break missingId;
      }

      id = R.id.video_call_bottom_layout;
      LinearLayout videoCallBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoCallBottomLayout == null) {
        break missingId;
      }

      // Casting the root last means a root that is not a ConstraintDragLayout passes every child
      // check and then fails with ClassCastException.
      return new FragmentVideoCallerBinding((ConstraintDragLayout) rootView, callAvatar,
          callChronometer, callName, callStatus, cameraEnableBtn, cameraEnableText,
          cameraPreviewLayout, cameraSmallPreviewLayout, cameraSwitchBtn, cameraSwitchText,
          floatWinBtn, hangupBtn, hangupText, loudspeakerBtn, loudspeakerText, micBtn, micText,
          shareDesktopBtn, userInfoPanel, videoCallBottomDefaultLayout, videoCallBottomLayout);
    }
    // Reached only through a break, with id set to the failed lookup; getResourceName gives the
    // package:id/entry form, for example one ending in id/call_avatar.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at bind time with the resource name, rather than leaving a null in a @NonNull field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
