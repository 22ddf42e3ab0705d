/*
 * Hosts the call screen for one-to-one calls and group conversations, with the call state held in
 * a bound CallService. onCreate registers a receiver for "uya_call_" broadcasts, then starts
 * and/or binds the service using the "call" or "convo" bundle from the launch intent. When the
 * service connects, onServiceConnected picks a fragment from the call or conversation context,
 * installs it, makes it the RTC client's handler and closes the floating window. A second later it
 * requests the call's permissions. Camera, microphone, overlay and screen-share actions go through
 * the generated permission dispatcher, and broadcast events are forwarded to whichever fragment is
 * current.
 */
package com.sydezo.uya.capacitor.uprtc.plugin;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.sydezo.uprtc.android.sdk.UPRTCClient;
import com.sydezo.uprtc.android.sdk.UShareScreenOptions;
import com.sydezo.uprtc.android.sdk.UShareScreenRequest;
import com.sydezo.uya.capacitor.common.utils.DeviceUtils;
import com.sydezo.uya.capacitor.uprtc.plugin.fragment.AudioCalleeFragment;
import com.sydezo.uya.capacitor.uprtc.plugin.fragment.AudioCallerFragment;
import com.sydezo.uya.capacitor.uprtc.plugin.fragment.BaseFragment;
import com.sydezo.uya.capacitor.uprtc.plugin.fragment.ConvoFragment;
import com.sydezo.uya.capacitor.uprtc.plugin.fragment.ConvoWaitingFragment;
import com.sydezo.uya.capacitor.uprtc.plugin.fragment.VideoCalleeFragment;
import com.sydezo.uya.capacitor.uprtc.plugin.fragment.VideoCallerFragment;
import com.sydezo.uya.capacitor.uprtc.plugin.model.CallContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.ConvoContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.UserModel;
import com.sydezo.uya.capacitor.uprtc.plugin.service.CallService;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import app.call.CallClient;

import app.call2.AvatarLoader;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The PermissionsDispatcher annotation processor generates RTCMainActivityPermissionsDispatcher
 * from this class, including the *WithPermissionCheck entry points and the routing of results to
 * the annotated methods below.
 */
@RuntimePermissions
public class RTCMainActivity extends AppCompatActivity implements ServiceConnection {
  /**
   * Class.toString() gives "class " followed by the fully qualified name, so log lines carry that
   * whole string as the tag.
   */
  private static final String LOG_TAG = RTCMainActivity.class.toString();

  /**
   * Set in onServiceConnected and reset to null in onServiceDisconnected; the methods that
   * dereference it expect the connection to be up.
   */
  private CallService.CallBinder callBinder = null;
  /**
   * The fragment currently on screen. It receives the broadcast callbacks and permission-denied
   * notices, and it is swapped out by onServiceConnected and convoCall.
   */
  private BaseFragment fragment;

  /**
   * Each action shares the nine-character prefix "uya_call_", which CallReceiver strips before it
   * switches on the rest.
   */
  interface CallAction {
    String ANSWER = "uya_call_answer";
    String REFUSE = "uya_call_refuse";
    String MISS_CALL = "uya_call_missCall";
    String HANGUP = "uya_call_hangup";
    String ADD = "uya_call_add";
    String ERROR = "uya_call_error";
    String CALL_REVOKE = "uya_call_callRevoke";
  }

  private Handler handler;
  private CallClient callManager;

  private UShareScreenRequest screenRequest = null;

