/*
 * Drives the UPush plugin's methods through app.call, the way the page calls them, and checks the
 * results in several places: the events the page receives, the SDK's local stores (DictionaryDao,
 * MessageDao), the server's device record read with app.device(null), and the notifications and
 * activities Robolectric records. Each test that needs the server builds a PushApp and points
 * registerUPush or registerSpecifiedUPushServer at its port; stop closes it after every test. Many
 * tests first register and bind user u1, push through the server's admin side, wait for onConsume
 * and read the message back with nextMessage. The helpers at the end build a chat message, look up
 * a notification by its msgId, list status codes and wait for the call screen.
 */
package com.sydezo.uya.capacitor.upush.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sydezo.upush.android.sdk.UMessage;
import com.sydezo.upush.android.sdk.UPushActivity;
import com.sydezo.upush.android.sdk.UPushClient;
import com.sydezo.upush.android.sdk.UPushServiceAidl;
import com.sydezo.upush.android.sdk.UVendorPushConfigCallback;
import com.sydezo.upush.android.sdk.core.UPushCore;
import com.sydezo.upush.android.sdk.model.MessageEntity;
import com.sydezo.upush.android.sdk.model.config.FcmConfigModel;
import com.sydezo.upush.android.sdk.model.config.HonorConfigModel;
import com.sydezo.upush.android.sdk.model.config.HuaWeiConfigModel;
import com.sydezo.upush.android.sdk.model.config.MeizuConfigModel;
import com.sydezo.upush.android.sdk.model.config.OppoConfigModel;
import com.sydezo.upush.android.sdk.model.config.VivoConfigModel;
import com.sydezo.upush.android.sdk.model.config.XiaoMiConfigModel;
import com.sydezo.upush.android.sdk.service.UPushService;
import com.sydezo.upush.android.sdk.sqlite.DictionaryDao;
import com.sydezo.upush.android.sdk.sqlite.MessageDao;
import com.sydezo.uya.capacitor.uprtc.plugin.RTCMainActivity;
import com.sydezo.yoxin.mobile.R;
import com.sydezo.yoxin.mobile.start.RecordingWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The UPush plugin's jobs, called from the web layer, end to end through the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UPushPluginTest {
  /**
   * The Robolectric application, used for system services, the SDK's stores, bindService and the
   * record of started activities.
   */
  private final Application context = RuntimeEnvironment.getApplication();
  /**
   * Stays null in a test that never builds a PushApp (the MessageDao test), which is why stop
   * checks for null before closing.
   */
  private PushApp app;

  @After
  public void stop() {
    if (app != null) app.close();
  }

  @Test
  public void configUPushAtStartMakesTheChannelsAndStoresTheConfig() throws Exception {
    // No plugin method is called here, so the three channels and every dictionary entry below must
    // already exist once the PushApp is constructed.
    app = new PushApp();
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    for (String channel : new String[] {"upush_low_channel", "upush_high_channel", "upush_background_channel"}) {
      assertNotNull(channel, nm.getNotificationChannel(channel));
    }
    DictionaryDao dictionary = new DictionaryDao(context);
    assertEquals("YOUR_UPUSH_APP_ID", dictionary.getString("appId"));
    assertEquals("YOUR_UPUSH_APP_SECRET", dictionary.getString("appKey"));
    // The defaults passed to the getters (0, false) differ from the expected values, so a missing
    // key fails the assertion instead of passing on the default.
    assertEquals(R.mipmap.ic_launcher, dictionary.getInt("smallIcon", 0));
    assertEquals(60000, dictionary.getInt("heartInterval", 0));
    assertTrue(dictionary.getBoolean("cacheOfflineMsg", false));
    // Both handlers are stored by fully qualified class name, so moving or renaming either class
    // changes the expected value.
    assertEquals(UYALocalNotificationPreHandle.class.getName(), dictionary.getString("UPushLocalNotificationPreHandle"));
    assertEquals(UYABackgroundMessageHandle.class.getName(), dictionary.getString("UPushBackgroundMessageHandle"));
    dictionary.close();
  }

  @Test
  public void registerUPushAsksTheGateAndLogsInWithAPushToken() throws Exception {
    app = new PushApp();
    app.call("registerUPush", new JSONObject().put("address", "127.0.0.1").put("port", app.port));
    JSONObject registered = app.event("onPushToken");
    assertEquals(0, registered.getInt("code"));
    // The leading 1 is the only difference from the 3, 5, 6 expected when
    // registerSpecifiedUPushServer goes straight to the connector.
    assertEquals(Arrays.asList(1, 3, 5, 6), statuses(app.events("onStatus", 100)));
    // getStatus must report the last status of that sequence.
    assertEquals(6, app.call("getStatus").getInt("status"));
    String token = app.call("getPushToken").getString("pushToken");
    assertEquals(registered.getString("pushToken"), token);
    // The token must agree in three places: the onPushToken event, getPushToken and the server's
    // device record.
    assertEquals(token, app.device(null).getString("pushToken"));
    // A client bound to the push service reads the same token.
    app.services.bind(UPushService.class);
    // A one-element array, so that the anonymous connection can store the binder into a local the
    // test reads afterwards.
    UPushServiceAidl[] bound = new UPushServiceAidl[1];
    context.bindService(new Intent(context, UPushService.class), new ServiceConnection() {
      // The binder is cast straight to UPushServiceAidl, so a binder of any other type would throw
      // ClassCastException here.
      @Override public void onServiceConnected(ComponentName name, IBinder binder) { bound[0] = (UPushServiceAidl) binder; }
      @Override public void onServiceDisconnected(ComponentName name) {}
    }, Context.BIND_AUTO_CREATE);
    // The connection callback is not run by bindService itself; without this pump bound[0] would
    // still be null on the next line.
    app.pump(20);
    assertEquals(token, bound[0].getPushToken());
  }

  @Test
  public void registerSpecifiedUPushServerLogsInAtTheConnectorWithTheDevicesOneToken() throws Exception {
    app = new PushApp();
    JSONObject connector = new JSONObject().put("address", "127.0.0.1").put("port", app.port);
    app.call("registerSpecifiedUPushServer", connector);
    String token = app.event("onPushToken").getString("pushToken");
    // The status list has no leading 1, because no gate is asked on this path.
    assertEquals(Arrays.asList(3, 5, 6), statuses(app.events("onStatus", 100)));
    // A second registration at the same connector must report the token from the first one, so the
    // device keeps a single token.
    app.call("registerSpecifiedUPushServer", connector);
    assertEquals(token, app.event("onPushToken").getString("pushToken"));
  }

  @Test
  public void bindUserBindsTheUserOnceLoggedIn() throws Exception {
    app = new PushApp();
    // As the page does: bindUser right after registerUPush, before the login is done.
    app.call("registerUPush", new JSONObject().put("address", "127.0.0.1").put("port", app.port));
    // onBindUser with status 0 shows the early bindUser is carried out once the login finishes,
    // and the server record then holds the user.
    app.call("bindUser", new JSONObject().put("userId", "u1"));
    assertEquals(0, app.event("onBindUser").getInt("status"));
    assertEquals("u1", app.call("getUserId").getString("userId"));
    assertEquals("u1", app.device(null).getString("userId"));
    // setChatId and getChatId are checked only as a round trip; the server record is not read for
    // them.
    app.call("setChatId", new JSONObject().put("chatId", "c9"));
    assertEquals("c9", app.call("getChatId").getString("chatId"));
  }

  @Test
  public void aPushReachesTheAppAndNextMessageGivesItOnce() throws Exception {
    app = new PushApp();
    app.registerAndBind("u1");
    JSONObject sent = app.push("u1", "m1", message("hello"));
    // "delivered" lists the users the server reached at once; compare the "queued" list when the
    // device is offline.
    assertEquals("u1", sent.getJSONArray("delivered").getString(0));
    // nextMessage is called only after onConsume, so the message is already in the store when it
    // is read.
    app.event("onConsume");
    JSONObject next = app.call("nextMessage", new JSONObject().put("userId", "u1"));
    assertFalse(next.getBoolean("revoke"));
    assertFalse(next.getBoolean("isOfflineMsg"));
    assertEquals(sent.getLong("timestamp"), next.getLong("timestamp"));
    // "data" holds the message as a JSON string, so it is parsed a second time to read msgId and
    // payload.
    JSONObject data = new JSONObject(next.getString("data"));
    assertEquals("m1", data.getString("msgId"));
    assertEquals("hello", data.getString("payload"));
    // A second nextMessage returns an empty object (length 0), so each message is handed out only
    // once.
    assertEquals(0, app.call("nextMessage", new JSONObject().put("userId", "u1")).length());
    // The app is still in the foreground. The test with the pre-handle removed does get a
    // notification, so this absence depends on that handler.
    assertNull("no notification in the foreground", notification("m1"));
  }

  @Test
  public void aRevokeMarksTheMessage() throws Exception {
    app = new PushApp();
    app.registerAndBind("u1");
    app.push("u1", "m1", message("hello"));
    app.event("onConsume");
    // The original message is taken first, so the next nextMessage can only return the revoke
    // entry.
    app.call("nextMessage", new JSONObject().put("userId", "u1"));
    app.admin("POST", "/revoke", new JSONObject().put("toId", "u1").put("msgId", "m1"));
    app.event("onConsume");
    JSONObject next = app.call("nextMessage", new JSONObject().put("userId", "u1"));
    assertTrue(next.getBoolean("revoke"));
    assertEquals("m1", new JSONObject(next.getString("data")).getString("msgId"));
    // The handler is called directly with a msgId and no type field, and it must return true.
    assertTrue("a revoked message without a type goes on to the page",
        new UYABackgroundMessageHandle().onRevoke(context, "{\"msgId\":\"m0\"}", 0, new UMessage()));
  }

  @Test
  public void theMessageStoreTakesAMessageWithoutMsgIdOrUserId() {
    // No PushApp is built, so only the local store is exercised; app stays null for stop.
    MessageDao store = new MessageDao(context);
    // Each pair leaves out one id: first a message with no userId, then one with no msgId. Every
    // insert must still return true.
    for (String[] ids : new String[][] {{"m1", null}, {null, "u1"}}) {
      MessageEntity message = new MessageEntity();
      message.setMsgId(ids[0]);
      message.setUserId(ids[1]);
      message.setPayload("{}");
      message.setPushTime(System.currentTimeMillis());
      message.setOffline(false);
      assertTrue(store.insertMessage(message));
    }
    store.close();
  }

  @Test
  public void aPushSentWhileTheAppIsOfflineArrivesAtTheNextLoginAsOffline() throws Exception {
    app = new PushApp();
    app.registerAndBind("u1");
    // Stopping the push service closes its connection, and the pump gives the server time to mark
    // the device offline.
    context.stopService(new Intent(context, UPushService.class));
    app.pump(100);
    assertFalse(app.device(null).getBoolean("online"));
    JSONObject sent = app.push("u1", "m1", message("while away"));
    // The server answers with "queued" instead of "delivered" because u1's device is offline.
    assertEquals("u1", sent.getJSONArray("queued").getString(0));
    // The page registers again at its next start; the login answer carries the user bound before.
    app.call("registerUPush", new JSONObject().put("address", "127.0.0.1").put("port", app.port));
    // bindUser is not called again; the userId comes back with the token.
    assertEquals("u1", app.event("onPushToken").getString("userId"));
    app.event("onConsume");
    JSONObject next = app.call("nextMessage", new JSONObject().put("userId", "u1"));
    // The queued message is marked isOfflineMsg, unlike the same kind of push in the foreground
    // test.
    assertTrue(next.getBoolean("isOfflineMsg"));
    assertEquals("m1", new JSONObject(next.getString("data")).getString("msgId"));
  }

  @Test
  public void aTappedNotificationReachesThePageAfterAllEventListenCompleted() throws Exception {
    app = new PushApp();
    app.registerAndBind("u1");
    app.push("u1", "m1", message("seen in the app"));
    app.event("onConsume");
    assertNull(notification("m1"));
    // Pausing and stopping the activity puts the app in the background, so later pushes produce
    // notifications.
    app.app.pause().stop();
    app.push("u1", "m2", message("first"));
    app.push("u1", "m3", message("second"));
    // One onConsume is awaited per push (m2, then m3) before the notifications are checked.
    app.event("onConsume");
    app.event("onConsume");
    assertNotNull("a notification in the background", notification("m3"));
    // Tapping the older notification opens UPushActivity with that notification's own message.
    Intent tap = shadowOf(notification("m2").contentIntent).getSavedIntent();
    // setup takes UPushActivity through create, start and resume with the tapped intent.
    Robolectric.buildActivity(UPushActivity.class, tap).setup();
    // Within 300 ms no click is delivered, because the page has not yet said its listeners are
    // ready.
    assertTrue(app.events("onNotificationClicked", 300).isEmpty());
    // This call releases the held click, which then names m2, the message of the tapped
    // notification, and not the newer m3.
    app.call("allEventListenCompleted");
    assertEquals("m2", app.event("onNotificationClicked").getString("msgId"));
  }

  @Test
  public void withNoPreHandleANotificationShowsAndOneRegisteredLaterIsAsked() throws Exception {
    app = new PushApp();
    app.registerAndBind("u1");
    DictionaryDao dictionary = new DictionaryDao(context);
    // Both the stored class name and the instance held by UPushCore are cleared, so nothing is
    // left to decide about the notification.
    dictionary.putString("UPushLocalNotificationPreHandle", null);
    dictionary.close();
    UPushCore.getInstance().releaseLocalNotificationPreHandle(context);
    app.push("u1", "m1", message("no pre-handle"));
    app.event("onConsume");
    assertNotNull(notification("m1"));
    // Registered again: in the foreground it keeps the notification back.
    UPushClient.registerLocalNotificationPreHandle(context, UYALocalNotificationPreHandle.class);
    app.push("u1", "m2", message("with the pre-handle"));
    app.event("onConsume");
    assertNull(notification("m2"));
  }

  @Test
  public void aSecondDeviceLoggingInAsTheSameUserKicksTheApp() throws Exception {
    app = new PushApp();
    app.registerAndBind("u1");
    // A second device on a raw socket that speaks the server's newline-delimited JSON, logging in
    // with the same appId and appKey as the app.
    try (Socket other = new Socket("127.0.0.1", app.port)) {
      Writer out = new OutputStreamWriter(other.getOutputStream(), StandardCharsets.UTF_8);
      BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream(), StandardCharsets.UTF_8));
      out.write(new JSONObject().put("cmd", "login").put("did", "second-device").put("platform", "other-phone")
          .put("appId", "YOUR_UPUSH_APP_ID").put("appKey", "YOUR_UPUSH_APP_SECRET") + "\n");
      out.write(new JSONObject().put("cmd", "bindUser").put("userId", "u1") + "\n");
      out.flush();
      // Two replies are read, one for login and one for bindUser, and both must have status 0.
      assertEquals(0, new JSONObject(in.readLine()).getInt("status"));
      assertEquals(0, new JSONObject(in.readLine()).getInt("status"));
      // The app that was logged in first is told that u1 logged in elsewhere.
      assertTrue(app.event("onRegisteredOnAnotherDevice").getString("info").contains("u1"));
      // Waits for the onStatus event whose status is 11.
      app.event("onStatus", "status", 11);
      // After the kick, getPushToken answers without a pushToken key.
      assertFalse(app.call("getPushToken").has("pushToken"));
      // The user's pushes now go to the second device only.
      app.push("u1", "m2", message("to the other device"));
      // The next line on the second device's socket carries m2.
      assertTrue(new JSONObject(in.readLine()).getString("message").contains("m2"));
      // No onConsume arrives within 200 ms, so the kicked app receives nothing.
      assertTrue(app.events("onConsume", 200).isEmpty());
    }
  }

  @Test
  public void unregisterUPushLogsOutAndStopsThePushService() throws Exception {
    app = new PushApp();
    app.registerAndBind("u1");
    app.call("unregisterUPush");
    app.event("onUnregister");
    // The pump gives the server time to see the logout before the status and the device record are
    // read.
    app.pump(50);
    // 12 is the status expected after unregisterUPush.
    assertEquals(12, app.call("getStatus").getInt("status"));
    JSONObject device = app.device(null);
    assertFalse(device.getBoolean("online"));
    // The server record loses the userId as well as the online flag.
    assertTrue(device.isNull("userId"));
    assertFalse(app.call("checkBackgroundRunning").getBoolean("value"));
  }

  @Test
  public void registerVendorPushBindsTheVendorTokenAndUnregisterVendorPushClearsIt() throws Exception {
    app = new PushApp();
    // The vendor reported under Robolectric is "fcm", so the vendor push type is requested
    // explicitly below.
    assertEquals("fcm", app.call("getPushVendor").getString("name"));
    app.call("registerSpecifiedUPushServer", new JSONObject().put("address", "127.0.0.1").put("port", app.port));
    // The vendor push is requested only after a push token exists.
    app.event("onPushToken");
    // With the Xiaomi credentials of the manifest's meta-data.
    app.call("registerVendorPush", new JSONObject().put("pushType", "XIAOMI"));
    JSONObject bound = app.event("onBindVendorPush");
    assertEquals(0, bound.getInt("status"));
    // Type 2 is what this push type reports; clearing it reports type 0.
    assertEquals(2, bound.getInt("type"));
    assertEquals(bound.getString("vendorToken"), app.device(null).getString("vendorToken"));
    app.call("unregisterVendorPush");
    JSONObject cleared = app.event("onBindVendorPush");
    assertEquals(0, cleared.getInt("type"));
    // The cleared event carries the text "none", while the server record holds null for the vendor
    // token.
    assertEquals("none", cleared.getString("vendorToken"));
    assertTrue(app.device(null).isNull("vendorToken"));
    // With a config callback given to saveConfig, its credentials are used instead.
    UPushCore.getInstance().saveConfig(context, "YOUR_UPUSH_APP_ID", "YOUR_UPUSH_APP_SECRET", R.mipmap.ic_launcher, true, VendorConfig.class, 60000);
    app.call("registerVendorPush", new JSONObject().put("pushType", "XIAOMI"));
    // The token differs from the earlier one because these credentials differ from the manifest's.
    assertNotEquals(bound.getString("vendorToken"), app.event("onBindVendorPush").getString("vendorToken"));
  }

  /** An app's own vendor credentials (Xiaomi only). */
  public static class VendorConfig implements UVendorPushConfigCallback {
    /**
     * Returns fixed ids for this one vendor only.
     */
    @Override public XiaoMiConfigModel onXiaoMi(Context context) {
      XiaoMiConfigModel config = new XiaoMiConfigModel();
      config.setAppId("2882303761500000002");
      config.setAppKey("5000000000002");
      return config;
    }
    /**
     * Every other vendor returns null, so only one vendor push type can be configured from here.
     */
    @Override public HuaWeiConfigModel onHuaWei(Context context) { return null; }
    @Override public OppoConfigModel onOppo(Context context) { return null; }
    @Override public VivoConfigModel onVivo(Context context) { return null; }
    @Override public FcmConfigModel onFcm(Context context) { return null; }
    @Override public MeizuConfigModel onMeizu(Context context) { return null; }
    @Override public HonorConfigModel onHonor(Context context) { return null; }
  }

  @Test
  public void checkConnectionSendsAHeartbeatOrReconnects() throws Exception {
    app = new PushApp();
    app.call("registerUPush", new JSONObject().put("address", "127.0.0.1").put("port", app.port));
    String token = app.event("onPushToken").getString("pushToken");
    // lastPing is 0 before any heartbeat, so the check below proves checkConnection sent one.
    assertEquals(0, app.device(null).getLong("lastPing"));
    app.call("checkConnection");
    app.pump(100);
    assertTrue(app.device(null).getLong("lastPing") > 0);
    // With the push service gone, it reconnects straight to the connector the gate handed out.
    context.stopService(new Intent(context, UPushService.class));
    // The onStatus events caused by the stop are drained here, so the later list holds only the
    // reconnect's.
    app.events("onStatus", 100);
    app.call("checkConnection");
    assertEquals(token, app.event("onPushToken").getString("pushToken"));
    // The reconnect skips the gate: the statuses are 3, 5, 6, and the token is the one issued
    // before.
    assertEquals(Arrays.asList(3, 5, 6), statuses(app.events("onStatus", 100)));
  }

  @Test
  public void checkBackgroundRunningTellsWhetherThePushServiceRuns() throws Exception {
    app = new PushApp();
    // Before any registration the push service is not running.
    assertFalse(app.call("checkBackgroundRunning").getBoolean("value"));
    app.call("registerUPush", new JSONObject().put("address", "127.0.0.1").put("port", app.port));
    app.event("onPushToken");
    assertTrue(app.call("checkBackgroundRunning").getBoolean("value"));
  }

  @Test
  public void checkCallExistReopensAPendingIncomingCall() throws Exception {
    app = new PushApp();
    app.registerAndBind("u1");
    // The call server sends each call signal with msgId = callId.
    app.push("u1", "c1", new JSONObject().put("type", 21).put("fromId", "u2").put("payload", "")
        .put("extra", new JSONObject().put("action", "call").put("callId", "c1").put("callKind", 1))
        .put("portrait", new JSONObject().put("name", "Bob").put("avatar", "")));
    // The pushed call signal opens RTCMainActivity with the callId given in the signal's extra.
    assertEquals("c1", nextCallScreen().getStringExtra("callId"));
    // An empty answer from nextMessage shows the call signal went to the call screen instead of
    // the message queue.
    assertEquals("a call signal stays out of the page's queue", 0,
        app.call("nextMessage", new JSONObject().put("userId", "u1")).length());
    app.call("checkCallExist");
    assertEquals("c1", nextCallScreen().getStringExtra("callId"));
    // A second checkCallExist must start no screen, because the first one already reopened the
    // call.
    app.call("checkCallExist");
    // The pump gives a wrongly started screen time to appear before the null check.
    app.pump(50);
    assertNull("the re-opened call is no longer pending", shadowOf(context).getNextStartedActivity());
  }

  /**
   * Polls for up to 10 s, pumping 10 ms between looks. The first activity started must be
   * RTCMainActivity and is consumed by getNextStartedActivity; if none starts, the test fails.
   */
  private Intent nextCallScreen() throws Exception {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      app.pump(10);
      Intent started = shadowOf(context).getNextStartedActivity();
      if (started != null) {
        assertEquals(RTCMainActivity.class.getName(), started.getComponent().getClassName());
        return started;
      }
    }
    throw new AssertionError("no call screen");
  }

  /**
   * A type 1 message from u2 whose notification title and body come from the text, so each push in
   * the foreground or background tests can raise a notification.
   */
  private static JSONObject message(String text) throws Exception {
    return new JSONObject().put("type", 1).put("fromId", "u2").put("payload", text)
        .put("notification", new JSONObject().put("title", "Bob").put("body", text))
        .put("portrait", new JSONObject().put("name", "Bob"));
  }

  /**
   * Notifications are looked up by the absolute hash of their msgId: "m1".hashCode() is 109*31+49
   * = 3428, so m1's id is 3428.
   */
  private android.app.Notification notification(String msgId) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(nm).getNotification(Math.abs(msgId.hashCode()));
  }

  /**
   * Keeps the order of the events, so a test compares the exact sequence of status codes.
   */
  private static List<Integer> statuses(List<JSONObject> events) throws Exception {
    List<Integer> list = new ArrayList<>();
    for (JSONObject e : events) list.add(e.getInt("status"));
    return list;
  }
}
