// Stand-in for the push SDK's native library (libupush2), as a Robolectric shadow of UPushService: its
// 10 native methods as a small push client speaking line-delimited JSON over TCP to the push server
// stand-in (stubs.push.PushServer). Socket I/O runs on worker threads; the *FromJni callbacks run on the
// main looper. Status codes are StatusType's; timestamps are epoch ms.
package com.sydezo.upush.android.sdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sydezo.upush.android.sdk.StatusType;
import com.sydezo.upush.android.sdk.core.UPushCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One client per service instance: the service runs alone in its ":upush2" process, so the client ends
 * with it (restartService). Commands given before login (bindUser, bindThirdPartyPush) wait for it.
 */
@Implements(value = UPushService.class, isInAndroidSdk = false)
public class ShadowUPushService extends ShadowService {
  private static final int TIMEOUT_MS = 10000;

  @RealObject private UPushService service;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "upush2-io");
    t.setDaemon(true);
    return t;
  });
  private final JsonObject identity = new JsonObject();
  private final List<JsonObject> waiting = new ArrayList<>();
  private volatile int status = StatusType.STATUS_INIT;
  private volatile String boundUserId;
  private final AtomicInteger pings = new AtomicInteger();
  private final AtomicInteger pongs = new AtomicInteger();
  private volatile boolean ended;
  private Socket socket;
  private Writer out;

  @Implementation
  protected void configUPush(String did, String platform, String pkg, String appId, String appKey, String locale) {
    identity.addProperty("did", did);
    identity.addProperty("platform", platform);
    identity.addProperty("pkg", pkg);
    identity.addProperty("appId", appId);
    identity.addProperty("appKey", appKey);
    identity.addProperty("locale", locale);
  }

  @Implementation
  protected void registerUPush(String gateIp, int gatePort, String pushToken) {
    setStatus(StatusType.GET_CONNECT_ADDRESS);
    io.execute(() -> {
      JsonObject reply = null;
      try (Socket gate = new Socket()) {
        gate.connect(new InetSocketAddress(gateIp, gatePort), TIMEOUT_MS);
        gate.setSoTimeout(TIMEOUT_MS);
        write(new OutputStreamWriter(gate.getOutputStream(), StandardCharsets.UTF_8), command("gate"));
        String line = new BufferedReader(new InputStreamReader(gate.getInputStream(), StandardCharsets.UTF_8)).readLine();
        reply = JsonParser.parseString(line).getAsJsonObject();
      } catch (Exception e) {
        // no gate
      }
      if (reply == null || reply.get("status").getAsInt() != 0) {
        setStatus(StatusType.GET_CONNECT_ADDRESS_FAIL);
        return;
      }
      String ip = reply.get("ip").getAsString();
      int port = reply.get("port").getAsInt();
      callback("saveConnectAddressFromJni", ip, port);
      connect(ip, port, pushToken);
    });
  }

  @Implementation
  protected void registerSpecified(String connIp, int connPort, String pushToken) {
    io.execute(() -> connect(connIp, connPort, pushToken));
  }

  @Implementation
  protected void bindUser(String userId) {
    JsonObject c = command("bindUser");
    c.addProperty("userId", userId);
    sendWhenLoggedIn(c);
  }

  @Implementation
  protected void bindThirdPartyPush(int vendorType, String vendorToken) {
    JsonObject c = command("bindVendor");
    c.addProperty("type", vendorType);
    c.addProperty("token", vendorToken);
    sendWhenLoggedIn(c);
  }

  @Implementation
  protected int getClientStatus() {
    return status;
  }

  @Implementation
  protected String getBoundUserId() {
    return boundUserId;
  }

  /** Pings; without a pong within the timeout the connection is closed (status 11). */
  @Implementation
  protected void sendHeartbeat() {
    int ping = pings.incrementAndGet();
    send(command("ping"));
    io.schedule(() -> {
      if (pongs.get() < ping) drop();
    }, TIMEOUT_MS, TimeUnit.MILLISECONDS);
  }

  @Implementation
  protected void unregister() {
    if (status != StatusType.STATUS_LOGIN_SUCCEED) {
      setStatus(StatusType.STATUS_LOGOUT_FAIL);
      return;
    }
    setStatus(StatusType.STATUS_LOGOUTING);
    send(command("logout"));
  }

  /** Called from onDestroy: the service's process, and with it this client, ends; a restart is asked for. */
  @Implementation
  protected void restartService(Context context) {
    end();
    UPushCore.reconnect1(context);
  }

  private void end() {
    ended = true;
    io.execute(this::closeConnection);
    io.shutdown();
  }

  // --- worker side ---

  private void connect(String ip, int port, String pushToken) {
    closeConnection();
    setStatus(StatusType.STATUS_CONNECTING);
    Socket s = new Socket();
    try {
      s.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
      synchronized (this) {
        socket = s;
        out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      setStatus(StatusType.STATUS_CONN_FAIL);
      return;
    }
    setStatus(StatusType.STATUS_LOGINING);
    Thread reader = new Thread(() -> read(s), "upush2-reader");
    reader.setDaemon(true);
    reader.start();
    JsonObject login = command("login");
    login.addProperty("pushToken", pushToken == null ? "" : pushToken);
    send(login);
  }

  private void read(Socket s) {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = in.readLine()) != null; ) {
        receive(JsonParser.parseString(line).getAsJsonObject());
      }
    } catch (Exception closed) {
      // connection lost
    }
    synchronized (this) {
      if (socket != s) return; // closed on purpose
      socket = null;
    }
    setStatus(StatusType.STATUS_CLOSED);
  }

  private void receive(JsonObject m) {
    int result = m.has("status") ? m.get("status").getAsInt() : 0;
    switch (m.get("cmd").getAsString()) {
      case "login":
        if (result == 0) boundUserId = text(m, "userId").isEmpty() ? null : text(m, "userId");
        callback("onRegisterFromJni", result, text(m, "pushToken"),
            m.has("serverTime") ? m.get("serverTime").getAsLong() : 0L, text(m, "userId"));
        if (result != 0) {
          io.execute(this::closeConnection);
          setStatus(StatusType.STATUS_LOGIN_FAIL);
          return;
        }
        List<JsonObject> queued;
        synchronized (this) {
          setStatus(StatusType.STATUS_LOGIN_SUCCEED);
          queued = new ArrayList<>(waiting);
          waiting.clear();
        }
        for (JsonObject c : queued) send(c);
        break;
      case "bindUser":
        if (result == 0) boundUserId = text(m, "userId");
        callback("onBindUserFromJni", result);
        break;
      case "bindVendor":
        callback("onBindThirdPartyPushFromJni", result);
        break;
      case "pong":
        pongs.incrementAndGet();
        break;
      case "push":
        callback("onPushFromJni", text(m, "message"), m.get("timestamp").getAsLong(), m.get("offline").getAsBoolean());
        break;
      case "revoke":
        callback("onRevokeFromJni", text(m, "message"), m.get("timestamp").getAsLong());
        break;
      case "kick":
        callback("onRegisteredOnAnotherDeviceFromJni", text(m, "info"));
        break;
      case "logout":
        closeConnection(); // now, before this reader sees the server close the socket (11)
        callback("onUnregisterFromJni");
        setStatus(StatusType.STATUS_LOGOUT);
        break;
      default:
        break;
    }
  }

  private void sendWhenLoggedIn(JsonObject c) {
    synchronized (this) {
      if (status != StatusType.STATUS_LOGIN_SUCCEED) {
        waiting.add(c);
        return;
      }
    }
    send(c);
  }

  private void send(JsonObject c) {
    io.execute(() -> {
      Writer w;
      synchronized (this) {
        w = out;
      }
      try {
        write(w, c);
      } catch (Exception e) {
        drop();
      }
    });
  }

  private static void write(Writer w, JsonObject c) throws Exception {
    w.write(c + "\n");
    w.flush();
  }

  private JsonObject command(String cmd) {
    JsonObject c = identity.deepCopy();
    c.addProperty("cmd", cmd);
    return c;
  }

  /** Closes the connection without reporting it (a new register, a logout, the end). */
  private void closeConnection() {
    Socket s;
    synchronized (this) {
      s = socket;
      socket = null;
      out = null;
    }
    close(s);
  }

  /** Closes the connection as lost: its reader reports status 11. */
  private void drop() {
    Socket s;
    synchronized (this) {
      s = socket;
    }
    close(s);
  }

  private static void close(Socket s) {
    try {
      if (s != null) s.close();
    } catch (Exception ignored) {
    }
  }

  private synchronized void setStatus(int s) {
    status = s;
    callback("onStatusChangedFromJni", s);
  }

  private void callback(String name, Object... args) {
    main.post(() -> {
      if (ended) return;
      for (Method m : UPushService.class.getDeclaredMethods()) {
        if (m.getName().equals(name)) {
          try {
            m.setAccessible(true);
            m.invoke(service, args);
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
          }
          return;
        }
      }
      throw new IllegalStateException("no " + name);
    });
  }

  private static String text(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }
}
