/*
 * Starts the app through WebLayer, checks that the bridge knows the four plugins by name, then
 * posts UyaCommon.md5sum for the text "abc" and waits up to 10 s for the answer.
 */
package com.sydezo.yoxin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.sydezo.yoxin.mobile.start.RecordingWebView;
import com.sydezo.yoxin.mobile.start.WebLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
  @Test
  public void startsWithFourPluginsAndAnswersAWebCall() throws Exception {
    WebLayer web = new WebLayer(WebLayer.startApp().get());
    Bridge bridge = web.activity.getBridge();
    for (String plugin : new String[] {"UyaHttp", "UPush", "UyaCommon", "UPRTC"}) {
      assertNotNull(plugin, bridge.getPlugin(plugin));
    }
    String id = web.post("UyaCommon", "md5sum", new JSONObject().put("value", "abc").put("type", "text"));
    JSONObject answer = web.await(id, 10000);
    assertTrue(answer.getBoolean("success"));
    // The expected value is the MD5 of the bytes of "abc", written as 32 lowercase hex digits.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", answer.getJSONObject("data").getString("value"));
  }
}
