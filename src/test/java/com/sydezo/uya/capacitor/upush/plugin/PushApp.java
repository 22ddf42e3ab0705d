package com.sydezo.uya.capacitor.upush.plugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sydezo.yoxin.mobile.MainActivity;
import com.sydezo.yoxin.mobile.start.Services;
import com.sydezo.yoxin.mobile.start.WebLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import stubs.push.PushServer;

/**
 * Test helper: the app started as the device starts it, its web layer listening to every UPush event,
 * its services run, and the push server stand-in on loopback.
 */
public class PushApp {
  public static final String[] EVENTS = {"onPushToken", "onConsume", "onStatus", "onBindUser",
      "onRegisteredOnAnotherDevice", "onUnregister", "onBindVendorPush", "onNotificationClicked"};

  public final PushServer server;
  public final int port;
  public final int adminPort;
  public final ActivityController<MainActivity> app;
  public final WebLayer web;
  public final Services services = new Services();
  private final Map<String, String> listeners = new HashMap<>();
  private final Map<String, JSONObject> answers = new HashMap<>();
  private final List<String[]> events = new ArrayList<>();

  public PushApp() throws Exception {
    this(new PushServer("YOUR_UPUSH_APP_ID", "YOUR_UPUSH_APP_SECRET"));
  }

  public PushApp(PushServer server) throws Exception {
    this.server = server;
    int[] ports = server.start();
    port = ports[0];
    adminPort = ports[1];
    // Robolectric keeps statics between tests: the plugin's shared queue would read the previous test's database.
    UPushPlugin.msgQueueSqlite = null;
    app = WebLayer.startApp();
    web = new WebLayer(app.get());
    for (String event : EVENTS) {
      listeners.put(web.post("UPush", "addListener", new JSONObject().put("eventName", event)), event);
    }
  }

  /** Calls a UPush method as the page does; returns the resolved data ({} when none). */
  public JSONObject call(String method, JSONObject options) throws Exception {
    String id = web.post("UPush", method, options);
    JSONObject answer = until(() -> answers.remove(id), 10000);
    assertTrue(method + ": " + answer, answer.getBoolean("success"));
    return answer.has("data") ? answer.getJSONObject("data") : new JSONObject();
  }

  public JSONObject call(String method) throws Exception {
    return call(method, new JSONObject());
  }

  /** Waits for the next event of that name; returns its data. */
  public JSONObject event(String name) throws Exception {
    return until(() -> take(name), 10000);
  }

  /** Waits for the event of that name whose data has key = value (earlier ones of that name are dropped). */
  public JSONObject event(String name, String key, Object value) throws Exception {
    return until(() -> {
      for (JSONObject data; (data = take(name)) != null; ) {
        if (String.valueOf(value).equals(data.opt(key) == null ? null : String.valueOf(data.opt(key)))) return data;
      }
      return null;
    }, 10000);
  }

  /** The events of that name that came so far (the app is run for ms first). */
  public List<JSONObject> events(String name, long ms) throws Exception {
    pump(ms);
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject data; (data = take(name)) != null; ) found.add(data);
    return found;
  }

  public void pump(long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    do {
      step();
    } while (System.currentTimeMillis() < end);
  }

  /** Calls the server's admin API. */
  public Object admin(String method, String path, JSONObject body) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + adminPort + path).openConnection();
    http.setRequestMethod(method);
    if (body != null) {
      http.setDoOutput(true);
      try (OutputStream out = http.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    String text = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
  }

  /** The server's record of the device with that user (or, for null, of this app's device). */
  public JSONObject device(String userId) throws Exception {
    JSONArray list = (JSONArray) admin("GET", "/devices", null);
    for (int i = 0; i < list.length(); i++) {
      JSONObject d = list.getJSONObject(i);
      if (userId == null ? d.optString("pkg").equals(app.get().getPackageName()) : userId.equals(d.optString("userId"))) return d;
    }
    return null;
  }

  /** Registers with the gate and binds the user: the app's usual start. */
  public String registerAndBind(String userId) throws Exception {
    call("registerUPush", new JSONObject().put("address", "127.0.0.1").put("port", port));
    String token = event("onPushToken").getString("pushToken");
    call("bindUser", new JSONObject().put("userId", userId));
    event("onBindUser", "status", 0);
    return token;
  }

  /** Sends a push through the admin API. */
  public JSONObject push(String toId, String msgId, JSONObject fields) throws Exception {
    JSONObject body = new JSONObject(fields.toString()).put("toId", toId).put("msgId", msgId);
    return (JSONObject) admin("POST", "/push", body);
  }

  public void close() {
    services.stopAll();
    app.destroy();
    server.stop();
  }

  private interface Probe {
    JSONObject get() throws Exception;
  }

  private JSONObject until(Probe probe, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    do {
      step();
      JSONObject found = probe.get();
      if (found != null) return found;
    } while (System.currentTimeMillis() < end);
    assertNotNull("timed out", null);
    return null;
  }

  private void step() throws Exception {
    services.run();
    web.pump(5);
    for (JSONObject m : web.received()) {
      String event = listeners.get(m.optString("callbackId"));
      if (event != null) {
        events.add(new String[] {event, m.has("data") ? m.getJSONObject("data").toString() : "{}"});
      } else {
        answers.put(m.optString("callbackId"), m);
      }
    }
  }

  private JSONObject take(String name) throws Exception {
    for (Iterator<String[]> it = events.iterator(); it.hasNext(); ) {
      String[] e = it.next();
      if (e[0].equals(name)) {
        it.remove();
        return new JSONObject(e[1]);
      }
    }
    return null;
  }
}