  /**
   * Registered as not exported in onCreate and unregistered in onDestroy, so it only delivers
   * events while the activity exists.
   */
  public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action == null) {
        return;
      }

      if (!action.startsWith("uya_call_")) {
        return;
      }
      // Removes the "uya_call_" prefix, so for example "uya_call_missCall" becomes "missCall". The
      // cases must match the CallAction suffixes exactly, and any other suffix is logged.
      action = action.substring(9);

      switch (action) {
        case "answer":
          fragment.onCallAnswered();
          break;
        case "refuse": {
          String peerId = intent.getStringExtra("fromId");
          fragment.onCallRefused(peerId);
          break;
        }
        case "missCall":
          fragment.onCallMissed();
          break;
        case "hangup":
          fragment.onCallHungUp();
          break;
        case "add": {
          // Reads the "members" extra as a list of UserModel parcelables and passes it to the
          // fragment unchanged.
          ArrayList<UserModel> userModels = intent.getParcelableArrayListExtra("members");
          fragment.onMembersAdded(userModels);
          break;
        }
        case "error": {
          String peerId = intent.getStringExtra("fromId");
          fragment.onCallError(peerId);
          break;
        }
        case "callRevoke": {
          fragment.onCallRevoked();
          break;
        }
        default:
          Log.w(LOG_TAG, "call action " + action + " is invalid");
          break;
      }
    }
  }

  private CallReceiver callReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().hide();
    setContentView(R.layout.activity_rtcmain);

    // Created on the main thread in onCreate, so it posts to the main looper. CallClient shares
    // it, and onServiceConnected uses it for the delayed startCall.
    handler = new Handler();
    callManager = new CallClient(this, handler);

    callReceiver = new CallReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(CallAction.ANSWER);
    filter.addAction(CallAction.REFUSE);
    filter.addAction(CallAction.MISS_CALL);
    filter.addAction(CallAction.HANGUP);
    filter.addAction(CallAction.ADD);
    filter.addAction(CallAction.ERROR);
    filter.addAction(CallAction.CALL_REVOKE);
    // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions. The filter lists
    // exactly the seven CallAction values.
    ContextCompat.registerReceiver(this, callReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    // The value and the mask are the same four flags, so setFlags turns on exactly these and
    // leaves other window flags alone. The call UI can then wake the screen and appear over the
    // lock screen.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    getWindow().getDecorView()
        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    Intent intent = getIntent();
    if (intent != null) {
      // Opened from a notification: report it and cancel the notification
      String msgId = intent.getStringExtra("msgId");
      if (msgId != null) {
        // Broadcasts a status change with status 2 for the callId carried in the intent, before
        // any service work starts.
        Intent message = new Intent("UYA_onCallStatusChanged");
        String callId = intent.getStringExtra("callId");
        message.putExtra("callId", callId);
        message.putExtra("status", 2);
        sendBroadcast(message);

        // The ID is derived from msgId with the same formula that has to be used when the
        // notification is posted, otherwise cancel does not match it.
        int notificationId = Math.abs(msgId.hashCode());
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
      }

      // A "call" bundle wins over "convo". Each branch returns, so the service is started only
      // once and isDirectLaunch stays false for these launches.
      Bundle bundle = intent.getBundleExtra("call");
      if (bundle != null) {
        startCallService("call", bundle);
        return;
      }

      bundle = intent.getBundleExtra("convo");
      if (bundle != null) {
        startCallService("convo", bundle);
        return;
      }
    }

    // No call data in the intent: just bind to the running call service
    isDirectLaunch = true;
    // With a null bundle, startCallService only binds, which attaches to a service that is already
    // running or creates one.
    startCallService(null, null);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(LOG_TAG, "onDestroy");
    // Both unregistering and unbinding happen on every destroy. Unbinding comes before the stop
    // check, so the service lives on only if it was also started or another client holds it.
    unregisterReceiver(callReceiver);
    unbindService(this);
    // Not connected yet, or disconnected: there is no call service to stop from here.
    if (callBinder == null) {
      return;
    }

    // If either context is in floating-window mode the call continues outside this activity, so
    // the service is left running.
    if (callBinder.getCallContext() != null && callBinder.getCallContext().isFloatWin()) {
      return;
    }

    if (callBinder.getConvoContext() != null && callBinder.getConvoContext().isFloatWin()) {
      return;
    }
    Log.d(LOG_TAG, "will stop service");
    // Reached only when connected and neither context is floating, which ends the service-side
    // call along with the screen.
    callBinder.stopCallService();
  }

  /**
   * When success is false, fragment must be a ConvoFragment or the cast throws.
   */
  private void onMembersInvited(List<String> members, JSObject ret, boolean success) {
    // On success the binder receives the invited IDs along with callManager. On failure the same
    // IDs are removed from the conversation UI again.
    if (success)
      callBinder.startMemberRemoval(members, callManager);
    else
      ((ConvoFragment) fragment).removePeers(members);
  }

  // region Permission request and fragment
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Lets the dispatcher decide whether to call the @NeedsPermission method, the denied handler
    // or the never-ask-again handler for this request code.
    RTCMainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
  }

  public void startVideoCall() {
    // convoCall replaces the current fragment with a ConvoFragment once camera and microphone are
    // granted.
    RTCMainActivityPermissionsDispatcher.convoCallWithPermissionCheck(this);
  }

  @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
  public void convoCall() {
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    // Builds the fragment from the conversation context and makes it the RTC handler before the
    // transaction commits, so events during the swap already reach the new fragment.
    fragment = new ConvoFragment(callBinder.getConvoContext());
    callBinder.getRtcClient().setHandler(fragment);
    // Uses the same container and tag as onServiceConnected, so it replaces whatever call fragment
    // is showing.
    fragmentTransaction.replace(R.id.activity_call_replace_layout, fragment, "rtc_fragment_tag");
    fragmentTransaction.commit();
  }

  // region 开始电话：可能是语音，可能是视频

  // true when the activity was launched without call data in the intent
  private boolean isDirectLaunch = false;

  @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
  void videoCall() {
    // For a direct launch (rebinding to a call already in progress) the preview is skipped when
    // the camera is disabled or the client has already joined. For example, isDirectLaunch true
    // with isJoined true returns. A launch with call data always starts the preview.
    if (isDirectLaunch
        && (!callBinder.getCallContext().isCameraEnable() || callBinder.getRtcClient().isJoined())) {
      return;
    }
    fragment.startCameraPreview();
  }

  private void startCall(CallContext callContext) {
    // Kind 1 is the kind getCallTitle labels as a voice call. A null context, which is the
    // conversation case, also takes this branch, so only the microphone is requested there.
    if (callContext == null || callContext.getCallKind() == 1) {
      RTCMainActivityPermissionsDispatcher.audioCallWithPermissionCheck(this);

    } else {
      RTCMainActivityPermissionsDispatcher.videoCallWithPermissionCheck(this);
    }
  }

  // Nothing to do once the microphone permission is granted
  @NeedsPermission({Manifest.permission.RECORD_AUDIO})
  void audioCall() {

  }

  // endregion

  public void requestOpenCamera() {
    // The dispatcher runs openCamera once CAMERA is granted, or one of the camera handlers below
    // if it is not.
    RTCMainActivityPermissionsDispatcher.openCameraWithPermissionCheck(this);
  }

  @NeedsPermission({Manifest.permission.CAMERA})
  public void openCamera() {
    // Acts only when a conversation context exists, and in that case it casts the current fragment
    // to ConvoFragment.
    if (callBinder.getConvoContext() != null)
      ((ConvoFragment) fragment).startLocalVideo();
  }

  @OnPermissionDenied({Manifest.permission.CAMERA})
  void onCameraDenied() {
    Log.e(LOG_TAG, "camera denied");
    // Every CAMERA denial path, including the OK button of the never-ask dialog, ends in
    // onPermissionDenied so the fragment can react.
    fragment.onPermissionDenied(Manifest.permission.CAMERA);
  }

  @OnNeverAskAgain({Manifest.permission.CAMERA})
  void showCameraNeverAskAgainDialog() {
    Log.e(LOG_TAG, "camera never ask again");
    // Prefixes the message with getCallTitle(). The message says the camera permission is missing
    // and must be set in app management.
    new AlertDialog.Builder(this)
        .setMessage(getCallTitle() + "没有摄像机权限，请到应用管理中设置")
        .setPositiveButton("确定", this::onCameraDialogOk)
        .show();
  }

  private void onCameraDialogOk(DialogInterface dialog, int which) {
    fragment.onPermissionDenied(Manifest.permission.CAMERA);
  }

  @OnShowRationale({Manifest.permission.CAMERA})
  void showCameraRationale(PermissionRequest request) {
    // proceed lets the dispatcher show the system prompt, and cancel routes to onCameraDenied.
    new AlertDialog.Builder(this)
        .setMessage(getCallTitle() + "需要摄像头使用权限")
        .setPositiveButton("允许", (dialog, which) -> request.proceed())
        .setNegativeButton("拒绝", (dialog, which) -> request.cancel())
        .show();
  }

  @OnPermissionDenied({Manifest.permission.RECORD_AUDIO})
  void onMicDenied() {
    Log.e(LOG_TAG, "mic denied");
    // Mirrors the camera path for RECORD_AUDIO, so the fragment learns which permission was
    // refused.
    fragment.onPermissionDenied(Manifest.permission.RECORD_AUDIO);
  }

  @OnNeverAskAgain({Manifest.permission.RECORD_AUDIO})
  void showMicNeverAskAgainDialog() {
    Log.e(LOG_TAG, "mic never ask again");
    // Prefixes the message with the call title. The message says the microphone permission is
    // missing and must be set in app management.
    new AlertDialog.Builder(this)
        .setMessage(getCallTitle() + "没有麦克风权限，请到应用管理中设置")
        .setPositiveButton("确定", this::onMicDialogOk)
        .show();
  }

  private void onMicDialogOk(DialogInterface dialog, int which) {
    fragment.onPermissionDenied(Manifest.permission.RECORD_AUDIO);
  }

  @OnShowRationale({Manifest.permission.RECORD_AUDIO})
  void showMicRationale(PermissionRequest request) {
    // Positive button proceeds with the system prompt and negative cancels, which ends in
    // onMicDenied.
    new AlertDialog.Builder(this)
        .setMessage(getCallTitle() + "需要麦克风使用权限")
        .setPositiveButton("允许", (dialog, which) -> request.proceed())
        .setNegativeButton("拒绝", (dialog, which) -> request.cancel())
        .show();
  }

  public void requestShowFloatWin() {
    // The dispatcher handles SYSTEM_ALERT_WINDOW through its own request flow. The result comes
    // back through onActivityResult, which forwards it to the dispatcher first.
    RTCMainActivityPermissionsDispatcher.showFloatWinWithPermissionCheck(this);
  }

  @NeedsPermission({Manifest.permission.SYSTEM_ALERT_WINDOW})
  void showFloatWin() {
    Log.d(LOG_TAG, "showFloatWinCheck");
    // The fragment gets resumeCall before finish. onDestroy then keeps the service running only
    // when a context reports floating-window mode.
    fragment.resumeCall();
    finish();
  }

  @OnPermissionDenied({Manifest.permission.SYSTEM_ALERT_WINDOW})
  void onFloatWinDenied() {
    // Only logs, so the call screen stays in place.
    Log.e(LOG_TAG, "system alert window denied");
  }

  @OnShowRationale({Manifest.permission.SYSTEM_ALERT_WINDOW})
  void showFloatWinRationale(PermissionRequest request) {
    // Explains that the floating window is needed to minimize the window, share the desktop and
    // add members.
    new AlertDialog.Builder(this)
        .setMessage("窗口最小化、分享桌面、添加成员时需要显示悬浮窗")
        .setPositiveButton("允许", (dialog, which) -> request.proceed())
        .setNegativeButton("拒绝", (dialog, which) -> request.cancel())
        .show();
  }
  // endregion

  private String getCallTitle() {
    // Returns the prefix for the permission dialogs: voice or video for a one-to-one call by kind,
    // "multi-party call" for a conversation, and an empty string when neither context exists.
    if (callBinder.getCallContext() != null) {
      if (callBinder.getCallContext().getCallKind() == 1)
        return "语音通话";
      return "视频通话";
    } else if (callBinder.getConvoContext() != null) {
      return "多人通话";
    }
    return "";
  }

  // region Screen Share

  public void prepareScreenShare() {
    // Screen sharing is gated on FOREGROUND_SERVICE. Once it is granted, shareDesktop runs
    // startScreenShare.
    RTCMainActivityPermissionsDispatcher.shareDesktopWithPermissionCheck(this);
  }

  @NeedsPermission({Manifest.permission.FOREGROUND_SERVICE})
  void shareDesktop() {
    startScreenShare();
  }

  // endregion

  // region ServiceConnection

  public CallService.CallBinder getCallService() {
    return callBinder;
  }

  private void startCallService(String key, Bundle bundle) {
    // When a bundle is given, the service is started as well as bound (startForegroundService on
    // API 26 and above), so it outlives the binding. Without one it is only bound with
    // BIND_AUTO_CREATE.
    Intent intent = new Intent(RTCMainActivity.this, CallService.class);
    if (bundle != null) {
      intent.putExtra(key, bundle);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(intent);
      } else {
        startService(intent);
      }
    }
    bindService(intent, RTCMainActivity.this, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    Log.d(LOG_TAG, "onServiceConnected");
    callBinder = (CallService.CallBinder) service;
    Intent intent = getIntent();
    // When the launch intent carries the addConvoMembers action (the action showAddMembersFloatWin
    // sets), the chosen members are added to the binder and their IDs are invited. The result then
    // goes to onMembersInvited.
    if (intent != null && "addConvoMembers".equals(intent.getAction())) {
      ArrayList<UserModel> users = intent.getParcelableArrayListExtra("members");
      callBinder.addMembers(users);
      List<String> ids = new ArrayList<>(users.size());
      for (UserModel userModel : users) {
        ids.add(userModel.getUserId());
      }
      callManager.inviteGroupMembers(callBinder.getConvoContext().getCallId(),
          ids, callBinder.getConvoContext().getRoomName(),
          (ret, success) -> onMembersInvited(ids, ret, success));
    }

    CallContext callContext = callBinder.getCallContext();
    if (callContext != null) {
      // Kind 1 selects the audio fragments and any other kind selects video. Role 1 picks the
      // Caller variant and any other role picks the Callee one.
      if (callContext.getCallKind()==1) {
        if (callContext.getRole()==1) {
          fragment = new AudioCallerFragment(callContext);
        } else {
          fragment = new AudioCalleeFragment(callContext);
        }
      } else {
        if (callContext.getRole()==1) {
          fragment = new VideoCallerFragment(callContext);
        } else {
          fragment = new VideoCalleeFragment(callContext);
        }
      }

      // AvatarLoader.userId is a static that this code sets to the local user's ID on every
      // connection.
      AvatarLoader.userId = callContext.me().getUserId();
    }

    ConvoContext convoContext = callBinder.getConvoContext();
    if (convoContext != null) {
      // Role 1, or status 3, opens the full ConvoFragment directly, and every other case shows the
      // waiting fragment. Because this check runs after the call-context check, a conversation
      // context replaces any call fragment chosen above.
      if (convoContext.getRole()==1 || convoContext.getStatus()==3) {
        fragment = new ConvoFragment(convoContext);
      } else {
        fragment = new ConvoWaitingFragment(convoContext);
      }

      AvatarLoader.userId = convoContext.getUserId();
    }

    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.activity_call_replace_layout, fragment, "rtc_fragment_tag");
    // The service callback can arrive after the activity state is saved, so
    // commitAllowingStateLoss avoids the exception a plain commit would throw.
    fragmentTransaction.commitAllowingStateLoss();

    // The handler is attached only after the fragment is chosen. A null callContext still reaches
    // startCall, which then takes the audio branch.
    callBinder.getRtcClient().setHandler(fragment);
    callBinder.closeFloatWindow();
    handler.postDelayed(() -> startCall(callContext), 1000); // 等界面出来再启动电话
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    Log.d(LOG_TAG, "onServiceDisconnected");
    callBinder = null;
  }
  // endregion

  public void startScreenShare() {
    // Searches the client's codec capability JSON strings for the first entry whose mimeType is
    // video/vp8, compared case-insensitively. That whole string is passed to shareScreen.
    UPRTCClient client = callBinder.getRtcClient();
    Notification notification = callBinder.buildShareNotification(this, RTCMainActivity.class);

    String vp8Codec = "";
    try {
      for (String str : client.getCodecCapability()) {
        JSONObject code = new JSONObject(str);
        if (code.has("mimeType") && ("video/vp8".equals(code.getString("mimeType").toLowerCase()))) {
          vp8Codec = str;
          break;
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (vp8Codec.isEmpty()) {
      return;
    }

    UShareScreenOptions options = new UShareScreenOptions();
    Size screenSize = DeviceUtils.getScreenSize(this);
    // Fits the long side into 960 and the short side into 540 with one common factor. For a
    // 1080x1920 screen, min(960/1920, 540/1080) = 0.5, which gives a 960 width and a 540 height.
    float scale = Math.min((float) 960 / screenSize.getHeight(), (float) 540 / screenSize.getWidth());
    options.setWidth((int) (screenSize.getHeight() * scale));
    options.setHeight((int) (screenSize.getWidth() * scale));
    options.setCropToScale(false);

    // The request is kept so that onActivityResult can pass it the result of the screen-capture
    // consent dialog.
    screenRequest = client.shareScreen(this, options, notification, vp8Codec, null, null);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The dispatcher sees every result first, because the overlay permission is granted on a
    // settings screen that returns here.
    RTCMainActivityPermissionsDispatcher.onActivityResult(this, requestCode);
    if (screenRequest != null) {
      // A result of 1 starts desktop sharing through the binder and sends the task to the
      // background. Any other non-zero result is consumed, and 0 falls through to super.
      int result = screenRequest.onActivityResult(requestCode, resultCode, data);
      // 0: not a screen share result, 1: screen share started
      if (result != 0) {
        if (result == 1) {
          callBinder.startShareDesktop(this);
          moveTaskToBack(true);
        }
        return;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @NeedsPermission({Manifest.permission.SYSTEM_ALERT_WINDOW})
  public void showAddMembersFloatWin(ArrayList<UserModel> members, String roomName) {
    // Resumes the call, then opens the app's MainActivity in a new task with the existing members,
    // the room name as groupId and the addConvoMembers action. SINGLE_TOP reuses that activity if
    // it is already on top.
    fragment.resumeCall();
    Intent intent = new Intent();
    intent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
    intent.putParcelableArrayListExtra("existMembers", members);
    intent.putExtra("groupId", roomName);
    intent.setAction("addConvoMembers");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
  }

  public void requestShowAddMembersFloatWin(ArrayList<UserModel> members, String roomName) {
    // Entry point for fragments; the dispatcher calls showAddMembersFloatWin with the same
    // arguments once the overlay permission is granted.
    RTCMainActivityPermissionsDispatcher.showAddMembersFloatWinWithPermissionCheck(this, members, roomName);
  }

  // Back navigation is disabled on the call screen
  @Override
  public void onBackPressed() {
  }

  public CallClient getCallManager() {
    return callManager;
  }

  /**
   * The main-thread handler created in onCreate, the same one CallClient was constructed with.
   */
  public Handler getHandler() {
    return handler;
  }
}
