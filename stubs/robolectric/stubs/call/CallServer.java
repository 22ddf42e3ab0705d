// Stand-in for the call server that app/call/CallClient talks to (the call API of one-to-one and group
// calls, and the avatar files); it is served nowhere. Plain Java on a loopback HTTP port: it knows the
// users by their access token, creates calls and rooms of the RTC engine, and tells the other side
// through the push server's admin API with type-21 messages.
package stubs.call;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Every reply is the envelope {code, msg, data} (code 0 = done; HTTP 404 only for an unknown path). A request is made by the user whose
 * access-token header it carries; one that also carries the user's refresh-token gets new tokens back in
 * the access-token, refresh-token and expire (seconds) headers. Signals go as type-21 pushes whose msgId is
 * the call id, fromId and portrait {name, avatar} the sender's, extra a JSON text with the action:
 * <ul>
 * <li>POST /call/contact {userId, callKind} → call → the callee; reply {callId, roomId, serverUrl,
 * maxBitrate, minBitrate}.</li>
 * <li>POST /call/{id}/answer → answer → the caller (1:1); reply {roomId, serverUrl, maxBitrate, minBitrate}.</li>
 * <li>POST /call/{id}/refuse → refuse → the caller. /hangup: before the answer, by the caller → missCall
 * → the callee; otherwise → hangup → the other side; an ended call takes it silently. /start: noted.</li>
 * <li>POST /call/group {groupId, callKind, userIds, roomName} → call {groupId, roomName, members (the
 * invited), callId} → each invited; reply as contact, plus invitationCode. /call/{id}/group/refuse →
 * refuse → the others; /group/hangup: the last one in leaves → missCall → those still invited.</li>
 * <li>POST /call/group/members {callId, memberIds, roomName} → call → the new ones, add {members} → the
 * others; DELETE /call/group/members {callId, memberIds} → missCall → those of them still invited.</li>
 * <li>A call signal the push server could only queue (the user is offline) → error {fromId: that user}
 * → the others in the call.</li>
 * <li>GET /common/avatar/{name}: a generated PNG for a user's avatar name (image/png), 404 otherwise.</li>
 * </ul>
 * The RTC server URL handed out is ws://127.0.0.1:PORT/rtc (this port; the engine runs in process).
 * Each request is logged to standard output in one line.
 */
public class CallServer {
  private static final Pattern CALL_PATH = Pattern.compile("/call/([^/]+)/(answer|refuse|hangup|start|group/refuse|group/hangup)");
  private static final Pattern AVATAR_PATH = Pattern.compile("/common/avatar/([^/]+)");
  private static final int MAX_BITRATE = 1000000;
  private static final int MIN_BITRATE = 500000;
  private static final int EXPIRE_SECONDS = 7200;

  private final String pushAdmin;
  private final Map<String, User> users = new LinkedHashMap<>();
  private final Map<String, User> byToken = new HashMap<>();
  private final Map<String, Call> calls = new HashMap<>();
  private HttpServer http;
  private String rtcUrl;

  private static class User {
    String id, name, avatar, refreshToken;
  }

  private static class Call {
    String id, roomId, groupId, roomName;
    int kind;
    User caller;
    /** Each member's state: invited, joined, refused, left (1:1: the callee only, then ended). */
    final Map<String, String> members = new LinkedHashMap<>();
    boolean answered, ended;
  }

  private static class Failure extends RuntimeException {
    final int code;
    final int httpStatus;

    Failure(int code, String msg) {
      this(code, msg, 200);
    }

    Failure(int code, String msg, int httpStatus) {
      super(msg);
      this.code = code;
      this.httpStatus = httpStatus;
    }
  }

  /** pushAdmin: base URL of the push server's admin API, e.g. http://127.0.0.1:8081. */
  public CallServer(String pushAdmin) {
    this.pushAdmin = pushAdmin;
  }

