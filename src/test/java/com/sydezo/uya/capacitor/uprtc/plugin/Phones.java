package com.sydezo.uya.capacitor.uprtc.plugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sydezo.uprtc.android.sdk.UAudioConstraints;
import com.sydezo.uprtc.android.sdk.UPRTCClient;
import com.sydezo.uprtc.android.sdk.UPRTCClientHandler;
import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uprtc.android.sdk.model.UPeerTrackScore;
import com.sydezo.uya.capacitor.upush.plugin.PushApp;
import com.sydezo.uya.capacitor.uprtc.plugin.service.CallService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.push.PushPhone;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.call2.HangupTimer;
import stubs.call.CallServer;

/**
 * Test helper: alice's phone is the app (registered with the push server stand-in as alice, with the call
 * server's address and her token stored as the web layer stores them); bob's phone is played by the test:
 * his push connection, his requests to the call server and his RTC client. The looper clock follows the
 * wall clock; the system's part for the call screen (its service bound, finished screens and stopped
 * services destroyed) is played here.
 */
class Phones {
  static final String ALICE = "{userId:'alice',name:'Alice',avatar:'alice.png'}";
  static final String BOB = "{userId:'bob',name:'Bob',avatar:'bob.png'}";

  final PushApp app;
  final CallServer server;
  final List<JSONObject> bobPushes = new CopyOnWriteArrayList<>();
  final List<String> bobRtcLog = new CopyOnWriteArrayList<>();
  final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
  final String url;
  ActivityController<RTCMainActivity> screen;
  ServiceController<CallService> service;
  UPRTCClient bobRtc;
  private final Socket bobSocket;
  private long clock = System.currentTimeMillis();

  Phones() throws Exception {
    app = new PushApp();
    server = new CallServer("http://127.0.0.1:" + app.adminPort);
    server.addUser("alice", "Alice", "alice.png", "alice-token", "alice-refresh");
    server.addUser("bob", "Bob", "bob.png", "bob-token", "bob-refresh");
    url = "http://127.0.0.1:" + server.start(0);
    app.web.activity.getSharedPreferences("CapacitorStorage", 0).edit().putString("serverUrl", url)
        .putString("token", "{\"accessToken\":\"alice-token\",\"refreshToken\":\"alice-refresh\",\"expire\":4102444800000}").commit();
    // The phone plays any sound and rings with its ringtone; the web layer keeps alice's avatars in files/alice/avatar.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    new File(app.web.activity.getFilesDir(), "alice/avatar").mkdirs();
    ((AudioManager) app.web.activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    RingtoneManager.setActualDefaultRingtoneUri(app.web.activity, RingtoneManager.TYPE_RINGTONE, Uri.parse("content://media/internal/audio/media/1"));
    app.registerAndBind("alice");
    bobSocket = PushPhone.login(app.port, "bob", m -> {
      JSONObject push = new JSONObject(m.optString("message", "{extra:'{}'}"));
      bobPushes.add(new JSONObject(push.getString("extra")).put("fromId", push.optString("fromId")).put("cmd", m.getString("cmd")));
    });
    until(() -> bobPushes.stream().anyMatch(m -> m.optString("cmd").equals("bindUser")));
    bobPushes.clear();
  }

  /** Whether a sound (ringback, ringtone) is playing. */
  boolean playing() {
    return players.stream().anyMatch(MediaPlayer::isPlaying);
  }

  /** Runs the app (looper clock, services, screens) for about ms milliseconds. */
  void pump(long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    do {
      step();
    } while (System.currentTimeMillis() < end);
  }

  /** Runs the app until the condition holds (10 s at most). */
  void until(BooleanSupplier condition) throws Exception {
    until(condition, 10000);
  }

  void until(BooleanSupplier condition, long timeoutMs) throws Exception {
    long end = System.currentTimeMillis() + timeoutMs;
    for (boolean done = false; !done; step()) {
      done = condition.getAsBoolean();
      assertTrue("timed out", done || System.currentTimeMillis() < end);
    }
  }

  private void step() throws Exception {
    app.pump(5);
    long now = System.currentTimeMillis();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
    clock = now;
    if (screen != null && screen.get().isFinishing()) {
      screen.pause().stop().destroy();
      screen = null;
    }
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
      service.destroy();
      service = null;
    }
  }

