/*
 * Hosts the Capacitor web bridge and forwards certain app intents to plugins as events. onCreate
 * configures the push SDK and registers the four plugins before the bridge starts. Later intents
 * arrive through onNewIntent and are passed to intentHandle. It builds a JSObject for
 * "addConvoMembers" and sends it to the UPRTC plugin, or for "sysShareToSendMsg" and sends it to
 * the UyaCommon plugin; any other action is ignored. Lists carried in the intent are turned into
 * JSON strings with Gson before they go on the event.
 */
package com.sydezo.yoxin.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sydezo.uya.capacitor.common.CommonPlugin;
import com.sydezo.uya.capacitor.http.plugin.HttpPlugin;
import com.sydezo.uya.capacitor.uprtc.plugin.UPRTCPlugin;
import com.sydezo.uya.capacitor.upush.plugin.UPushPlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.google.gson.Gson;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
  private final static String TAG = MainActivity.class.toString();

  /**
   * Logs the action, data and type, then returns early on a null intent or null action. Plugins
   * are looked up by their registered names, so those strings must match the names the plugins
   * declare.
   */
  private void intentHandle(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    Uri data = intent.getData();
    String type = intent.getType();
    String dataString = data == null? null:data.toString();
    Log.d(TAG, action + " " +dataString+ " " + type);
    if (action == null) return;
    Log.d(TAG, action);

    if (action.equals("addConvoMembers")) {
      UPRTCPlugin upRtcPlugin = (UPRTCPlugin) this.getBridge().getPlugin("UPRTC").getInstance();
      JSObject eventData = new JSObject();
      // The existing members list is serialized to a JSON string, so the web side receives text
      // rather than an array.
      ArrayList existMembers = intent.getParcelableArrayListExtra("existMembers");

      String payload = new Gson().toJson(existMembers);
      eventData.put("existMembers", payload);
      eventData.put("groupId",intent.getStringExtra("groupId"));
      upRtcPlugin.notify(action,eventData);
    } else if (action.equals("sysShareToSendMsg")) {
      CommonPlugin common = (CommonPlugin) this.getBridge().getPlugin("UyaCommon").getInstance();
      JSObject eventData = new JSObject();
      // A missing messageType defaults to 0 and therefore takes the files branch; only 1 sends
      // text.
      Integer messageType = intent.getIntExtra("messageType", 0);
      eventData.put("messageType",messageType);
      if (messageType == 1) { //text
        eventData.put("text",intent.getStringExtra("sendText"));
      } else {
        eventData.put("files",new Gson().toJson(intent.getParcelableArrayListExtra("sendFiles")));
      }
      common.notify(action,eventData);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    // Push setup and plugin registration happen before super.onCreate, which builds the bridge
    // that loads the registered plugins.
    UPushPlugin.configUPush(this, "YOUR_UPUSH_APP_ID","YOUR_UPUSH_APP_SECRET",R.mipmap.ic_launcher);
    registerPlugin(HttpPlugin.class);
    registerPlugin(UPushPlugin.class);
    registerPlugin(CommonPlugin.class);
    registerPlugin(UPRTCPlugin.class);
    super.onCreate(savedInstanceState);
  }

  /**
   * Only intents delivered to the already running activity go through intentHandle; the intent
   * that first launches the activity is not passed to it.
   */
  @Override
  protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      Log.d(TAG, "onNewIntent");
      intentHandle(intent);
  }
}
