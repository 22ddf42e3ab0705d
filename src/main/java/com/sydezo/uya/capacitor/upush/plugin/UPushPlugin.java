/*
 * Bridges a push SDK and a Capacitor web page. SDK-side code posts app-internal broadcasts whose
 * actions carry a "UYA_" prefix, and PushReceiver turns each one into a JavaScript event. The
 * @PluginMethod methods pass JavaScript calls on to UPushClient and related helpers. load must run
 * before the receiver or the message queue is used: it opens the shared static MsgQueueSqlite and
 * registers the receiver, and handleOnDestroy undoes both. Activity start and stop are rebroadcast
 * as "UYA_onActivityLifecycle" so other components can track foreground state, and notification
 * clicks wait until the page calls allEventListenCompleted.
 */
package com.sydezo.uya.capacitor.upush.plugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.sydezo.upush.android.sdk.PushType;
import com.sydezo.upush.android.sdk.UMessage;
import com.sydezo.upush.android.sdk.UPushClient;
import com.sydezo.upush.android.sdk.common.VendorUtil;
import com.sydezo.uya.capacitor.upush.plugin.dao.MsgQueueSqlite;
import com.sydezo.uya.capacitor.upush.plugin.entity.MessageEntity;
import com.sydezo.uya.capacitor.upush.plugin.util.CallUtil;
import com.sydezo.uya.capacitor.upush.plugin.util.DeviceUtil;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "UPush")
public class UPushPlugin extends Plugin {
    private static final String TAG = UPushPlugin.class.toString();

    /**
     * Set to true in handleOnStart and false in handleOnStop; static so code outside the plugin
     * instance can read it.
     */
    public static boolean foreground = false;
    /**
     * Static so the queue outlives a plugin instance: load creates it only while it is null, and
     * handleOnDestroy closes it and sets it back to null.
     */
    public static MsgQueueSqlite msgQueueSqlite = null;
    //插件是否已加载
    public static boolean isLoaded = false;
    /**
     * Process-wide value kept only in memory; setChatId stores it, getChatId returns it, and it
     * starts as an empty string.
     */
    private static String chatId = "";

    //前端是否已完成所有事件监听的添加
    private volatile boolean isAllEventListenCompleted = false;

    /**
     * Event names the receiver handles; load registers each one with the "UYA_" prefix, and
     * PushReceiver strips that prefix to recover the name.
     */
    private final String[] actions = new String[]{"onPushToken","onPush","onRevoke","onStatus","onRegisteredOnAnotherDevice",
            "onUnregister","onBindUser","onBindVendorPush","onNotificationClicked"};
    private PushReceiver mReceiver;

    /**
     * 初始化UPush，并注册本地通知预处理和后台消息处理入口
     */
    public static void configUPush(Context context, String appId, String appKey, int smallIcon) {
        // The registered handler classes are in this package: UYALocalNotificationPreHandle
        // answers each notification with the foreground state, and UYABackgroundMessageHandle
        // takes type 21 messages away from normal delivery.
        UPushClient.configUPush(context, appId, appKey, smallIcon, true, 60000);
        //注册时本地通知预处理入口
        UPushClient.registerLocalNotificationPreHandle(context, UYALocalNotificationPreHandle.class);
        //注册时静默透传消息解析入口
        UPushClient.registerBackgroundMessageHandle(context, UYABackgroundMessageHandle.class);
    }

