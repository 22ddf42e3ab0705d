/*
 * Drives alice's app through group and one-to-one calls. Phones runs the app together with its
 * call server and push server, and each Member plays another user: it logs into push, calls the
 * server's REST paths, and joins rooms with a UPRTCClient whose callbacks it records as log
 * strings. Tests act on the call screen by clicking its views, then poll through phones.until for
 * tiles, icons, pushes or log lines to change. convo sets callId, which later member requests use,
 * and stop closes every Member before Phones and then resets ShadowUPRTCClient.
 */
package com.sydezo.uya.capacitor.uprtc.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydezo.uprtc.android.sdk.ShadowUPRTCClient;
import com.sydezo.uprtc.android.sdk.UAudioConstraints;
import com.sydezo.uprtc.android.sdk.UPRTCClient;
import com.sydezo.uprtc.android.sdk.UPRTCClientHandler;
import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uprtc.android.sdk.model.UPeerTrackScore;
import com.sydezo.uprtc.android.sdk.service.UShareScreenService;
import com.sydezo.yoxin.mobile.start.RecordingWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.webrtc.RendererCommon;

import stubs.push.PushPhone;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.call2.CameraSelector2;

/**
 * Group calls through the bridge, the call server and push server stand-ins and the in-process RTC engine:
 * the app is alice's phone (see Phones, with a phone-sized screen: the focus layout needs more height than
 * Robolectric's default 320x470dp gives); the other members' phones are played by the test (Member).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class, qualifiers = "w360dp-h800dp-xxhdpi")
public class ConvoTest {
  /**
   * The application context. Members build their RTC clients, cameras and views with it, and
   * floating and stopShare read system services from it.
   */
  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * Every Member adds itself here, so stop can close its push socket.
   */
  private final List<Member> members = new ArrayList<>();
  private Phones phones;
  /**
   * Set by convo, or from bob's call push in the one-to-one test, and used in the
   * /call/{callId}/... paths.
   */
  private String callId;

  @Before
  public void start() throws Exception {
    // Granted before Phones is built, so the app finds the microphone and camera permissions
    // already held.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    phones = new Phones();
  }

  @After
  public void stop() throws Exception {
    for (Member m : members) m.close();
    phones.close();
    ShadowUPRTCClient.reset();
  }

  /** Another member's phone: its push connection (when online), its requests to the call server, its RTC client. */
  private class Member implements UPRTCClientHandler {
    final String id;
    final List<JSONObject> pushes = new CopyOnWriteArrayList<>();
    final List<String> log = new CopyOnWriteArrayList<>();
    UPRTCClient rtc;
    UPRTCPeerTrack mic, camera;
    Socket socket;

    Member(String id, boolean online) throws Exception {
      this.id = id;
      members.add(this);
      // bob is not registered here. Every other member is added to the call server with a
      // capitalised name, id.png as avatar and id-token as token.
      if (!id.equals("bob")) phones.server.addUser(id, name(id), id + ".png", id + "-token", null);
      if (!online) return;
      // Messages with a message field are unwrapped twice: message is a JSON string whose extra
      // field is itself a JSON string, and that inner object is stored. Other messages, such as
      // bindUser, are kept as they are.
      socket = PushPhone.login(phones.app.port, id, m -> {
        if (m.has("message")) pushes.add(new JSONObject(new JSONObject(m.getString("message")).getString("extra")));
        else pushes.add(m);
      });
      // The constructor returns only once the push server has sent bindUser, so pushes sent
      // afterwards reach this member.
      phones.until(() -> pushes.stream().anyMatch(m -> "bindUser".equals(m.optString("cmd"))));
    }

    /** Waits for the call signal with that action to reach this phone; returns its extra. */
    JSONObject gets(String action) throws Exception {
      return phones.gets(pushes, action);
    }

    /** This member's request to the call server; returns the reply's data. */
    JSONObject request(String method, String path, JSONObject body) throws Exception {
      JSONObject reply = phones.request(id, method, path, body);
      // Any non-zero code fails the test, with the whole reply as the message.
      assertEquals(reply.toString(), 0, reply.getInt("code"));
      return reply.getJSONObject("data");
    }

    /** Joins the room with the microphone, as this member's call service does. */
    void joins(JSONObject room) throws Exception {
      // A new client is made for each join, so joining again after exitRoom starts fresh; this
      // Member is its handler.
      rtc = new UPRTCClient(ctx);
      rtc.setHandler(this);
      // The member id is used as the peer id in the room, which is the name other phones see in
      // their media and peer logs.
      rtc.joinRoom(room.getString("serverUrl"), room.getString("roomId"), id);
      // The mic is opened only once onRoomJoined has reported code 0.
      phones.until(() -> log.contains("joined 0"));
      mic = rtc.openMic(new UAudioConstraints());
      assertNotNull(mic);
    }

    void openCamera() {
      // Takes the first codec whose name contains VP8; get throws if the engine offers none.
      String vp8 = Arrays.stream(rtc.getCodecCapability()).filter(c -> c.contains("VP8")).findFirst().get();
      camera = rtc.openCamera(ctx, CameraSelector2.selectCamera(ctx, true, 640, 360), vp8, null, null);
      // Playing into a detached FrameLayout starts the camera track without showing it anywhere.
      camera.startPlay(ctx, new FrameLayout(ctx), RendererCommon.ScalingType.SCALE_ASPECT_FILL);
    }

    void close() throws Exception {
      // Offline members have no socket.
      if (socket != null) socket.close();
    }

    public void onRoomJoined(int code) {
      // Tests match log lines by exact text, for example "joined 0" after a successful join.
      log.add("joined " + code);
    }

    public void onRoomExited() {
    }

    public void onPeerJoined(String peerId) {
      log.add("peer " + peerId);
    }

    public void onPeerExited(String peerId) {
      log.add("left " + peerId);
    }

    public void onPeerMediaJoined(UPRTCPeerTrack track) {
      // For example, "media alice mic" is logged when alice's microphone track arrives.
      log.add("media " + track.getPeerId() + " " + track.getDeviceType());
    }

    public void onPeerMediaExited(UPRTCPeerTrack track) {
      // Only the device type is logged, so "gone mic" matches any peer's microphone leaving.
      log.add("gone " + track.getDeviceType());
    }

    public void onMediaEnable(String id) {
    }

    public void onMediaDisable() {
    }

    public void onPeerTotalNum(int n) {
    }

    public void onMessage(String message) {
      // The whole message text is logged; the removal test searches it for a removeMembers action
      // naming erin.
      log.add("message " + message);
    }

    public void onTrackScoreChange(UPRTCPeerTrack track, UPeerTrackScore score) {
    }
  }

  private static String name(String id) {
    // For example, "bob" becomes "Bob", the name shown on tiles.
    return Character.toUpperCase(id.charAt(0)) + id.substring(1);
  }

  private static String user(String id) {
    // Builds a single-quoted object literal that JSONObject's lenient parser accepts; user("dave")
    // gives {userId:'dave',name:'Dave',avatar:'dave.png'}.
    return "{userId:'" + id + "',name:'" + name(id) + "',avatar:'" + id + ".png'}";
  }

  /** alice starts a group call with these members through the web layer; returns her call screen. */
  private RTCMainActivity convo(String... ids) throws Exception {
    // alice herself comes first, followed by each id in the order given, which is also the order
    // of the tiles.
    StringBuilder list = new StringBuilder(Phones.ALICE);
    for (String id : ids) list.append(',').append(user(id));
    // Posted without waiting for the answer; the call is confirmed through the screen's status
    // instead.
    phones.app.web.post("UPRTC", "convo", new JSONObject("{groupId:'g1',userId:'alice',roomName:'Team',members:[" + list + "]}"));
    RTCMainActivity screen = phones.openScreen();
    // Waits for convo status 3 before reading the call id from the same context.
    phones.until(() -> screen.getCallService().getConvoContext().getStatus() == 3);
    callId = screen.getCallService().getConvoContext().getCallId();
    return screen;
  }

  /** The names on the tiles of the grid, in order. */
  private static List<String> names(Activity screen) {
    ViewGroup grid = screen.findViewById(R.id.peers_layout);
    List<String> names = new ArrayList<>();
    // Reads the children of peers_layout in layout order; a tile moved to the master layout is not
    // in this list.
    for (int i = 0; i < grid.getChildCount(); i++) names.add(((TextView) grid.getChildAt(i).findViewById(R.id.peer_name)).getText().toString());
    return names;
  }

  private static View tile(Activity screen, String name) {
    ViewGroup grid = screen.findViewById(R.id.peers_layout);
    for (int i = 0; i < grid.getChildCount(); i++) {
      if (((TextView) grid.getChildAt(i).findViewById(R.id.peer_name)).getText().toString().equals(name)) return grid.getChildAt(i);
    }
    // Fails with the current names, so a missing tile shows what the grid held at the time.
    throw new AssertionError("no tile " + name + " in " + names(screen));
  }

  private static boolean loading(View tile) {
    // A tile counts as loading while its dot progress bar is visible; invitees who have not joined
    // stay in this state.
    return tile.findViewById(R.id.dot_progress_bar).getVisibility() == View.VISIBLE;
  }

  /** The drawable shown by the tile's mic icon (0 while the icon is hidden). */
  private static int micIcon(View tile) {
    ImageView icon = tile.findViewById(R.id.mic_status_icon);
    // getCreatedFromResId gives the resource the drawable was loaded from, which tests compare
    // with R.drawable values.
    return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
  }

  private static boolean video(View tile) {
    return tile.findViewById(R.id.render_layout).getVisibility() == View.VISIBLE;
  }

  /** The group call's floating window, if shown. */
  private View floating() {
    WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    // Looks through every view added to the window manager and takes the first one holding
    // top_icon as the floating window.
    for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (v.findViewById(R.id.top_icon) != null) return v;
    return null;
  }

  /** Takes the newest activity start the app made (as the system receives it). */
  private Intent started() {
    Intent last = null;
    // Drains the queue of started activities and keeps the last, so later calls see only newer
    // starts; returns null if nothing was started.
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) last = i;
    return last;
  }

  @Test
  public void startGroupCall() throws Exception {
    // A convo with no members list is rejected.
    String noMembers = phones.app.web.post("UPRTC", "convo", new JSONObject("{groupId:'g1',userId:'alice',roomName:'Team'}"));
    assertFalse(phones.app.web.await(noMembers, 5000).getBoolean("success"));
    // carol comes online before the call starts, so her call push can be delivered.
    Member carol = new Member("carol", true);
    RTCMainActivity screen = convo("bob", "carol");
    JSONObject call = phones.bobGets("call");
    assertEquals("g1", call.getString("groupId"));
    // carol's call push carries the same call id the screen holds.
    assertEquals(callId, carol.gets("call").getString("callId"));
    assertEquals(Arrays.asList("Alice", "Bob", "Carol"), names(screen));
    // alice's own tile is ready at once with her mic shown as on, while the invitees stay loading.
    assertFalse(loading(tile(screen, "Alice")));
    assertEquals(R.drawable.mic_layer, micIcon(tile(screen, "Alice")));
    assertTrue(loading(tile(screen, "Bob")) && loading(tile(screen, "Carol")));
    // bob's avatar image is set later, so this waits for it.
    phones.until(() -> ((ImageView) tile(screen, "Bob").findViewById(R.id.peer_bg_image_view)).getDrawable() != null);

    Member bob = new Member("bob", false);
    // The answer reply holds the room's serverUrl and roomId, which joins uses.
    bob.joins(bob.request("POST", "/call/" + callId + "/answer", null));
    View bobTile = tile(screen, "Bob");
    // bob's tile stops loading and shows his open mic once his media reaches alice.
    phones.until(() -> !loading(bobTile) && micIcon(bobTile) == R.drawable.mic_layer);
    assertTrue(bob.log.contains("media alice mic"));
    bob.openCamera();
    phones.until(() -> video(bobTile));

    ViewGroup master = screen.findViewById(R.id.master_layout);
    // Clicking a grid tile moves it out of the grid and into master_layout as the focused view;
    // clicking it again puts it back in its original place.
    bobTile.performClick();
    assertEquals(View.VISIBLE, master.getVisibility());
    assertEquals(bobTile, master.getChildAt(0));
    assertEquals(Arrays.asList("Alice", "Carol"), names(screen));
    bobTile.performClick();
    assertEquals(View.GONE, master.getVisibility());
    assertEquals(Arrays.asList("Alice", "Bob", "Carol"), names(screen));
  }

  @Test
  public void hangUpBeforeTheServerAnswers() throws Exception {
    synchronized (phones.server) { // the call server takes no request until the user has tapped
      phones.app.web.post("UPRTC", "convo", new JSONObject("{groupId:'g1',userId:'alice',roomName:'Team',members:[" + Phones.ALICE + "," + user("bob") + "]}"));
      // Hang-up is clicked while the server is held, so it happens before any reply from the
      // server.
      phones.openScreen().findViewById(R.id.hangup_btn).performClick();
    }
    // bob still receives the call, then missCall once the server runs again.
    phones.bobGets("call");
    phones.bobGets("missCall");
    // Both the call screen and its service go away after hang-up.
    phones.until(() -> phones.screen == null && phones.service == null);
  }

  @Test
  public void incomingGroupCall() throws Exception {
    Member carol = new Member("carol", true);
    Member bob = new Member("bob", false);
    // callKind 1 with alice and carol invited; the same body is sent twice.
    JSONObject group = new JSONObject("{groupId:'g1',callKind:1,userIds:['alice','carol'],roomName:'Team'}");
    bob.request("POST", "/call/group", group);
    RTCMainActivity refused = phones.openScreen();
    // Refusing tells bob, with alice as fromId, tells carol as well, and closes the screen and
    // service.
    refused.findViewById(R.id.refuse_btn).performClick();
    assertEquals("alice", phones.bobGets("refuse").getString("fromId"));
    carol.gets("refuse");
    phones.until(() -> phones.screen == null && phones.service == null);

    JSONObject room = bob.request("POST", "/call/group", group);
    RTCMainActivity screen = phones.openScreen();
    // The incoming screen shows the caller's name and the other invitees, joined by a full-width
    // comma.
    assertEquals("Bob", ((TextView) screen.findViewById(R.id.call_name)).getText().toString());
    assertEquals("Alice，Carol", ((TextView) screen.findViewById(R.id.member_names)).getText().toString());
    // The ringtone plays until the call is answered.
    assertTrue(phones.playing());
    bob.joins(room);
    screen.findViewById(R.id.answer_btn).performClick();
    phones.until(() -> screen.findViewById(R.id.peers_layout) != null && names(screen).size() == 3);
    // After answering, the caller's tile comes first, then alice's, then carol's.
    assertEquals(Arrays.asList("Bob", "Alice", "Carol"), names(screen));
    phones.until(() -> !loading(tile(screen, "Bob")) && !loading(tile(screen, "Alice")));
    // carol never joined, so her tile stays loading.
    assertTrue(loading(tile(screen, "Carol")));
    assertFalse(phones.playing());
    phones.until(() -> bob.log.contains("media alice mic"));
  }

  @Test
  public void addMembers() throws Exception {
    Member dave = new Member("dave", true);
    Member carol = new Member("carol", true);
    Member bob = new Member("bob", false);
    RTCMainActivity screen = convo("bob");
    bob.joins(bob.request("POST", "/call/" + callId + "/answer", null));
    // Listens for the event the app raises when the add-member button sends it back to the main
    // activity.
    String listener = phones.app.web.post("UPRTC", "addListener", new JSONObject("{eventName:'addConvoMembers'}"));
    // Overlay drawing is allowed, so the floating window can appear while the call screen is gone.
    ShadowSettings.setCanDrawOverlays(true);
    screen.findViewById(R.id.add_member_btn).performClick();
    // MainActivity is singleTask: the system brings it forward with the intent and clears the call screen above it.
    Intent toMain = started();
    assertEquals("addConvoMembers", toMain.getAction());
    // Delivers the intent to the app as the system would.
    phones.app.app.newIntent(toMain);
    JSONObject event = phones.app.web.await(listener, 5000).getJSONObject("data");
    // Ends the call screen's lifecycle by hand after the event arrives, and clears phones.screen
    // to match.
    phones.screen.pause().stop().destroy();
    phones.screen = null;
    assertEquals("g1", event.getString("groupId"));
    // existMembers arrives as a JSON string listing alice, then bob.
    JSONArray exist = new JSONArray(event.getString("existMembers"));
    assertEquals(2, exist.length());
    assertEquals("bob Bob bob.png", exist.getJSONObject(1).getString("userId") + " " + exist.getJSONObject(1).getString("name")
        + " " + exist.getJSONObject(1).getString("avatar"));
    // With the screen gone, the call carries on in the floating window.
    assertNotNull(floating());

    // Adding dave reopens the call screen, which removes the floating window.
    phones.app.web.post("UPRTC", "addConvoMembers", new JSONObject("{members:[" + user("dave") + "]}"));
    RTCMainActivity back = phones.openScreen();
    assertEquals(callId, dave.gets("call").getString("callId"));
    // bob, already in the call, receives an add push naming dave.
    JSONObject add = phones.bobGets("add");
    assertEquals("dave", add.getJSONArray("members").getJSONObject(0).getString("userId"));
    phones.until(() -> names(back).equals(Arrays.asList("Alice", "Bob", "Dave")));
    // dave is invited but has not joined, so only his tile is loading.
    assertTrue(loading(tile(back, "Dave")) && !loading(tile(back, "Bob")));
    assertEquals(null, floating());

    // bob adds carol: alice is told (add) and shows her tile.
    bob.request("POST", "/call/group/members", new JSONObject("{callId:'" + callId + "',memberIds:['carol'],roomName:'Team'}"));
    carol.gets("call");
    phones.until(() -> names(back).equals(Arrays.asList("Alice", "Bob", "Dave", "Carol")));
  }

  @Test
  public void membersInTheCall() throws Exception {
    Member carol = new Member("carol", true);
    Member bob = new Member("bob", false);
    RTCMainActivity screen = convo("bob", "carol");
    // The answer reply is kept because bob rejoins the same room later.
    JSONObject room = bob.request("POST", "/call/" + callId + "/answer", null);
    bob.joins(room);
    View bobTile = tile(screen, "Bob");
    phones.until(() -> micIcon(bobTile) == R.drawable.mic_layer);
    // Pausing bob's mic and camera shows on his tile as the red closed-mic icon and a hidden
    // render layout; resuming reverses both.
    bob.mic.pause();
    phones.until(() -> micIcon(bobTile) == R.drawable.micclosed_red_10dp);
    bob.mic.resume();
    phones.until(() -> micIcon(bobTile) == R.drawable.mic_layer);
    bob.openCamera();
    phones.until(() -> video(bobTile));
    bob.camera.pause();
    phones.until(() -> !video(bobTile));
    bob.camera.resume();
    phones.until(() -> video(bobTile));

    // Muting removes alice's mic track for bob, and her own tile shows the closed icon.
    screen.findViewById(R.id.mic_btn).performClick();
    phones.until(() -> bob.log.contains("gone mic"));
    assertEquals(R.drawable.micclosed_red_10dp, micIcon(tile(screen, "Alice")));
    // Turning alice's camera on adds a camera track for bob and shows video on her tile.
    screen.findViewById(R.id.camera_enable_btn).performClick();
    phones.until(() -> bob.log.contains("media alice camera"));
    assertTrue(video(tile(screen, "Alice")));

    // bob leaves the room and hangs up through the server, which takes his tile off the grid.
    bob.rtc.exitRoom();
    bob.request("POST", "/call/" + callId + "/group/hangup", null);
    phones.until(() -> names(screen).equals(Arrays.asList("Alice", "Carol")));
    bob.joins(room); // his phone, a moment late, is in the room again: he has no tile now
    // Uses pump rather than until, because the check is that nothing changes.
    phones.pump(300);
    assertEquals(Arrays.asList("Alice", "Carol"), names(screen));
    // carol never answered, so alice's hang-up sends her missCall.
    screen.findViewById(R.id.hangup_btn).performClick();
    carol.gets("missCall");
    phones.until(() -> phones.screen == null && phones.service == null);
  }

  @Test
  public void minimiseToTheFloatingWindowAndBack() throws Exception {
    Member bob = new Member("bob", false);
    RTCMainActivity screen = convo("bob");
    bob.joins(bob.request("POST", "/call/" + callId + "/answer", null));
    phones.until(() -> !loading(tile(screen, "Bob")));
    tile(screen, "Bob").performClick(); // in focus when minimised
    ShadowSettings.setCanDrawOverlays(true);
    screen.findViewById(R.id.float_win_btn).performClick();
    // The screen closes and the call moves to the floating window, whose mic image shows alice's
    // mic as open.
    phones.until(() -> phones.screen == null);
    View window = floating();
    assertEquals(R.drawable.micopen_green_16, shadowOf(((ImageView) window.findViewById(R.id.mic_img)).getDrawable()).getCreatedFromResId());
    // While minimised: bob's app tells of carol joining, and bob mutes.
    bob.rtc.sendMessage("{\"userId\":\"bob\",\"action\":\"peerJoined\",\"toPeerId\":\"carol\"}");
    bob.mic.pause();
    phones.pump(500);
    // alice stays in the room while minimised, so bob never logs her leaving.
    assertFalse(bob.log.contains("left alice"));

    // Tapping the floating window reopens the call screen and removes the window.
    Phones.tap(window);
    RTCMainActivity back = phones.openScreen();
    assertEquals(null, floating());
    // The message about carol adds no tile, and the focus set before minimising is not kept, so
    // bob is back in the grid.
    assertEquals(Arrays.asList("Alice", "Bob"), names(back));
    assertFalse(loading(tile(back, "Bob")));
    // bob's mute while minimised shows on his tile once the screen returns.
    assertEquals(R.drawable.micclosed_red_10dp, micIcon(tile(back, "Bob")));
    tile(back, "Bob").performClick();
    assertEquals(Arrays.asList("Alice"), names(back));
  }

  /** The user allows the screen capture the screen asked for; the system runs the SDK's share service and binds it. */
  private void allowCapture(Activity screen) throws Exception {
    // Registered before the result is delivered, so the service the app starts in response can be
    // bound.
    phones.app.services.bind(UShareScreenService.class);
    // The screen asked for capture with startActivityForResult; that request is answered with
    // RESULT_OK and an empty data intent.
    Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
    // Clears the queue of plain starts, so a later started() call sees only what follows.
    started();
    shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent());
  }

  /** The share notification's action (a tap stops the share). */
  private PendingIntent stopShare() {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      // The share notification is the one whose content intent carries the
      // uya_call_stopShareDesktop action.
      if (n.contentIntent != null && "uya_call_stopShareDesktop".equals(shadowOf(n.contentIntent).getSavedIntent().getAction())) return n.contentIntent;
    }
    throw new AssertionError("no share notification");
  }

  @Test
  public void shareTheScreenInAGroupCall() throws Exception {
    Member bob = new Member("bob", false);
    RTCMainActivity screen = convo("bob");
    bob.joins(bob.request("POST", "/call/" + callId + "/answer", null));
    ShadowSettings.setCanDrawOverlays(true);
    screen.findViewById(R.id.desktop_share_btn).performClick();
    allowCapture(screen);
    // bob receives alice's desktop track, after which the floating window's top icon shows the
    // stop-share image.
    phones.until(() -> bob.log.contains("media alice desktop"));
    View window = floating();
    assertEquals(R.drawable.undesktopshare_red, shadowOf(((ImageView) window.findViewById(R.id.top_icon)).getDrawable()).getCreatedFromResId());
    // Tapping the window stops the share and brings RTCMainActivity back.
    Phones.tap(window);
    phones.until(() -> bob.log.contains("gone desktop"));
    assertEquals(RTCMainActivity.class.getName(), started().getComponent().getClassName());
    phones.until(() -> floating() == null);

    screen.findViewById(R.id.desktop_share_btn).performClick();
    allowCapture(screen);
    // Log lines accumulate across both shares, so counts of 2 mark the second start and the second
    // stop.
    phones.until(() -> bob.log.stream().filter(m -> m.equals("media alice desktop")).count() == 2);
    // This time the share is stopped from its notification.
    stopShare().send();
    phones.until(() -> bob.log.stream().filter(m -> m.equals("gone desktop")).count() == 2);
  }

  @Test
  public void shareTheScreenInAOneToOneCall() throws Exception {
    // callKind 2 with bob as callee; bob's call push gives the call id.
    phones.app.web.post("UPRTC", "call", new JSONObject("{caller:" + Phones.ALICE + ",callee:" + Phones.BOB + ",callKind:2}"));
    RTCMainActivity screen = phones.openScreen();
    callId = phones.bobGets("call").getString("callId");
    Member bob = new Member("bob", false);
    bob.joins(bob.request("POST", "/call/" + callId + "/answer", null));
    // This one-to-one call sends alice's camera, which bob must see before sharing starts.
    phones.until(() -> bob.log.contains("media alice camera"));
    ShadowSettings.setCanDrawOverlays(true);
    screen.findViewById(R.id.share_desktop_btn).performClick();
    allowCapture(screen);
    phones.until(() -> bob.log.contains("media alice desktop"));
    PendingIntent stop = stopShare();
    // Android 12+ refuses a PendingIntent without a mutability flag, 14+ a mutable one without a package.
    assertTrue(shadowOf(stop).isImmutable() && ctx.getPackageName().equals(shadowOf(stop).getSavedIntent().getPackage()));
    stop.send();
    phones.until(() -> bob.log.contains("gone desktop"));
    // After stopping, the call context no longer reports desktop sharing.
    assertFalse(screen.getCallService().getCallContext().isDesktopSharing());
  }

  @Test
  public void inviteesWhoCannotBeReachedRefuseOrDoNotJoinAreRemoved() throws Exception {
    Member bob = new Member("bob", false);
    new Member("carol", false); // offline: the server can only queue her call
    Member dave = new Member("dave", true);
    Member erin = new Member("erin", true);
    // The call's start time, used for the 70 s check below.
    long start = System.currentTimeMillis();
    RTCMainActivity screen = convo("bob", "carol", "dave", "erin");
    // carol, who is offline, has no tile once the call is up; the others remain.
    phones.until(() -> names(screen).equals(Arrays.asList("Alice", "Bob", "Dave", "Erin")));
    dave.gets("call");
    // dave's refusal removes his tile and shows a toast with his name.
    dave.request("POST", "/call/" + callId + "/group/refuse", null);
    phones.until(() -> names(screen).equals(Arrays.asList("Alice", "Bob", "Erin")));
    assertEquals("Dave 暂时无法接听", ShadowToast.getTextOfLatestToast());
    bob.joins(bob.request("POST", "/call/" + callId + "/answer", null));
    erin.gets("call");

    // erin never joins: 70 s after the call started she is taken off it, and the room is told (the remover too).
    phones.until(() -> erin.pushes.stream().anyMatch(m -> "missCall".equals(m.optString("action"))), 80000);
    assertTrue(System.currentTimeMillis() - start >= 70000);
    // bob learns of erin's removal through a room message naming her.
    phones.until(() -> bob.log.stream().anyMatch(m -> m.contains("\"removeMembers\"") && m.contains("[\"erin\"]")));
    // erin's tile goes as well, leaving alice and bob.
    phones.until(() -> names(screen).equals(Arrays.asList("Alice", "Bob")));
  }
}
