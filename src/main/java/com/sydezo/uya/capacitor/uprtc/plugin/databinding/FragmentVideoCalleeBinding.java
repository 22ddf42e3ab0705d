/*
 * Gathers the views of the callee video call layout into typed, final public fields, so UI code
 * can reach each button, label and preview area without doing its own lookups. inflate builds the
 * fragment_video_callee layout, optionally adds it to a parent, then hands the root to bind. bind
 * looks up every required child by resource ID in a fixed order. It stops at the first one it
 * cannot find and throws a NullPointerException naming that ID; otherwise it passes all views to
 * the private constructor. The root itself must be a ConstraintDragLayout, since bind casts it.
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

/** Callee 视频通话界面 ViewBinding. */
public final class FragmentVideoCalleeBinding implements ViewBinding {
  /**
   * Root passed to bind, kept as a ConstraintDragLayout after the cast there, and the only view
   * getRoot hands out.
   */
  @NonNull private final ConstraintDragLayout rootView;

  /** 接听按钮。 */
  @NonNull public final ImageButton answerBtn;

  /** 通话对方头像。 */
  @NonNull public final ImageView callAvatar;

  /** 通话时长计时器。 */
  @NonNull public final Chronometer callChronometer;

  /** 通话对方名称。 */
  @NonNull public final TextView callName;

  /** 呼叫状态。 */
  @NonNull public final TextView callStatus;

  /** 通话中底部按钮区域。 */
  @NonNull public final LinearLayout callingBottomLayout;

  /** 摄像头开关按钮。 */
  @NonNull public final ImageButton cameraEnableBtn;

  /** 摄像头开关按钮。 */
  @NonNull public final ImageButton cameraEnableBtn1;

  /** 摄像头开关文本。 */
  @NonNull public final TextView cameraEnableText;

  /** 摄像头预览区域。 */
  @NonNull public final LinearLayout cameraPreviewLayout;

  /** 摄像头小预览区域。 */
  @NonNull public final LinearLayout cameraSmallPreviewLayout;

  /** 摄像头切换按钮。 */
  @NonNull public final ImageButton cameraSwitchBtn;

  /** 摄像头切换按钮。 */
  @NonNull public final ImageButton cameraSwitchBtn1;

  /** 摄像头切换按钮文本。 */
  @NonNull public final TextView cameraSwitchText;

  /**
   * Held as an ImageView rather than an ImageButton, so the float_win_btn view may be any
   * ImageView, an ImageButton included.
   */
  @NonNull public final ImageView floatWinBtn;

  /** 挂断按钮。 */
  @NonNull public final ImageButton hangupBtn;

  /**
   * Label looked up under hangup_text; like every field here it is required and is set once bind
   * returns.
   */
  @NonNull public final TextView hangupText;

  /** 扬声器按钮。 */
  @NonNull public final ImageButton loudspeakerBtn;

  @NonNull public final TextView loudspeakerText;

  /** 麦克风按钮。 */
  @NonNull public final ImageButton micBtn;

  @NonNull public final TextView micText;

  /** 拒绝按钮。 */
  @NonNull public final ImageButton refuseBtn;

  /** 桌面共享按钮。 */
  @NonNull public final ImageButton shareDesktopBtn;

  /** 用户信息面板。 */
  @NonNull public final LinearLayout userInfoPanel;

  /** 等待态底部按钮区域。 */
  @NonNull public final LinearLayout waitingBottomLayout;

