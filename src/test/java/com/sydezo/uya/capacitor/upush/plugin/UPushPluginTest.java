package com.sydezo.uya.capacitor.upush.plugin;

import static org.junit.Assert.assertEquals;

import com.sydezo.yoxin.mobile.start.RecordingWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UPushPluginTest {
  private PushApp app;

  @Before
  public void start() throws Exception {
    app = new PushApp();
  }

  @After
  public void stop() {
    app.close();
  }

  @Test
  public void registerUPushThroughTheGate() throws Exception {
    app.call("registerUPush", new JSONObject().put("address", "127.0.0.1").put("port", app.port));
    JSONObject token = app.event("onPushToken");
    System.out.println("TOKEN " + token);
    System.out.println("STATUS " + app.events("onStatus", 200));
    System.out.println("getStatus " + app.call("getStatus"));
    System.out.println("getPushToken " + app.call("getPushToken"));
    System.out.println("devices " + app.admin("GET", "/devices", null));
  }
}
