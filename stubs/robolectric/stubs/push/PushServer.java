// Stand-in for the push server (gate and connector) that the push SDK's native client (libupush2) talks
// to; neither is served anywhere. Plain Java: one loopback TCP port speaking line-delimited JSON, and a
// small HTTP admin API to send a push or a revoke to users and to list the devices.
package stubs.push;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The push port is both gate ({"cmd":"gate"} hands out the connector address, i.e. this port) and
 * connector: login (app id/key checked, one pushToken per device id), bindUser (kicks the other device
 * holding that user), bindVendor, ping, logout. Pushes and revokes go to the online device bound to the
 * user, or wait in that user's offline queue until a device logs in or binds as that user.
 * Admin API: POST /push {toId|toIds, msgId?, type, notifyType, fromId, payload, extra, notification,
 * portrait}, POST /revoke {toId|toIds, msgId}, GET /devices.
 */
public class PushServer {
  private final String appId;
  private final String appKey;
  private final Map<String, Device> devices = new LinkedHashMap<>();
  private final Map<String, List<JsonObject>> offline = new HashMap<>();
  private ServerSocket server;
  private HttpServer admin;

  private static class Device {
    String did, pkg, platform, locale, pushToken, userId, vendorToken;
    int vendorType;
    long lastPing;
    Conn conn;
  }

  private static class Conn {
    final Socket socket;
    final Writer out;

