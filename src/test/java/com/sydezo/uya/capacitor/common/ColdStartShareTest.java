package com.sydezo.uya.capacitor.common;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sydezo.yoxin.mobile.MainActivity;
import com.sydezo.yoxin.mobile.start.RecordingWebView;
import com.sydezo.yoxin.mobile.start.WebLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** A share into the closed app: MainActivity hands it to UyaCommon.notify before the page listens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ColdStartShareTest {
  @Test
  public void shareReachesThePageOnceWhenItStartsListening() throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Intent share = new Intent("sysShareToSendMsg").putExtra("messageType", 1).putExtra("sendText", "hi");
    WebLayer web = new WebLayer(Robolectric.buildActivity(MainActivity.class, share).setup().get());
    String listener = web.post("UyaCommon", "addListener", new JSONObject().put("eventName", "sysShareToSendMsg"));
    web.pump(300);
    List<String> events = new ArrayList<>();
    for (JSONObject m : web.received()) if (listener.equals(m.optString("callbackId"))) events.add(m.getJSONObject("data").toString());
    assertEquals("[{\"messageType\":1,\"text\":\"hi\"}]", events.toString());
  }
}
