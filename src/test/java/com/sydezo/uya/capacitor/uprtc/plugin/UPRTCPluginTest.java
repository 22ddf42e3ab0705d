/*
 * Each test gets a fresh Phones in start() and closes it in stop(), so no call, screen or service
 * carries over. The helpers dial and incoming open alice's call screen and leave the call's id in
 * callId (incoming also leaves bob's reply in room), which later requests from bob build their
 * paths from. Tests act by clicking alice's buttons or sending bob's requests, and wait with
 * phones.until, which also runs the looper and tears down finished screens and stopped services. A
 * call is over when ended() sees both gone, and only then may the next dial or incoming start.
 */
package com.sydezo.uya.capacitor.uprtc.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydezo.uprtc.android.sdk.ShadowUPRTCClient;
import com.sydezo.uprtc.android.sdk.UPRTCClient;
import com.sydezo.uya.capacitor.uprtc.plugin.model.CallContext;
import com.sydezo.uya.capacitor.uprtc.plugin.service.CallService;
import com.sydezo.yoxin.mobile.start.RecordingWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.call2.CameraSelector2;

/**
 * One-to-one calls through the bridge, the call server and push server stand-ins and the in-process RTC
 * engine: the app is alice's phone, the test plays bob's (see Phones).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UPRTCPluginTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private Phones phones;
  /**
   * Overwritten by every dial or incoming, so a test making several calls always addresses the
   * latest one.
   */
  private String callId;
  /**
   * Set only by incoming; it carries serverUrl and roomId, which bobJoins reads.
   */
  private JSONObject room;

  @Before
  public void start() throws Exception {
    // Granted up front because the audio-only tests never answer a permission request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    phones = new Phones();
  }

  @After
  public void stop() throws Exception {
    phones.close();
    // Runs after phones.close(), so both phones have left their rooms before the RTC shadow is
    // reset.
    ShadowUPRTCClient.reset();
  }

  /**
   * Throws a ClassCastException if the view is not a TextView, and an exception as well if no view
   * has that id.
   */
  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** alice calls bob through the web layer; returns her call screen once bob's phone rings. */
  private RTCMainActivity dial(int kind) throws Exception {
    // org.json accepts the unquoted keys and single quotes used here and in Phones' ALICE and BOB.
    // Tests pass 1 for audio calls and 2 for video calls.
    phones.app.web.post("UPRTC", "call", new JSONObject("{caller:" + Phones.ALICE + ",callee:" + Phones.BOB + ",callKind:" + kind + "}"));
    RTCMainActivity screen = phones.openScreen();
    // Waits until bob's phone has the call push; its fromId and callKind show what the server
    // forwarded.
    JSONObject call = phones.bobGets("call");
    assertEquals("alice", call.getString("fromId"));
    assertEquals(kind, call.getInt("callKind"));
    callId = call.getString("callId");
    return screen;
  }

  /** bob calls alice; returns her call screen (opened by the push). */
  private RTCMainActivity incoming(int kind) throws Exception {
    // bob() returns null when the server answers with a non-zero code, so a refused call fails
    // this test at getString.
    room = phones.bob("/call/contact", new JSONObject().put("userId", "alice").put("callKind", kind));
    callId = room.getString("callId");
    return phones.openScreen();
  }

  /** The user grants what the screen asked for (camera and microphone): all PERMISSION_GRANTED. */
  private void grantAsked(RTCMainActivity screen) throws Exception {
    // The request may come a few looper turns after the screen is resumed, so this polls instead
    // of reading it at once.
    phones.until(() -> shadowOf(screen).getLastRequestedPermission() != null);
    String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
    // The screen's own requestCode is passed back so it matches the result to its request; a new
    // int array is all zeros, which is PERMISSION_GRANTED.
    screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
  }

  /** The overlay windows the call service shows. */
  private List<View> windows() {
    // Needs phones.service to be non-null, so it only works while the call service is alive.
    WindowManager wm = (WindowManager) phones.service.get().getSystemService(Context.WINDOW_SERVICE);
    return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
  }

  private void inCall(Activity screen) throws Exception {
    // The status text alone is not enough: the chronometer must also be shown once the call is
    // connected.
    phones.until(() -> text(screen, R.id.call_status).equals("正在通话"));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.call_chronometer).getVisibility());
  }

  private void ended() throws Exception {
    // step() nulls screen once it finishes and service once it stops itself, so both being null
    // means both were destroyed.
    phones.until(() -> phones.screen == null && phones.service == null);
  }

  @Test
  public void outgoingAudioCall() throws Exception {
    RTCMainActivity screen = dial(1);
    assertEquals("等待对方接听", text(screen, R.id.call_status));
    // Before bob answers, alice's phone plays the ringback.
    assertTrue(phones.playing());

    JSONObject answered = phones.bob("/call/" + callId + "/answer");
    inCall(screen);
    // bob's camera message comes before any track of his (alice has no slot for him yet): it is passed over.
    UPRTCClient early = new UPRTCClient(ctx);
    early.joinRoom(answered.getString("serverUrl"), answered.getString("roomId"), "bob");
    phones.until(early::isJoined);
    early.sendMessage("{\"peerId\":\"bob\",\"action\":\"yxCameraResume\"}");
    // Gives alice's side time to receive the message and pass it over before this early client
    // leaves.
    phones.pump(300);
    early.exitRoom();
    phones.bobJoins(answered);
    // bob's handler logs "media mic" only when alice's microphone track reaches him.
    phones.until(() -> phones.bobRtcLog.contains("media mic"));
    assertFalse(phones.playing());

    screen.findViewById(R.id.hangup_btn).performClick();
    phones.bobGets("hangup");
    // bob logs "left alice" from onPeerExited once alice has left the room after the hang-up.
    phones.until(() -> phones.bobRtcLog.contains("left alice"));
    ended();
  }

  @Test
  public void unansweredCallHangsUpAfter70Seconds() throws Exception {
    // A call to an unknown user fails first (呼叫失败): its hang-up timer must not cut the next call short.
    phones.app.web.post("UPRTC", "call", new JSONObject("{caller:" + Phones.ALICE + ",callee:{userId:'zed',name:'Zed',avatar:'zed.png'},callKind:1}"));
    phones.openScreen();
    ended();
    // Taken before dialling, so the measured time covers the whole unanswered call.
    long start = System.currentTimeMillis();
    RTCMainActivity screen = dial(1);
    // The timeout is raised from the default 10 s to 80 s to cover the 70-second wait plus slack.
    phones.until(() -> text(screen, R.id.call_status).equals("未接通"), 80000);
    // The looper clock follows the wall clock, so this measures real elapsed time, and the hang-up
    // cannot come early.
    assertTrue(System.currentTimeMillis() - start >= 70000);
    phones.bobGets("missCall");
    ended();
  }

  @Test
  public void outgoingVideoCall() throws Exception {
    RTCMainActivity screen = dial(2);
    grantAsked(screen);
    ViewGroup preview = screen.findViewById(R.id.camera_preview_layout);
    // The local camera preview appears before anyone answers.
    phones.until(() -> preview.getChildCount() > 0);
    assertNotNull(screen.getCallService().getCameraPreview());

    phones.bobJoins(phones.bob("/call/" + callId + "/answer"));
    inCall(screen);
    phones.until(() -> phones.bobRtcLog.contains("media camera") && phones.bobRtcLog.contains("media mic"));
    // Once connected, the preview object is released and alice's own video moves to the small
    // layout.
    assertNull(screen.getCallService().getCameraPreview());
    assertTrue(((ViewGroup) screen.findViewById(R.id.camera_small_preview_layout)).getChildCount() > 0);

    screen.findViewById(R.id.hangup_btn).performClick();
    phones.bobGets("hangup");
    ended();
  }

  @Test
  public void incomingAudioCall() throws Exception {
    RTCMainActivity screen = incoming(1);
    assertEquals("等待接听", text(screen, R.id.call_status));
    assertTrue(phones.playing());
    // The incoming call rings and vibrates until it is answered.
    assertTrue(shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    // bob's avatar is stored under the directory Phones created, named after the file in his
    // profile.
    phones.until(() -> new File(ctx.getFilesDir(), "alice/avatar/bob.png").length() > 0);

    screen.findViewById(R.id.answer_btn).performClick();
    // alice's answer reaches bob as a push before he joins the room.
    phones.bobGets("answer");
    phones.bobJoins(room);
    inCall(screen);
    assertFalse(phones.playing());
    assertFalse(shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

    // bob hangs up through the server; alice's screen and service must close on their own.
    phones.bob("/call/" + callId + "/hangup");
    ended();
  }

  @Test
  public void incomingVideoCall() throws Exception {
    RTCMainActivity screen = incoming(2);
    grantAsked(screen);
    phones.until(() -> ((ViewGroup) screen.findViewById(R.id.camera_preview_layout)).getChildCount() > 0);
    // For a video call the preview is shown while the answer button is still offered.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.answer_btn).getVisibility());

    screen.findViewById(R.id.answer_btn).performClick();
    phones.bobGets("answer");
    phones.bobJoins(room);
    inCall(screen);
    phones.until(() -> phones.bobRtcLog.contains("media camera"));

    screen.findViewById(R.id.hangup_btn).performClick();
    phones.bobGets("hangup");
    ended();
  }

  @Test
  public void inCallControls() throws Exception {
    RTCMainActivity screen = dial(2);
    grantAsked(screen);
    phones.bobJoins(phones.bob("/call/" + callId + "/answer"));
    inCall(screen);
    phones.until(() -> phones.bobRtcLog.contains("media camera"));
    // Taken once here; isFront is read from it before and after the switch.
    CallContext call = screen.getCallService().getCallContext();
    AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

    screen.findViewById(R.id.mic_btn).performClick();
    assertEquals("麦克风关", text(screen, R.id.mic_text));
    // The mute reaches bob as a room message whose JSON holds both "pause" and "audio".
    phones.until(() -> phones.bobRtcLog.stream().anyMatch(m -> m.contains("\"pause\"") && m.contains("\"audio\"")));

    // The speaker's starting state is not fixed, so the test only checks that the button flips it.
    boolean speaker = audio.isSpeakerphoneOn();
    screen.findViewById(R.id.loudspeaker_btn).performClick();
    assertEquals(!speaker, audio.isSpeakerphoneOn());

    screen.findViewById(R.id.camera_enable_btn).performClick();
    assertEquals("摄像头关", text(screen, R.id.camera_enable_text));
    phones.until(() -> phones.bobRtcLog.stream().anyMatch(m -> m.contains("yxCameraPause")));

    // The second click turns the camera back on before the front/back switch is tested.
    screen.findViewById(R.id.camera_enable_btn).performClick();
    boolean front = call.isFront();
    screen.findViewById(R.id.camera_switch_btn).performClick();
    assertEquals(!front, call.isFront());

    phones.bobRtc.sendMessage("{\"peerId\":\"bob\",\"action\":\"yxCameraResume\"}");
    // Unlike the early message in outgoingAudioCall, bob's slot exists here because his tracks
    // arrived, so his camera messages flip its video flag.
    phones.until(() -> screen.getCallService().getPeerSlot("bob").hasVideo());
    phones.bobRtc.sendMessage("{\"peerId\":\"bob\",\"action\":\"yxCameraPause\"}");
    phones.until(() -> !screen.getCallService().getPeerSlot("bob").hasVideo());

    screen.findViewById(R.id.hangup_btn).performClick();
    ended();
  }

  /** The user minimises the call screen (allowing overlays in Settings when asked); returns the floating window. */
  private View minimise(RTCMainActivity screen) throws Exception {
    screen.findViewById(R.id.float_win_btn).performClick();
    // Drains every activity started for a result; only the overlay-settings request is answered,
    // and anything else is skipped.
    for (ShadowActivity.IntentForResult asked; (asked = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
      if (!"android.settings.action.MANAGE_OVERLAY_PERMISSION".equals(asked.intent.getAction())) continue;
      // Set before delivering RESULT_OK, so the screen sees the permission when it checks after
      // the result.
      ShadowSettings.setCanDrawOverlays(true);
      shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }
    // The minimised screen finishes itself, and step() destroys it.
    phones.until(() -> phones.screen == null);
    // The newest overlay is the last in the window manager's list.
    return windows().get(windows().size() - 1);
  }

  /** The user taps the floating window; returns the call screen it opens. */
  private RTCMainActivity tap(View floating) throws Exception {
    Phones.tap(floating);
    RTCMainActivity screen = phones.openScreen();
    // Opening the screen again removes the floating window.
    assertFalse(windows().contains(floating));
    return screen;
  }

  @Test
  public void minimiseToFloatWindowAndBack() throws Exception {
    // With a headset on, the minimised call stays off the loudspeaker.
    AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // A wired headset is the only output device for the whole test.
    shadowOf(audio).setOutputDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
    RTCMainActivity screen = dial(1);
    assertFalse(Settings.canDrawOverlays(ctx));
    View floating = minimise(screen);
    assertTrue(Settings.canDrawOverlays(ctx));
    assertFalse(audio.isSpeakerphoneOn());
    // The floating window shows the same status as the screen did before bob answers.
    assertEquals("正在呼叫", ((TextView) floating.findViewById(R.id.call_status)).getText().toString());
    screen = tap(floating);
    phones.pump(1500);
    assertEquals("正在呼叫", text(screen, R.id.call_status));
    // The "call" push was already taken by dial, so an empty list means reopening the screen sent
    // bob nothing new.
    assertTrue(phones.bobPushes.isEmpty());
    floating = minimise(screen);
    phones.bobJoins(phones.bob("/call/" + callId + "/answer"));
    // A final copy of floating, because the lambda cannot capture a variable that is assigned
    // again.
    View window = floating;
    // bob answers while the call is minimised, and the floating window starts its chronometer.
    phones.until(() -> window.findViewById(R.id.call_chronometer).getVisibility() == View.VISIBLE);
    inCall(screen = tap(floating));
    screen.findViewById(R.id.hangup_btn).performClick();
    phones.bobGets("hangup");
    ended();

    // A second call in the same test shows a video call minimised after it is connected.
    screen = dial(2);
    grantAsked(screen);
    phones.bobJoins(phones.bob("/call/" + callId + "/answer"));
    inCall(screen);
    View video = minimise(screen);
    assertEquals(View.VISIBLE, video.findViewById(R.id.call_chronometer).getVisibility());
    phones.pump(1500);
    // Minimising does not take alice out of the room.
    assertFalse(phones.bobRtcLog.contains("left alice"));
    // bob's camera comes and goes: the window shows it, then alice's own video in the main view again.
    ViewGroup main = video.findViewById(R.id.camera_preview_layout), small = video.findViewById(R.id.camera_small_preview_layout);
    // get() throws if bob's client lists no codec containing VP8.
    String vp8 = Arrays.stream(phones.bobRtc.getCodecCapability()).filter(c -> c.contains("VP8")).findFirst().get();
    phones.bobRtc.openCamera(ctx, CameraSelector2.selectCamera(ctx, true, 640, 360), vp8, null, null);
    phones.until(() -> small.getChildCount() == 1);
    phones.bobRtc.closeCamera();
    // After bob's camera closes, the small view empties and alice's video is back in the main
    // view.
    phones.until(() -> small.getChildCount() == 0 && main.getChildCount() == 1);
    phones.bob("/call/" + callId + "/hangup");
    // The floating window itself shows the end status once bob hangs up.
    phones.until(() -> ((TextView) video.findViewById(R.id.call_status)).getText().toString().equals("通话结束"));
    phones.until(() -> phones.bobRtcLog.contains("left alice"));
    ended();
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does (a file that is no image gives null)
  public void storedAvatarsFarNarrowerThanTheScreenOrNoImage() throws Exception {
    File avatar = new File(ctx.getFilesDir(), "alice/avatar/bob.png");
    try (FileOutputStream out = new FileOutputStream(avatar)) {
      // A 20-by-200 PNG is far narrower than any screen.
      Bitmap.createBitmap(20, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // The first pass uses the PNG. The second uses the text bytes written at the end of the first,
    // which do not decode as an image, yet a drawable is still expected.
    for (int i = 0; i < 2; i++) {
      RTCMainActivity screen = incoming(1);
      assertNotNull(((ImageView) screen.findViewById(R.id.call_avatar)).getDrawable());
      // Refusing closes each call, so the next pass can start a new one.
      screen.findViewById(R.id.refuse_btn).performClick();
      ended();
      Files.write(avatar.toPath(), "no image".getBytes());
    }
  }

  @Test
  public void callScreenClosedBeforeItsServiceConnects() {
    // Binding to the call service is made to fail, so the screen never gets its service
    // connection; the test passes if create and destroy throw nothing.
    shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(ctx, CallService.class));
    Robolectric.buildActivity(RTCMainActivity.class).create().destroy();
  }

  @Test
  public void callsEndedBeforeTheAnswer() throws Exception {
    RTCMainActivity screen = dial(1);
    // bob refuses the call through the server before answering.
    phones.bob("/call/" + callId + "/refuse");
    phones.until(() -> text(screen, R.id.call_status).equals("对方忙暂时无法接听"));
    ended();

    RTCMainActivity cancelled = dial(1);
    // alice cancels before bob answers, so bob is sent a missed-call push.
    cancelled.findViewById(R.id.hangup_btn).performClick();
    phones.bobGets("missCall");
    phones.until(() -> text(cancelled, R.id.call_status).equals("未接通"));
    ended();

    RTCMainActivity refused = incoming(1);
    refused.findViewById(R.id.refuse_btn).performClick();
    // alice refuses bob's call, and the server forwards the refusal to him with her id.
    assertEquals("alice", phones.bobGets("refuse").getString("fromId"));
    ended();

    RTCMainActivity missed = incoming(2);
    // bob cancels a video call that alice never answered, with no permission ever granted.
    phones.bob("/call/" + callId + "/hangup");
    phones.until(() -> text(missed, R.id.call_status).equals("对方已取消"));
    ended();
  }
}