    Conn(Socket socket) throws IOException {
      this.socket = socket;
      this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    synchronized boolean send(JsonObject line) {
      try {
        out.write(line + "\n");
        out.flush();
        return true;
      } catch (IOException e) {
        return false;
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
  }

  /** The app credentials the server accepts. */
  public PushServer(String appId, String appKey) {
    this.appId = appId;
    this.appKey = appKey;
  }

  /** Opens the push port and the admin port on loopback, each on a free port; returns {push, admin}. */
  public int[] start() throws IOException {
    server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(() -> {
      try {
        while (true) {
          Socket socket = server.accept();
          Thread t = new Thread(() -> serve(socket), "push-conn");
          t.setDaemon(true);
          t.start();
        }
      } catch (IOException closed) {
      }
    }, "push-server");
    acceptor.setDaemon(true);
    acceptor.start();
    admin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    admin.createContext("/push", ex -> answer(ex, "POST", () -> send(body(ex), false)));
    admin.createContext("/revoke", ex -> answer(ex, "POST", () -> send(body(ex), true)));
    admin.createContext("/devices", ex -> answer(ex, "GET", this::devices));
    admin.start();
    return new int[] {server.getLocalPort(), admin.getAddress().getPort()};
  }

  public void stop() {
    admin.stop(0);
    try {
      server.close();
    } catch (IOException ignored) {
    }
    synchronized (this) {
      for (Device d : devices.values()) {
        if (d.conn != null) d.conn.close();
      }
    }
  }

  private void serve(Socket socket) {
    Device device = null;
    Conn conn = null;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
      conn = new Conn(socket);
      for (String line; (line = in.readLine()) != null; ) {
        device = handle(conn, device, JsonParser.parseString(line).getAsJsonObject());
      }
    } catch (Exception closed) {
    }
    synchronized (this) {
      if (device != null && device.conn == conn) device.conn = null;
    }
    if (conn != null) conn.close();
  }

  /** Answers one client command; returns the device the connection is logged in as (null if none). */
  private synchronized Device handle(Conn conn, Device device, JsonObject req) {
    String cmd = text(req, "cmd");
    JsonObject reply = new JsonObject();
    reply.addProperty("cmd", cmd);
    reply.addProperty("status", -1);
    if (cmd.equals("gate") || cmd.equals("login")) {
      if (!appId.equals(text(req, "appId")) || !appKey.equals(text(req, "appKey")) || text(req, "did").isEmpty()) {
        conn.send(reply);
        return device;
      }
    } else if (device == null && !cmd.equals("ping")) {
      conn.send(reply);
      return null;
    }
    reply.addProperty("status", 0);
    switch (cmd) {
      case "gate":
        reply.addProperty("ip", conn.socket.getLocalAddress().getHostAddress());
        reply.addProperty("port", conn.socket.getLocalPort());
        conn.send(reply);
        return device;
      case "login": {
        Device d = devices.computeIfAbsent(text(req, "did"), did -> new Device());
        d.did = text(req, "did");
        d.pkg = text(req, "pkg");
        d.platform = text(req, "platform");
        d.locale = text(req, "locale");
        if (d.pushToken == null) d.pushToken = UUID.randomUUID().toString().replace("-", "");
        if (d.conn != null && d.conn != conn) d.conn.close();
        d.conn = conn;
        reply.addProperty("pushToken", d.pushToken);
        reply.addProperty("serverTime", System.currentTimeMillis());
        reply.addProperty("userId", d.userId == null ? "" : d.userId);
        conn.send(reply);
        flush(d);
        return d;
      }
      case "bindUser": {
        String userId = text(req, "userId");
        if (userId.isEmpty()) {
          reply.addProperty("status", -1);
          conn.send(reply);
          return device;
        }
        for (Device other : devices.values()) {
          if (other != device && userId.equals(other.userId)) {
            other.userId = null;
            if (other.conn != null) {
              JsonObject kick = new JsonObject();
              kick.addProperty("cmd", "kick");
              kick.addProperty("info", "user " + userId + " logged in on another device");
              other.conn.send(kick);
              other.conn.close();
              other.conn = null;
            }
          }
        }
        device.userId = userId;
        reply.addProperty("userId", userId);
        conn.send(reply);
        flush(device);
        return device;
      }
      case "bindVendor":
        device.vendorType = req.get("type").getAsInt();
        device.vendorToken = device.vendorType == 0 ? null : text(req, "token");
        conn.send(reply);
        return device;
      case "ping":
        if (device != null) device.lastPing = System.currentTimeMillis();
        reply.addProperty("cmd", "pong");
        conn.send(reply);
        return device;
      case "logout":
        device.userId = null;
        device.conn = null;
        conn.send(reply);
        conn.close();
        return null;
      default:
        reply.addProperty("status", -1);
        conn.send(reply);
        return device;
    }
  }

  /** Sends the queued lines of the device's user, as offline messages. */
  private void flush(Device d) {
    List<JsonObject> lines = d.userId == null ? null : offline.remove(d.userId);
    if (lines == null) return;
    for (JsonObject line : lines) {
      if (!d.conn.send(line)) offline.computeIfAbsent(d.userId, k -> new ArrayList<>()).add(line);
    }
  }

  /** Admin: a push (or revoke) to each recipient: sent to its online device, else queued. */
  private synchronized JsonObject send(JsonObject body, boolean revoke) {
    List<String> to = new ArrayList<>();
    if (body.has("toIds")) {
      for (JsonElement id : body.getAsJsonArray("toIds")) to.add(id.getAsString());
    } else {
      to.add(text(body, "toId"));
    }
    if (to.contains("")) throw new IllegalArgumentException("toId or toIds needed");
    String msgId = body.has("msgId") ? text(body, "msgId") : UUID.randomUUID().toString();
    long now = System.currentTimeMillis();
    JsonArray delivered = new JsonArray();
    JsonArray queued = new JsonArray();
    for (String userId : to) {
      JsonObject message = revoke ? new JsonObject() : body.deepCopy();
      message.remove("toIds");
      if (!revoke) message.addProperty("toId", userId);
      message.addProperty("msgId", msgId);
      JsonObject line = new JsonObject();
      line.addProperty("cmd", revoke ? "revoke" : "push");
      line.addProperty("message", message.toString());
      line.addProperty("timestamp", now);
      Device online = null;
      for (Device d : devices.values()) {
        if (userId.equals(d.userId) && d.conn != null) online = d;
      }
      if (!revoke) line.addProperty("offline", false);
      if (online != null && online.conn.send(line)) {
        delivered.add(userId);
      } else {
        if (!revoke) line.addProperty("offline", true);
        offline.computeIfAbsent(userId, k -> new ArrayList<>()).add(line);
        queued.add(userId);
      }
    }
    JsonObject result = new JsonObject();
    result.addProperty("msgId", msgId);
    result.addProperty("timestamp", now);
    result.add("delivered", delivered);
    result.add("queued", queued);
    return result;
  }

  private synchronized JsonArray devices() {
    JsonArray list = new JsonArray();
    for (Device d : devices.values()) {
      JsonObject o = new JsonObject();
      o.addProperty("did", d.did);
      o.addProperty("pkg", d.pkg);
      o.addProperty("platform", d.platform);
      o.addProperty("locale", d.locale);
      o.addProperty("pushToken", d.pushToken);
      o.addProperty("userId", d.userId);
      o.addProperty("vendorType", d.vendorType);
      o.addProperty("vendorToken", d.vendorToken);
      o.addProperty("online", d.conn != null);
      o.addProperty("lastPing", d.lastPing);
      list.add(o);
    }
    return list;
  }

  private interface Answer {
    JsonElement get() throws IOException;
  }

  private static void answer(HttpExchange ex, String method, Answer answer) throws IOException {
    int code = 200;
    String text;
    try {
      if (!method.equals(ex.getRequestMethod())) throw new IllegalArgumentException(ex.getRequestMethod() + " not allowed");
      text = answer.get().toString();
    } catch (RuntimeException e) {
      code = 400;
      JsonObject error = new JsonObject();
      error.addProperty("error", String.valueOf(e.getMessage()));
      text = error.toString();
    }
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static JsonObject body(HttpExchange ex) throws IOException {
    return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
  }

  private static String text(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }
}
