package com.sydezo.yoxin.mobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sydezo.yoxin.mobile.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Plays the web page: posts calls to the app's androidBridge handler and reads what the app sends back. */
public class WebLayer {
  public final MainActivity activity;
  private final MessageHandler handler;
  private int nextId = 1;
  private int seen = 0;

  public WebLayer(MainActivity activity) {
    this.activity = activity;
    WebView webView = activity.getBridge().getWebView();
    this.handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    synchronized (RecordingWebView.scripts) {
      seen = RecordingWebView.scripts.size();
    }
  }

  /** Starts MainActivity as the device does, with a WebView installed. */
  public static ActivityController<MainActivity> startApp() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Posts one plugin call the way the page's native bridge does; returns its callbackId. */
  public String post(String pluginId, String methodName, JSONObject options) throws JSONException {
    String callbackId = String.valueOf(nextId++);
    JSONObject message = new JSONObject();
    message.put("type", "message");
    message.put("callbackId", callbackId);
    message.put("pluginId", pluginId);
    message.put("methodName", methodName);
    message.put("options", options == null ? new JSONObject() : options);
    handler.postMessage(message.toString());
    return callbackId;
  }

  /** Runs the app until the answer to callbackId arrives (or timeoutMs passes); returns it, or null. */
  public JSONObject await(String callbackId, long timeoutMs) throws JSONException {
    long end = System.currentTimeMillis() + timeoutMs;
    for (int scanned = seen; System.currentTimeMillis() < end; ) {
      pump(10);
      List<String> all = snapshot();
      for (; scanned < all.size(); scanned++) {
        JSONObject data = parse(all.get(scanned));
        if (data != null && callbackId.equals(data.optString("callbackId"))) return data;
      }
    }
    return null;
  }

  /** Runs the main looper for about ms milliseconds, letting background threads post to it. */
  public void pump(long ms) {
    long end = System.currentTimeMillis() + ms;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    } while (System.currentTimeMillis() < end);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The fromNative messages (responses and events) that arrived since the last call. */
  public List<JSONObject> received() throws JSONException {
    List<String> all = snapshot();
    List<JSONObject> out = new ArrayList<>();
    for (; seen < all.size(); seen++) {
      JSONObject data = parse(all.get(seen));
      if (data != null) out.add(data);
    }
    return out;
  }

  private static List<String> snapshot() {
    synchronized (RecordingWebView.scripts) {
      return new ArrayList<>(RecordingWebView.scripts);
    }
  }

  private static JSONObject parse(String script) throws JSONException {
    String prefix = "window.Capacitor.fromNative(";
    if (!script.startsWith(prefix)) return null;
    return new JSONObject(script.substring(prefix.length(), script.lastIndexOf(')')));
  }
}
