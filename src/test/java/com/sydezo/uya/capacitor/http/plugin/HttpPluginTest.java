/*
 * Runs the UyaHttp plugin through the bridge of a started app against an in-process JDK HttpServer
 * on a loopback port, checking both what reaches the server and what the plugin resolves or
 * rejects. Each test posts options through web, and the call and request helpers await the answer.
 * Progress events are picked out of all bridge messages by their listener callback id. The /echo
 * handler stores the last request's Content-Type and body in fields that tests read after the call
 * resolves, and /hold parks a request on two latches so tests can act while it is in flight.
 */
package com.sydezo.uya.capacitor.http.plugin;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sydezo.yoxin.mobile.start.RecordingWebView;
import com.sydezo.yoxin.mobile.start.WebLayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The UyaHttp plugin called through the bridge, against an HTTP server of the test on a loopback port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class HttpPluginTest {
  /**
   * Download source. setUp fills it with (byte) i, so values run 0..127 then -128..-1 and repeat
   * every 256 bytes, which makes a misplaced or repeated chunk fail assertArrayEquals.
   */
  private final byte[] file = new byte[3000];
  /**
   * arrived is counted down by the first /hold request to reach the server. release lets parked
   * handlers reply, and is opened either by a test or by tearDown. Both count from 1, so only the
   * first hold is signalled.
   */
  private final CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
  /**
   * Number of /hold requests the server received; the reattach test expects exactly 1.
   */
  private final AtomicInteger holds = new AtomicInteger();
  /**
   * A cached pool lets a handler blocked in /hold keep its own thread while other contexts are
   * still served.
   */
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private HttpServer server;
  /**
   * reqType and reqBody hold the last /echo request; they are written on a server thread and read
   * only after the bridge answer has arrived.
   */
  private String base, reqType, reqBody;
  private WebLayer web;

  @Before
  public void setUp() throws Exception {
    for (int i = 0; i < file.length; i++) file[i] = (byte) i;
    // Port 0 picks a free ephemeral port, and a backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setExecutor(pool);
    server.createContext("/echo", ex -> {
      reqType = ex.getRequestHeaders().getFirst("Content-Type");
      reqBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // The raw query keeps the client's encoding, so the test sees "x+y" exactly as it was sent.
      String q = ex.getRequestURI().getRawQuery();
      reply(ex, 200, "application/json", "{\"method\":\"" + ex.getRequestMethod() + "\",\"query\":\"" + q + "\"}");
    });
    server.createContext("/file", ex -> { // serves file[offset, offset+len)
      String q = ex.getRequestURI().getQuery();
      // Only one parameter is read. offset=N returns file[N,3000) and len=N returns file[0,N), so
      // len=1000 gives 1000 bytes and offset=1000 the remaining 2000. With no query, q is null and
      // the handler throws before replying, which is the failure the last errorPaths check relies
      // on.
      int offset = q.startsWith("offset=") ? Integer.parseInt(q.substring(7)) : 0;
      int end = q.startsWith("len=") ? Integer.parseInt(q.substring(4)) : file.length;
      reply(ex, 200, "application/octet-stream", Arrays.copyOfRange(file, offset, end));
    });
    server.createContext("/hold", ex -> {
      // Counted before waiting, so a second request with the same id would show up here even while
      // the first is still held.
      holds.incrementAndGet();
      arrived.countDown();
      try {
        // The bounded wait means a test that never releases cannot park the handler thread for
        // more than 10 s.
        release.await(10, SECONDS);
      } catch (InterruptedException ignored) {
      }
      reply(ex, 200, "application/json", "{\"held\":true}");
    });
    server.createContext("/missing", ex -> reply(ex, 404, "text/plain", "gone"));
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    web = new WebLayer(WebLayer.startApp().get());
  }

  @After
  public void tearDown() {
    // Released first, so any /hold handler still parked returns before the server stops and the
    // pool is shut down.
    release.countDown();
    server.stop(0);
    pool.shutdownNow();
  }

  @Test
  public void jsonGetPostAndFormBodies() throws Exception {
    // params become the query string in insertion order, with the space form-encoded as '+'.
    JSONObject get = request(new JSONObject().put("url", base + "/echo").put("method", "get")
        .put("params", new JSONObject().put("a", 1).put("b", "x y")));
    assertEquals(200, get.getInt("status"));
    assertEquals("{\"method\":\"GET\",\"query\":\"a=1&b=x+y\"}", get.getString("data"));
    assertEquals("application/json", get.getJSONObject("headers").getString("Content-type")); // a map, as the server names them

    // With no Content-Type given, a JSONObject body is sent as JSON; startsWith allows for a
    // charset suffix.
    request(new JSONObject().put("url", base + "/echo").put("method", "POST").put("data", new JSONObject().put("k", "v")));
    assertTrue(reqType.startsWith("application/json"));
    assertEquals("{\"k\":\"v\"}", reqBody);

    // An explicit form Content-Type makes the plugin encode the same kind of object as key=value
    // pairs joined by '&'.
    request(new JSONObject().put("url", base + "/echo").put("method", "POST")
        .put("headers", new JSONObject().put("Content-Type", "application/x-www-form-urlencoded"))
        .put("data", new JSONObject().put("k", "v").put("n", 2)));
    assertEquals("application/x-www-form-urlencoded", reqType);
    assertEquals("k=v&n=2", reqBody);
  }

  @Test
  public void multipartUploadOfFileAndContentUriSendsProgress() throws Exception {
    Context ctx = web.activity;
    File png = new File(ctx.getCacheDir(), "a.png"), txt = new File(ctx.getCacheDir(), "b.txt");
    Files.write(png.toPath(), "PNGDATA".getBytes());
    Files.write(txt.toPath(), "hello content".getBytes());
    String authority = "com.sydezo.yoxin.mobile.fileprovider";
    ProviderInfo info = new ProviderInfo(); // as the manifest declares the app's FileProvider
    info.authority = authority;
    info.grantUriPermissions = true;
    // Registers the provider under that authority, so getUriForFile and the later read of the
    // content URI resolve in the test.
    Robolectric.buildContentProvider(FileProvider.class).create(info);
    String content = FileProvider.getUriForFile(ctx, authority, txt).toString();
    // Progress events go to the event named onProgress_ plus the requestId, here up1.
    String listener = listen("onProgress_up1");
    request(new JSONObject().put("url", base + "/echo").put("method", "POST").put("progress", true).put("requestId", "up1")
        .put("headers", new JSONObject().put("Content-Type", "multipart/form-data"))
        .put("data", new JSONObject().put("name", "x").put("f", "file://" + png).put("c", content)));
    assertTrue(reqType.startsWith("multipart/form-data; boundary="));
    for (String part : new String[] {"name=\"name\"", "name=\"f\"; filename=\"a.png\"\r\nContent-Type: image/png",
        "PNGDATA", "name=\"c\"; filename=\"b.txt\"", "hello content"}) {
      assertTrue(part, reqBody.contains(part));
    }
    JSONObject last = lastEvent(listener);
    // The final event's loaded count must equal the whole multipart body as the server received
    // it, measured in UTF-8 bytes, and must also match total.
    assertEquals(reqBody.getBytes(StandardCharsets.UTF_8).length, last.getLong("loaded"));
    assertEquals(last.getLong("total"), last.getLong("loaded"));

    Uri sizeless = Uri.parse("content://com.example.files/c"); // its provider answers no query, so no size
    // The shadow resolver serves only a stream for this URI, so the part has to be read without a
    // known length.
    shadowOf(ctx.getContentResolver()).registerInputStream(sizeless, new ByteArrayInputStream("no size".getBytes()));
    request(new JSONObject().put("url", base + "/echo").put("method", "POST")
        .put("headers", new JSONObject().put("Content-Type", "multipart/form-data")).put("data", new JSONObject().put("c", sizeless.toString())));
    assertTrue(reqBody, reqBody.contains("no size"));
  }

  @Test
  public void downloadWithProgressThenResumeAppends() throws Exception {
    File out = new File(web.activity.getCacheDir(), "dl.bin");
    String listener = listen("onProgress_dl1");
    // len=1000 limits the response to the first 1000 bytes of file. With downloadPath set, the
    // body is written to that file and data holds a code of 0 instead of the body.
    JSONObject first = request(new JSONObject().put("url", base + "/file").put("method", "GET").put("progress", true)
        .put("requestId", "dl1").put("downloadPath", out.getPath()).put("params", new JSONObject().put("len", 1000)));
    assertEquals(0, first.getJSONObject("data").getInt("code"));
    assertEquals(1000, out.length());
    JSONObject last = lastEvent(listener);
    assertEquals(1000, last.getLong("loaded"));
    assertEquals(1000, last.getLong("total"));

    // A second download to the same path with offset=1000 fetches the other 2000 bytes. The file
    // ends up equal to all 3000 bytes only if they are appended after the first 1000 rather than
    // replacing them.
    request(new JSONObject().put("url", base + "/file").put("method", "GET").put("requestId", "dl2")
        .put("downloadPath", out.getPath()).put("params", new JSONObject().put("offset", 1000)));
    assertArrayEquals(file, Files.readAllBytes(out.toPath()));
  }

  @Test
  public void sameRequestIdInFlightReattaches() throws Exception {
    JSONObject options = new JSONObject().put("url", base + "/hold").put("method", "GET").put("requestId", "r1");
    // post returns a callback id, which web.await later matches to its answer.
    String first = web.post("UyaHttp", "request", options);
    // Waits until the first request is held at the server, so the second post is certain to find
    // it in flight.
    assertTrue(arrived.await(10, SECONDS));
    String second = web.post("UyaHttp", "request", options);
    // Gives the bridge time to handle the second post before the held response is released.
    web.pump(500);
    release.countDown();
    JSONObject answer = web.await(second, 10000);
    assertEquals("{\"held\":true}", answer.getJSONObject("data").getString("data"));
    // The first callback gets no answer within 300 ms, because the result goes to the later caller
    // only; holds then shows that a single HTTP request was made.
    assertNull(web.await(first, 300));
    assertEquals(1, holds.get());
  }

  @Test
  public void cancelMakesTheRequestInFlightReject() throws Exception {
    String id = web.post("UyaHttp", "request", new JSONObject().put("url", base + "/hold").put("method", "GET").put("requestId", "c1"));
    assertTrue(arrived.await(10, SECONDS));
    // cancel resolves by itself, and the held request then fails with the same "IO Error" message
    // as a refused connection.
    assertTrue(web.await(web.post("UyaHttp", "cancel", new JSONObject().put("requestId", "c1")), 10000).getBoolean("success"));
    JSONObject answer = web.await(id, 10000);
    assertFalse(answer.getBoolean("success"));
    assertEquals("IO Error", answer.getJSONObject("error").getString("message"));
  }

  @Test
  public void errorPaths() throws Exception {
    int closedPort;
    // The socket is closed when the block ends, leaving a port that nothing listens on, so the
    // request's connection is refused.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = s.getLocalPort();
    }
    JSONObject down = call(new JSONObject().put("url", "http://127.0.0.1:" + closedPort + "/").put("method", "GET"));
    assertFalse(down.getBoolean("success"));
    assertEquals("IO Error", down.getJSONObject("error").getString("message"));

    JSONObject missing = request(new JSONObject().put("url", base + "/missing").put("method", "GET"));
    // A 404 still resolves; its data is the status text "Not Found", not the "gone" body the
    // server sent.
    assertEquals(404, missing.getInt("status"));
    assertEquals("Not Found", missing.getString("data"));

    // /file with no query makes the handler throw, so the plugin rejects.
    assertFalse(call(new JSONObject().put("url", base + "/file").put("method", "GET")).getBoolean("success"));
  }

  private JSONObject call(JSONObject options) throws Exception {
    // A null from await means no answer came within 10 s, which fails here with "no answer".
    JSONObject answer = web.await(web.post("UyaHttp", "request", options), 10000);
    assertNotNull("no answer", answer);
    return answer;
  }

  /** A request that must resolve; returns its data. */
  private JSONObject request(JSONObject options) throws Exception {
    JSONObject answer = call(options);
    // The whole answer is used as the failure message, so a rejection shows its error.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }

  private String listen(String eventName) throws Exception {
    // Returns the addListener callback id; every event for that name comes back as a bridge
    // message under this id.
    return web.post("UyaHttp", "addListener", new JSONObject().put("eventName", eventName));
  }

  private JSONObject lastEvent(String listenerId) throws Exception {
    List<JSONObject> events = new ArrayList<>();
    // Scans every message the web layer has received, keeps the data of those with this callback
    // id in arrival order, and returns the last one.
    for (JSONObject m : web.received()) if (listenerId.equals(m.optString("callbackId"))) events.add(m.getJSONObject("data"));
    assertFalse("no progress events", events.isEmpty());
    return events.get(events.size() - 1);
  }

  private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
    reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    // Sending the exact length fixes the Content-Length header; with this API, a length of 0 would
    // switch to chunked encoding instead.
    ex.sendResponseHeaders(code, body.length);
    ex.getResponseBody().write(body);
    // Closing the exchange ends the response; a handler that throws before this point never
    // answers.
    ex.close();
  }
}