  private FragmentVideoCalleeBinding(
      @NonNull ConstraintDragLayout rootView,
      @NonNull ImageButton answerBtn,
      @NonNull ImageView callAvatar,
      @NonNull Chronometer callChronometer,
      @NonNull TextView callName,
      @NonNull TextView callStatus,
      @NonNull LinearLayout callingBottomLayout,
      @NonNull ImageButton cameraEnableBtn,
      @NonNull ImageButton cameraEnableBtn1,
      @NonNull TextView cameraEnableText,
      @NonNull LinearLayout cameraPreviewLayout,
      @NonNull LinearLayout cameraSmallPreviewLayout,
      @NonNull ImageButton cameraSwitchBtn,
      @NonNull ImageButton cameraSwitchBtn1,
      @NonNull TextView cameraSwitchText,
      @NonNull ImageView floatWinBtn,
      @NonNull ImageButton hangupBtn,
      @NonNull TextView hangupText,
      @NonNull ImageButton loudspeakerBtn,
      @NonNull TextView loudspeakerText,
      @NonNull ImageButton micBtn,
      @NonNull TextView micText,
      @NonNull ImageButton refuseBtn,
      @NonNull ImageButton shareDesktopBtn,
      @NonNull LinearLayout userInfoPanel,
      @NonNull LinearLayout waitingBottomLayout) {
    // Parameters are assigned in declaration order, and bind passes its arguments positionally.
    // Many of them share a type (several ImageButtons, TextViews and LinearLayouts), so swapping
    // two there would still compile but wire the wrong views.
    this.rootView = rootView;
    this.answerBtn = answerBtn;
    this.callAvatar = callAvatar;
    this.callChronometer = callChronometer;
    this.callName = callName;
    this.callStatus = callStatus;
    this.callingBottomLayout = callingBottomLayout;
    this.cameraEnableBtn = cameraEnableBtn;
    this.cameraEnableBtn1 = cameraEnableBtn1;
    this.cameraEnableText = cameraEnableText;
    this.cameraPreviewLayout = cameraPreviewLayout;
    this.cameraSmallPreviewLayout = cameraSmallPreviewLayout;
    this.cameraSwitchBtn = cameraSwitchBtn;
    this.cameraSwitchBtn1 = cameraSwitchBtn1;
    this.cameraSwitchText = cameraSwitchText;
    this.floatWinBtn = floatWinBtn;
    this.hangupBtn = hangupBtn;
    this.hangupText = hangupText;
    this.loudspeakerBtn = loudspeakerBtn;
    this.loudspeakerText = loudspeakerText;
    this.micBtn = micBtn;
    this.micText = micText;
    this.refuseBtn = refuseBtn;
    this.shareDesktopBtn = shareDesktopBtn;
    this.userInfoPanel = userInfoPanel;
    this.waitingBottomLayout = waitingBottomLayout;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintDragLayout, so callers can use drag-layout
   * methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintDragLayout getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false, because the attach step calls addView on
   * it.
   */
  @NonNull
  public static FragmentVideoCalleeBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params suited to
    // parent while leaving attachment to the explicit addView below. The returned view is
    // therefore the layout root, not parent.
    View root = inflater.inflate(R.layout.fragment_video_callee, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attachment happens before bind, so if a required view is missing the exception is thrown
    // after root has already been added to parent.
    return bind(root);
  }

  /**
   * Works on any already inflated view tree, such as one a fragment inflated itself. Each child is
   * searched for beneath rootView, and either every view is found or no binding is created at all.
   */
  @NonNull
  public static FragmentVideoCalleeBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up, so after a break it still names the view that was missing.
    int id;
    // Each failed lookup breaks out of this labeled block to the error path below; only the fully
    // successful path returns from inside it.
    missingId:
    {
      // Lookups run in this fixed order and stop at the first miss, so if both call_name and
      // mic_btn were absent the error would name call_name.
      id = R.id.answer_btn;
      // findChildViewById is generic, so the cast to ImageButton happens at this assignment. A
      // view with this ID but of another type throws ClassCastException instead of taking the
      // missing-view path.
      ImageButton answerBtn = ViewBindings.findChildViewById(rootView, id);
      if (answerBtn == null) {
        break missingId;
      }

      id = R.id.call_avatar;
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

      id = R.id.calling_bottom_layout;
      LinearLayout callingBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (callingBottomLayout == null) {
        break missingId;
      }

      id = R.id.camera_enable_btn;
      ImageButton cameraEnableBtn = ViewBindings.findChildViewById(rootView, id);
      if (cameraEnableBtn == null) {
        break missingId;
      }

      // The layout must hold both camera_enable_btn and camera_enable_btn1; a missing second copy
      // fails the whole bind just like a missing main control.
      id = R.id.camera_enable_btn1;
      ImageButton cameraEnableBtn1 = ViewBindings.findChildViewById(rootView, id);
      if (cameraEnableBtn1 == null) {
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

      id = R.id.camera_switch_btn1;
      ImageButton cameraSwitchBtn1 = ViewBindings.findChildViewById(rootView, id);
      if (cameraSwitchBtn1 == null) {
        break missingId;
      }

      id = R.id.camera_switch_text;
      TextView cameraSwitchText = ViewBindings.findChildViewById(rootView, id);
      if (cameraSwitchText == null) {
        break missingId;
      }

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

      id = R.id.refuse_btn;
      ImageButton refuseBtn = ViewBindings.findChildViewById(rootView, id);
      if (refuseBtn == null) {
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

      // Last lookup; reaching the return below means all 25 child views were found.
      id = R.id.waiting_bottom_layout;
      LinearLayout waitingBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (waitingBottomLayout == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root that is not a
      // ConstraintDragLayout fails with ClassCastException rather than the missing-view message.
      // The arguments must follow the constructor's parameter order.
      return new FragmentVideoCalleeBinding((ConstraintDragLayout) rootView, answerBtn, callAvatar,
          callChronometer, callName, callStatus, callingBottomLayout, cameraEnableBtn,
          cameraEnableBtn1, cameraEnableText, cameraPreviewLayout, cameraSmallPreviewLayout,
          cameraSwitchBtn, cameraSwitchBtn1, cameraSwitchText, floatWinBtn, hangupBtn, hangupText,
          loudspeakerBtn, loudspeakerText, micBtn, micText, refuseBtn, shareDesktopBtn,
          userInfoPanel, waitingBottomLayout);
    }
    // Reached only through a break, with id still set to the failed lookup. getResourceName turns
    // the int into a readable name of the form package:id/entry, for example one ending in
    // id/mic_btn.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at bind time, naming the resource, so a layout lacking any required view is caught
    // before a null field could be used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
