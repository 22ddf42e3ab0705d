/*
 * Checks that each keep-alive path of the push SDK ends in a service start carrying the reconnect
 * or heartbeat action. The PushApp harness registers and binds user u1 before each test and is
 * closed afterwards. Paths are triggered through system broadcasts, network callbacks, the job
 * service, alarms and the daemon's service connection. nextStart idles the main looper and reads
 * the next started-service intent. It peeks when the app should still run that start, and removes
 * the intent otherwise.
 */
package com.sydezo.upush.android.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.sydezo.upush.android.sdk.receiver.NetworkStateCallback;
import com.sydezo.uya.capacitor.upush.plugin.PushApp;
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
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;

/** The keep-alive parts of the push SDK each lead to a reconnect or a heartbeat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class KeepAliveTest {
  /**
   * Compared with the action of started-service intents.
   */
  private static final String RECONNECT = "com.sydezo.upush.android.sdk.service.RECONNECT_ACTION";
  private static final String HEARTBEAT = "com.sydezo.upush.android.sdk.service.HEARTBEAT_ACTION";
  private final Application context = RuntimeEnvironment.getApplication();
  private PushApp app;

  @Before
  public void start() throws Exception {
    app = new PushApp();
    app.registerAndBind("u1");
  }

  @After
  public void stop() {
    app.close();
  }

  @Test
  public void systemNetworkAndScreenEventsLeadToAHeartbeatWhileConnected() throws Exception {
    // Each broadcast must lead to a reconnect start. The start is left queued, and pump gives the
    // app time to run it before the next event.
    for (String event : new String[] {Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_SCREEN_OFF}) {
      context.sendBroadcast(new Intent(event));
      assertEquals(event, RECONNECT, nextStart(true));
      app.pump(20);
    }
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities none = ShadowNetworkCapabilities.newInstance();
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    // Only the SDK's NetworkStateCallback instances get the changes: first capabilities with
    // nothing, then validated Wi-Fi.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
      if (callback instanceof NetworkStateCallback) {
        callback.onCapabilitiesChanged(null, none);
        callback.onCapabilitiesChanged(null, wifi);
      }
    }
    // The reconnect follows the validated network.
    assertEquals("validated network", RECONNECT, nextStart(true));
    app.pump(100);
    // A positive lastPing shows that a heartbeat actually went through.
    assertTrue(app.device(null).getLong("lastPing") > 0);
  }

  @Test
  public void whenThePushServiceDiesTheKeepAlivePartsBringItBack() throws Exception {
    context.stopService(new Intent(context, UPushService.class));
    app.pump(100);
    ComponentName pushService = new ComponentName(context, UPushService.class);
    // The job finds no ":upush2" service running.
    Robolectric.buildService(UPushJobService.class).create().get().onStartJob(null);
    assertEquals("job", RECONNECT, nextStart(false));
    // The heartbeat alarm set when the service was destroyed.
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Fires the next scheduled alarm.
    shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
    assertEquals("alarm", HEARTBEAT, nextStart(false));
    // The daemon is told that its bound push service died.
    for (ServiceConnection connection : new ArrayList<>(shadowOf(context).getBoundServiceConnections())) {
      // Only connections declared inside UPushDaemonService are told that the push service died.
      if (connection.getClass().getEnclosingClass() == UPushDaemonService.class) connection.onServiceDisconnected(pushService);
    }
    Intent restart = shadowOf(context).getNextStartedService();
    assertEquals("daemon", pushService, restart.getComponent());
    // Drains the starts that remain after the restart.
    while (shadowOf(context).getNextStartedService() != null) {
      // its rebind
    }
    JSONObject sent = app.push("u1", "m1", new JSONObject().put("type", 1).put("payload", "while down"));
    // A push sent while the service is down is queued for u1.
    assertEquals("u1", sent.getJSONArray("queued").getString(0));
    // restartService asked for a reconnect 3 s later; it logs in again and the queued push arrives.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("restartService", RECONNECT, nextStart(true));
    app.event("onConsume");
    JSONObject next = app.call("nextMessage", new JSONObject().put("userId", "u1"));
    // Once the consume event fires, the queued message is delivered and flagged as offline.
    assertTrue(next.getBoolean("isOfflineMsg"));
  }

  /** The action of the next service start the app asked for (left for the app to run when keep). */
  private String nextStart(boolean keep) {
    // Idles first, so that service starts posted to the main looper have been recorded.
    shadowOf(Looper.getMainLooper()).idle();
    // Peeking leaves the intent queued for the app, while getNextStartedService removes it.
    Intent intent = keep ? shadowOf(context).peekNextStartedService() : shadowOf(context).getNextStartedService();
    return intent == null ? null : intent.getAction();
  }
}