    private static void createYoxinSysMsgChannel(Context context){
        // Notification channels exist only from API 26 (O) on; on older versions this method does
        // nothing.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            //创建通道并设置名字
            NotificationChannel mChannel=new NotificationChannel("yoxin_sys_msg","协同消息",NotificationManager.IMPORTANCE_HIGH);
            //开启指示灯
            mChannel.enableLights(true);
            //设置指示灯颜色
            mChannel.setLightColor(Color.RED);
            //设置是否支持震动
            mChannel.enableVibration(true);
            //最后在notificationmanager中创建该通知渠道
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Turns a meta-data entry into a string: a missing key gives null, a String passes through,
     * Integer and Long go through String.valueOf (for example 123 becomes "123"), and any other
     * type uses toString.
     */
    private String getMetaDataValue(Bundle metaData, String key) {
        Object o = metaData.get(key);
        if (o == null) {
            return null;
        } else if (o instanceof String) {
            return (String) o;
        } else if (o instanceof Integer || o instanceof Long) {
            return String.valueOf(o);
        }
        return o.toString();
    }

    /**
     * Gives code that holds the plugin a public way to fire a JavaScript event through
     * notifyListeners.
     */
    public void notify(String eventName, JSObject data) {
        notifyListeners(eventName, data);
    }

    /**
     * Inner class, so it can call the plugin's notifyListeners and read its
     * isAllEventListenCompleted flag.
     */
    public class PushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            Log.d(TAG, action);
            //去掉 "UYA_" 前缀
            String event = action.substring(4);
            switch (event){
                case "onPushToken":
                    String pushToken = intent.getStringExtra("pushToken");
                    String userId = intent.getStringExtra("userId");
                    // Missing extras fall back to 0 for both code and serverTime.
                    Integer code = intent.getIntExtra("code", 0);
                    Long serverTime = intent.getLongExtra("serverTime", 0);
                    JSObject pushToken_ret = new JSObject();
                    pushToken_ret.put("pushToken", pushToken);
                    pushToken_ret.put("userId", userId);
                    pushToken_ret.put("serverTime", serverTime);
                    pushToken_ret.put("code", code);
                    notifyListeners(event, pushToken_ret);
                    break;
                case "onPush":
                    JSObject onPush_ret = new JSObject();
                    // Push and revoke both raise a shared, empty "onConsume" event. The message
                    // content is served separately by nextMessage.
                    notifyListeners("onConsume", onPush_ret);
                    break;
                case "onRevoke":
                    JSObject revoke_ret = new JSObject();
                    notifyListeners("onConsume", revoke_ret);
                    break;
                case "onStatus":
                case "onBindUser":
                    // onStatus and onBindUser share one payload shape: an int status, which is 0
                    // when the extra is absent.
                    int status = intent.getIntExtra("status", 0);
                    JSObject s_ret = new JSObject();
                    s_ret.put("status", status);
                    notifyListeners(event, s_ret);
                    break;
                case "onRegisteredOnAnotherDevice":
                    String info = intent.getStringExtra("info");
                    JSObject r_ret = new JSObject();
                    r_ret.put("info", info);
                    notifyListeners(event, r_ret);
                    break;
                case "onUnregister":
                    JSObject unregister_ret = new JSObject();
                    notifyListeners(event, unregister_ret);
                    break;
                case "onBindVendorPush":
                    int vendorStatus = intent.getIntExtra("status", 0);
                    int type = intent.getIntExtra("type", 0);
                    String vendorToken = intent.getStringExtra("vendorToken");
                    JSObject ret = new JSObject();
                    ret.put("status", vendorStatus);
                    ret.put("type", type);
                    ret.put("vendorToken", vendorToken);
                    notifyListeners(event, ret);
                    break;
                case "onNotificationClicked":
                    UMessage msg = intent.getParcelableExtra("msg");
                    if (msg != null) {
                        try {
                            // The UMessage is serialized with Gson and then parsed again, so its
                            // fields reach JavaScript as a plain object.
                            String gsonStr = new Gson().toJson(msg);
                            JSONObject jsonObject = new JSONObject(gsonStr);
                            JSObject notificationClicked_ret = JSObject.fromJSONObject(jsonObject);
                            // A click that opens the app can arrive before the page has added its
                            // listeners, so delivery waits for allEventListenCompleted.
                            if(isAllEventListenCompleted){
                                notifyListeners(event, notificationClicked_ret);
                            } else{
                                //等待前端添加完监听，最多等待10秒
                                new Thread(() -> {
                                    // Checks the flag up to ten times, about one second apart. If
                                    // it is still false after the tenth sleep, the thread ends and
                                    // the click event is never sent.
                                    int loop_time = 10;
                                    while (true) {
                                        if(isAllEventListenCompleted){
                                            notifyListeners(event, notificationClicked_ret);
                                            break;
                                        }
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        loop_time = loop_time - 1;
                                        if(loop_time == 0){
                                            return;
                                        }
                                    }
                                }).start();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
            }

        }
    }

    @Override
    protected void handleOnDestroy() {
        Log.d(TAG, "handleOnDestroy");
        // Matches the registration in load; both use the activity as the context.
        getActivity().unregisterReceiver(mReceiver);

        if (msgQueueSqlite != null) {
            msgQueueSqlite.close();
            msgQueueSqlite = null;
        }
    }

    @Override
    protected void handleOnStart() {
        Log.d(TAG, "handleOnStart");
        // The broadcast updates UYALocalNotificationPreHandle's foreground flag, and its
        // onNotificationWillAppear result depends on that flag.
        foreground = true;

        Intent intent = new Intent("UYA_onActivityLifecycle");
        intent.putExtra("foreground", true);
        getContext().sendBroadcast(intent);

        //进入app后，清除顶部通知栏
        UPushClient.clearNotification(getContext(), false);
    }

    @Override
    protected void handleOnStop() {
        Log.d(TAG, "handleOnStop");
        foreground = false;

        Intent intent = new Intent("UYA_onActivityLifecycle");
        intent.putExtra("foreground", false);
        getContext().sendBroadcast(intent);
    }

    @Override
    public void load() {
        Log.d(TAG, "load");
        // Opens a new queue only when none exists, for example on the first load or after
        // handleOnDestroy has cleared it.
        if (msgQueueSqlite == null) {
            msgQueueSqlite = new MsgQueueSqlite(this.getActivity());
        }


        mReceiver = new PushReceiver();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("UYA_" + action);
        }
        // Registered as not exported, so broadcasts sent by other apps are not delivered to this
        // receiver.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Static flag that marks the plugin as loaded, so code outside the plugin can check it.
        isLoaded = true;

        //OPPO 推送需要创建系统消息通知渠道
        if(VendorUtil.getPushType() == PushType.OPPO){
            createYoxinSysMsgChannel(getContext());
        }
    }

    @PluginMethod
    public void allEventListenCompleted(PluginCall call) {
        // The field is volatile, so the waiting thread started in PushReceiver sees this write.
        isAllEventListenCompleted = true;
        call.resolve();
    }

    @PluginMethod
    public void getChatId(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("chatId", chatId);
        call.resolve(ret);
    }

    @PluginMethod
    public void setChatId(PluginCall call) {
        // A call without chatId resets the value to an empty string.
        chatId = call.getString("chatId", "");
        call.resolve();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        int status = UPushClient.getStatus(getContext());

        JSObject ret = new JSObject();
        ret.put("status", status);
        call.resolve(ret);
    }

    @PluginMethod
    public void registerUPush(PluginCall call) {
        String address = call.getString("address", "");
        // An absent address or port becomes "" or 0 and is passed to the SDK as it is.
        Integer port = call.getInt("port", 0);

        UPushClient.registerUPush(getContext(), address, port);
        call.resolve();
    }

    @PluginMethod
    public void registerSpecifiedUPushServer(PluginCall call) {
        String address = call.getString("address", "");
        Integer port = call.getInt("port", 0);

        UPushClient.registerSpecifiedUPushServer(getContext(), address, port);
        call.resolve();
    }

    @PluginMethod
    public void unregisterUPush(PluginCall call) {
        UPushClient.unregisterUPush(getContext());
        call.resolve();
    }

    @PluginMethod
    public void bindUser(PluginCall call) {
        String userId = call.getString("userId", "");

        UPushClient.bindUser(getContext(), userId);
        call.resolve();
    }

    @PluginMethod
    public void getUserId(PluginCall call) {
        String userId = UPushClient.getUserId(getContext());

        JSObject ret = new JSObject();
        ret.put("userId", userId);
        call.resolve(ret);
    }

    @PluginMethod
    public void getPushToken(PluginCall call) {
        String token = UPushClient.getPushToken(getContext());

        JSObject ret = new JSObject();
        ret.put("pushToken", token);
        call.resolve(ret);
    }

    @PluginMethod
    public void getPushVendor(PluginCall call) {
        PushType type = VendorUtil.getPushType();
        JSObject ret = new JSObject();
        // The enum name in lower case; for example PushType.OPPO becomes "oppo".
        ret.put("name", type.name().toLowerCase());
        call.resolve(ret);
    }

    @PluginMethod
    public void registerVendorPush(PluginCall call) {
        // A missing pushType is passed on as null.
        String type = call.getString("pushType", null);

        UPushClient.registerVendorPush(getContext(), type);
        call.resolve();
    }

    @PluginMethod
    public void unregisterVendorPush(PluginCall call) {
        UPushClient.unregisterVendorPush(getContext());
        call.resolve();
    }

    @PluginMethod
    public void checkConnection(PluginCall call) {
        UPushClient.checkConnection(getContext());
        call.resolve();
    }

    @PluginMethod
    public void checkCallExist(PluginCall call) {
        // If CallUtil reports a pending call message, its status is set to 3 and the call is
        // handed to CallUtil.onCall together with the bound user id.
        UMessage callMsg = CallUtil.getCallFlag(getContext());
        if (callMsg != null) {
            CallUtil.setStatus(getContext(), callMsg.getMsgId(), 3);
            CallUtil.onCall(getContext(), UPushClient.getUserId(getContext()), callMsg);
        }
        call.resolve();
    }

    @PluginMethod
    public void checkBackgroundRunning(PluginCall call) {
        boolean isRunning = DeviceUtil.isUPushServiceRunning(getContext());

        JSObject ret = new JSObject();
        ret.put("value", isRunning);
        call.resolve(ret);
    }

    @PluginMethod
    public void nextMessage(PluginCall call) {
        try {
            // The queue key is read from the "userId" argument, and this local variable shadows
            // the static chatId field.
            String chatId = call.getString("userId", "");
            // If load has not run, or handleOnDestroy has cleared the queue, this throws and the
            // catch rejects the call.
            MessageEntity msgEntity = msgQueueSqlite.next(chatId);
            if (msgEntity != null) {
                JSObject ret = new JSObject();
                ret.put("revoke", msgEntity.getRevoke());
                ret.put("isOfflineMsg", msgEntity.getOffline());
                ret.put("timestamp", msgEntity.getPushTime());
                ret.put("data", msgEntity.getPayload());
                call.resolve(ret);
                // The entry is marked finished only after it has been resolved to JavaScript, so
                // an exception inside next leaves the queue unchanged.
                msgQueueSqlite.updateFinished(msgEntity.getIndex());
            } else {
                // An empty resolve tells the page that no message is queued for this key.
                call.resolve();
            }
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }
}
