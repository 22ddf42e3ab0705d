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
   * Forwards the supported intent actions to the web layer. Null intents and actions are ignored.
   */
  private void intentHandle(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    Uri data = intent.getData();
    String type = intent.getType();
    String t = data == null? null:data.toString();
    Log.d(TAG, action + " " +t+ " " + type);
    if (action == null) return;
    Log.d(TAG, action);

    if (action.equals("addConvoMembers")) {
      // The plugin names must match the names the registered plugins use.
      UPRTCPlugin upRtcPlugin = (UPRTCPlugin) this.getBridge().getPlugin("UPRTC").getInstance();
      JSObject data2 = new JSObject();
      ArrayList existMembers = intent.getParcelableArrayListExtra("existMembers");

      String payload = new Gson().toJson(existMembers);
      data2.put("existMembers", payload);
      data2.put("groupId",intent.getStringExtra("groupId"));
      upRtcPlugin.notify(action,data2);
    } else if (action.equals("sysShareToSendMsg")) {
      CommonPlugin common = (CommonPlugin) this.getBridge().getPlugin("UyaCommon").getInstance();
      JSObject data2 = new JSObject();
      // A missing messageType defaults to 0, which takes the files branch.
      Integer messageType = intent.getIntExtra("messageType", 0);
      data2.put("messageType",messageType);
      if (messageType == 1) { //text
        data2.put("text",intent.getStringExtra("sendText"));
      } else {
        data2.put("files",new Gson().toJson(intent.getParcelableArrayListExtra("sendFiles")));
      }
      common.notify(action,data2);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    UPushPlugin.configUPush(this, "YOUR_UPUSH_APP_ID","YOUR_UPUSH_APP_SECRET",R.mipmap.ic_launcher);
    // Plugins must be registered before super.onCreate, which builds the bridge from them.
    registerPlugin(HttpPlugin.class);
    registerPlugin(UPushPlugin.class);
    registerPlugin(CommonPlugin.class);
    registerPlugin(UPRTCPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      Log.d(TAG, "onNewIntent");
      intentHandle(intent);
  }
}