  /** Adds a user the server knows by that access token (and refresh token, may be null). */
  public synchronized void addUser(String userId, String name, String avatar, String accessToken, String refreshToken) {
    User u = new User();
    u.id = userId;
    u.name = name;
    u.avatar = avatar;
    u.refreshToken = refreshToken;
    users.put(userId, u);
    byToken.put(accessToken, u);
  }

  /** Opens the HTTP port on loopback (0 = a free one); returns it. */
  public int start(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::serve);
    http.start();
    rtcUrl = "ws://127.0.0.1:" + http.getAddress().getPort() + "/rtc";
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  private void serve(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    JsonObject reply = new JsonObject();
    byte[] image = null;
    int status = 200;
    String who = "?";
    try {
      User user;
      synchronized (this) {
        user = byToken.get(String.valueOf(ex.getRequestHeaders().getFirst("access-token")));
        if (user == null) throw new Failure(401, "登录已失效，请重新登录");
        who = user.id;
        String refresh = ex.getRequestHeaders().getFirst("refresh-token");
        if (refresh != null && refresh.equals(user.refreshToken)) {
          String access = UUID.randomUUID().toString();
          user.refreshToken = UUID.randomUUID().toString();
          byToken.put(access, user);
          ex.getResponseHeaders().set("access-token", access);
          ex.getResponseHeaders().set("refresh-token", user.refreshToken);
          ex.getResponseHeaders().set("expire", String.valueOf(EXPIRE_SECONDS));
        }
      }
      JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
      Matcher call = CALL_PATH.matcher(path);
      Matcher avatar = AVATAR_PATH.matcher(path);
      JsonObject data;
      if (method.equals("GET") && avatar.matches()) {
        image = avatar(avatar.group(1));
        data = null;
      } else if (method.equals("POST") && path.equals("/call/contact")) {
        data = contact(user, body);
      } else if (method.equals("POST") && path.equals("/call/group")) {
        data = group(user, body);
      } else if (method.equals("POST") && path.equals("/call/group/members")) {
        data = addMembers(user, body);
      } else if (method.equals("DELETE") && path.equals("/call/group/members")) {
        data = removeMembers(user, body);
      } else if (method.equals("POST") && call.matches()) {
        data = onCall(user, call.group(1), call.group(2));
      } else {
        throw new Failure(404, "没有这个接口", 404);
      }
      reply.addProperty("code", 0);
      reply.addProperty("msg", "ok");
      reply.add("data", data);
    } catch (Failure f) {
      status = f.httpStatus;
      reply.addProperty("code", f.code);
      reply.addProperty("msg", f.getMessage());
    } catch (RuntimeException e) {
      reply.addProperty("code", 400);
      reply.addProperty("msg", "请求有误: " + e);
    }
    System.out.println("call server: " + who + " " + method + " " + path + (text.isEmpty() ? "" : " " + text)
        + " -> " + (image != null ? "image/png " + image.length + " bytes" : reply));
    byte[] bytes = image != null ? image : reply.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", image != null ? "image/png" : "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private JsonObject contact(User caller, JsonObject body) {
    Call call;
    synchronized (this) {
      User callee = user(text(body, "userId"));
      call = newCall(caller, body.get("callKind").getAsInt());
      call.members.put(callee.id, "invited");
    }
    JsonObject extra = extra("call", call);
    extra.addProperty("callKind", call.kind);
    callSignal(call, caller, list(call, "invited"), extra);
    return room(call, true);
  }

  private JsonObject group(User caller, JsonObject body) {
    Call call;
    synchronized (this) {
      call = newCall(caller, body.get("callKind").getAsInt());
      call.groupId = text(body, "groupId");
      call.roomName = text(body, "roomName");
      call.members.put(caller.id, "joined");
      for (JsonElement id : body.getAsJsonArray("userIds")) call.members.put(user(id.getAsString()).id, "invited");
    }
    callSignal(call, caller, list(call, "invited"), groupCall(call, caller));
    JsonObject data = room(call, true);
    data.addProperty("invitationCode", 0);
    return data;
  }

  private JsonObject addMembers(User adder, JsonObject body) {
    Call call;
    List<String> added = new ArrayList<>();
    List<String> others;
    JsonArray members = new JsonArray();
    synchronized (this) {
      call = call(text(body, "callId"));
      others = list(call, "invited", "joined");
      others.remove(adder.id);
      for (JsonElement e : body.getAsJsonArray("memberIds")) {
        User u = user(e.getAsString());
        if (others.contains(u.id) || u == adder) continue;
        call.members.put(u.id, "invited");
        added.add(u.id);
        members.add(portrait(u, true));
      }
    }
    JsonObject add = extra("add", call);
    add.add("members", members);
    signal(call, adder, others, add, "");
    callSignal(call, adder, added, groupCall(call, adder));
    return new JsonObject();
  }

  private JsonObject removeMembers(User remover, JsonObject body) {
    Call call;
    List<String> removed = new ArrayList<>();
    synchronized (this) {
      call = call(text(body, "callId"));
      for (JsonElement e : body.getAsJsonArray("memberIds")) {
        if ("invited".equals(call.members.get(e.getAsString()))) {
          call.members.remove(e.getAsString());
          removed.add(e.getAsString());
        }
      }
    }
    signal(call, remover, removed, extra("missCall", call), "");
    return new JsonObject();
  }

  /** answer, refuse, hangup, start, group/refuse, group/hangup of one call. */
  private JsonObject onCall(User user, String callId, String what) {
    Call call;
    String action = null;
    List<String> to = new ArrayList<>();
    JsonObject data = new JsonObject();
    synchronized (this) {
      call = call(callId);
      boolean group = call.groupId != null;
      String state = call.members.get(user.id);
      if (user != call.caller && state == null) throw new Failure(403, "不是这个通话的成员");
      switch (what) {
        case "answer":
          if (call.ended || user == call.caller || !"invited".equals(state)) throw new Failure(410, "通话已结束");
          call.members.put(user.id, "joined");
          call.answered = true;
          if (!group) {
            action = "answer";
            to.add(call.caller.id);
          }
          data = room(call, false);
          break;
        case "refuse":
        case "group/refuse":
          if (call.ended || !"invited".equals(state)) break;
          call.members.put(user.id, "refused");
          action = "refuse";
          if (group) {
            to = list(call, "invited", "joined");
          } else {
            call.ended = true;
            to.add(call.caller.id);
          }
          break;
        case "hangup":
        case "group/hangup":
          if (call.ended) break;
          if (group) {
            call.members.put(user.id, "left");
            if (list(call, "joined").isEmpty()) {
              call.ended = true;
              action = "missCall";
              to = list(call, "invited");
            }
          } else {
            call.ended = true;
            action = !call.answered && user == call.caller ? "missCall" : "hangup";
            to.add(user == call.caller ? call.members.keySet().iterator().next() : call.caller.id);
          }
          break;
        default: // start
          break;
      }
    }
    if (action != null) signal(call, user, to, extra(action, call), "");
    return data;
  }

  /** Sends a call signal; tells the others in the call about each one who could not be reached. */
  private void callSignal(Call call, User from, List<String> to, JsonObject extra) {
    JsonObject result = signal(call, from, to, extra, call.kind == 1 ? "语音通话" : "视频通话");
    if (result == null) return;
    List<String> unreachable = new ArrayList<>();
    result.getAsJsonArray("queued").forEach(id -> unreachable.add(id.getAsString()));
    for (String id : unreachable) {
      User u;
      List<String> others;
      synchronized (this) {
        u = users.get(id);
        others = list(call, "invited", "joined");
        if (!others.contains(call.caller.id)) others.add(call.caller.id);
        others.removeAll(unreachable);
      }
      signal(call, u, others, extra("error", call), "暂时无法接通");
    }
  }

  /** Posts one type-21 push to the users; returns the admin API's answer (null when nobody). */
  private JsonObject signal(Call call, User from, List<String> to, JsonObject extra, String payload) {
    if (to.isEmpty()) return null;
    JsonObject push = new JsonObject();
    JsonArray ids = new JsonArray();
    to.forEach(ids::add);
    push.add("toIds", ids);
    push.addProperty("msgId", call.id);
    push.addProperty("type", 21);
    push.addProperty("notifyType", 3);
    push.addProperty("fromId", from.id);
    push.addProperty("payload", payload);
    push.addProperty("extra", extra.toString());
    push.add("portrait", portrait(from, false));
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(pushAdmin + "/push").openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream out = c.getOutputStream()) {
        out.write(push.toString().getBytes(StandardCharsets.UTF_8));
      }
      JsonObject result = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
      System.out.println("call server: push " + extra + " " + from.id + " -> " + to + " " + result);
      return result;
    } catch (IOException e) {
      throw new Failure(502, "推送服务不可用: " + e.getMessage());
    }
  }

  private Call newCall(User caller, int kind) {
    Call call = new Call();
    call.id = UUID.randomUUID().toString();
    call.roomId = UUID.randomUUID().toString();
    call.caller = caller;
    call.kind = kind;
    calls.put(call.id, call);
    return call;
  }

  private JsonObject groupCall(Call call, User sender) {
    JsonObject extra = extra("call", call);
    extra.addProperty("groupId", call.groupId);
    extra.addProperty("roomName", call.roomName);
    JsonArray members = new JsonArray();
    synchronized (this) {
      for (Map.Entry<String, String> m : call.members.entrySet()) {
        if (!m.getKey().equals(sender.id) && (m.getValue().equals("invited") || m.getValue().equals("joined"))) {
          members.add(portrait(users.get(m.getKey()), true));
        }
      }
    }
    extra.add("members", members);
    return extra;
  }

  private JsonObject room(Call call, boolean withCallId) {
    JsonObject data = new JsonObject();
    if (withCallId) data.addProperty("callId", call.id);
    data.addProperty("roomId", call.roomId);
    data.addProperty("serverUrl", rtcUrl);
    data.addProperty("maxBitrate", MAX_BITRATE);
    data.addProperty("minBitrate", MIN_BITRATE);
    return data;
  }

  private static JsonObject extra(String action, Call call) {
    JsonObject extra = new JsonObject();
    extra.addProperty("action", action);
    extra.addProperty("callId", call.id);
    return extra;
  }

  private static JsonObject portrait(User u, boolean withId) {
    JsonObject o = new JsonObject();
    if (withId) o.addProperty("userId", u.id);
    o.addProperty("name", u.name);
    o.addProperty("avatar", u.avatar);
    return o;
  }

  private List<String> list(Call call, String... states) {
    List<String> ids = new ArrayList<>();
    for (Map.Entry<String, String> m : call.members.entrySet()) {
      if (List.of(states).contains(m.getValue())) ids.add(m.getKey());
    }
    return ids;
  }

  private User user(String id) {
    User u = users.get(id);
    if (u == null) throw new Failure(404, "用户不存在: " + id);
    return u;
  }

  private Call call(String id) {
    Call c = calls.get(id);
    if (c == null) throw new Failure(404, "通话不存在: " + id);
    return c;
  }

  /** A placeholder picture for a user's avatar name: a head and shoulders on a colour of the name. */
  private byte[] avatar(String name) throws IOException {
    synchronized (this) {
      if (users.values().stream().noneMatch(u -> name.equals(u.avatar))) throw new Failure(404, "头像不存在: " + name, 404);
    }
    BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.8f));
    g.fillRect(0, 0, 96, 96);
    g.setColor(new Color(255, 255, 255, 220));
    g.fillOval(30, 16, 36, 36);
    g.fillOval(14, 58, 68, 60);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  private static String text(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }
}