  /** Opens the call screen the app started, as the system does: with its call service started and bound. */
  RTCMainActivity openScreen() throws Exception {
    until(() -> peekActivity() != null);
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (service == null) {
      service = Robolectric.buildService(CallService.class).create();
      shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
          new ComponentName(RuntimeEnvironment.getApplication(), CallService.class), service.get().onBind(null));
    }
    app.services.run();
    screen = Robolectric.buildActivity(RTCMainActivity.class, intent).create();
    // Robolectric lists the bind as a start too: the first intent is the start when it carries a call.
    Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    if (start.hasExtra("call") || start.hasExtra("convo")) {
      service.withIntent(start).startCommand(0, 1);
      shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }
    RTCMainActivity opened = screen.start().postCreate(null).resume().visible().get();
    pump(1200); // a screen may close itself meanwhile (a failed call)
    return opened;
  }

  private Intent peekActivity() {
    return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
  }

  /** Bob's request to the call server, as his app sends it; returns the reply's data (null on a non-zero code). */
  JSONObject bob(String path) throws Exception {
    return bob(path, null);
  }

  JSONObject bob(String path, JSONObject body) throws Exception {
    JSONObject reply = request("bob", "POST", path, body);
    return reply.getInt("code") == 0 ? reply.getJSONObject("data") : null;
  }

  /** A member's request to the call server, with that member's access token; returns the whole reply. */
  JSONObject request(String userId, String method, String path, JSONObject body) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL(url + path).openConnection();
    http.setRequestMethod(method);
    http.setRequestProperty("access-token", userId + "-token");
    http.setDoOutput(true);
    try (OutputStream out = http.getOutputStream()) {
      out.write((body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8));
    }
    return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
  }

  /** Waits for the push with that action to reach bob's phone; returns its extra (with fromId). */
  JSONObject bobGets(String action) throws Exception {
    return gets(bobPushes, action);
  }

  /** Waits for the push with that action among a phone's pushes; takes it out and returns it. */
  JSONObject gets(List<JSONObject> pushes, String action) throws Exception {
    until(() -> pushes.stream().anyMatch(m -> m.optString("action").equals(action)));
    JSONObject found = pushes.stream().filter(m -> m.optString("action").equals(action)).findFirst().get();
    pushes.remove(found);
    return found;
  }

  /** The user's finger on a float window: down and up near its top left corner. */
  static void tap(View floating) {
    long now = SystemClock.uptimeMillis();
    floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    floating.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
  }

  /** Bob's phone joins the call's room (as his call service does). */
  void bobJoins(JSONObject room) throws Exception {
    if (bobRtc != null) bobRtc.exitRoom();
    bobRtcLog.clear();
    bobRtc = new UPRTCClient(RuntimeEnvironment.getApplication());
    bobRtc.setHandler(new UPRTCClientHandler() {
      public void onRoomJoined(int code) {
        bobRtcLog.add("joined " + code);
      }

      public void onRoomExited() {
        bobRtcLog.add("exited");
      }

      public void onPeerJoined(String peerId) {
        bobRtcLog.add("peer " + peerId);
      }

      public void onPeerExited(String peerId) {
        bobRtcLog.add("left " + peerId);
      }

      public void onPeerMediaJoined(UPRTCPeerTrack track) {
        bobRtcLog.add("media " + track.getDeviceType());
      }

      public void onPeerMediaExited(UPRTCPeerTrack track) {
      }

      public void onMediaEnable(String id) {
      }

      public void onMediaDisable() {
      }

      public void onPeerTotalNum(int n) {
      }

      public void onMessage(String message) {
        bobRtcLog.add("message " + message);
      }

      public void onTrackScoreChange(UPRTCPeerTrack track, UPeerTrackScore score) {
      }
    });
    bobRtc.joinRoom(room.getString("serverUrl"), room.getString("roomId"), "bob");
    until(() -> bobRtcLog.contains("joined 0"));
    assertNotNull(bobRtc.openMic(new UAudioConstraints()));
  }

  void close() throws Exception {
    if (screen != null) screen.pause().stop().destroy();
    if (service != null) service.destroy();
    HangupTimer.cancelHangup(); // a call left ringing by a failed test must not hang up the next one
    bobSocket.close();
    server.stop();
    app.close();
  }
}
