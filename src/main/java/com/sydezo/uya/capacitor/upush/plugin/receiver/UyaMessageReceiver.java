/*
 * Relays each push SDK callback to the rest of the app as a broadcast. Its action is "UYA_" plus
 * the callback name, and the callback's arguments go in as extras. Every intent is limited by
 * setPackage to the app's own package, so only that package's receivers get it. Notification
 * clicks are the one case that may be delayed: if UPushPlugin has not yet reported itself loaded,
 * a background thread polls that flag before sending. The user ID from onPushToken is cached, with
 * a fallback to the SDK's stored value.
 */
package com.sydezo.uya.capacitor.upush.plugin.receiver;

import android.content.Intent;

import com.sydezo.upush.android.sdk.UMessage;
import com.sydezo.upush.android.sdk.UPushClient;
import com.sydezo.upush.android.sdk.receiver.UPushMessageReceiver;
import com.sydezo.uya.capacitor.upush.plugin.UPushPlugin;

public class UyaMessageReceiver extends UPushMessageReceiver {
    private static final String tag = UyaMessageReceiver.class.toString();
    /**
     * Prefix of every broadcast action sent here. Listeners must register for the same strings,
     * for example "UYA_onPush".
     */
    public static final String PREFIX = "UYA_";
    private String userId = null;

    /**
     * Returns the cached ID, and asks UPushClient again whenever the cache is null or empty.
     */
    private String getUserId() {
        if(userId == null || userId.isEmpty()){
            userId = UPushClient.getUserId(getContext());
        }
        return userId;
    }

    @Override
    public void onBindUser(int status) {
        Intent intent = new Intent(PREFIX + "onBindUser");
        intent.setPackage(getContext().getPackageName());
        intent.putExtra("status", status);
        getContext().sendBroadcast(intent);
    }

    @Override
    public void onBindVendorPush(int status, int vendorType, String vendorToken) {
        Intent intent = new Intent(PREFIX + "onBindVendorPush");
        intent.setPackage(getContext().getPackageName());
        intent.putExtra("status", status);
        intent.putExtra("type", vendorType);
        intent.putExtra("vendorToken", vendorToken);
        getContext().sendBroadcast(intent);
    }

    @Override
    public void onNotificationClicked(String msgId, UMessage uMessage, boolean remote) {
        Intent intent = new Intent(PREFIX + "onNotificationClicked");
        intent.setPackage(getContext().getPackageName());
        // The message extra is left out when the SDK supplies none, so listeners must treat "msg"
        // as optional.
        if(uMessage != null){
            intent.putExtra("msg", uMessage);
        }
        intent.putExtra("msgId", msgId);
        intent.putExtra("remoteNotification", remote);

        if (!UPushPlugin.isLoaded) {
            // Wait up to 10 seconds for the plugin to load; give up without broadcasting otherwise
            new Thread(() -> {
                // Each pass sleeps one second and then counts down. After the tenth sleep,
                // loopCount reaches 0 and the thread returns before checking the flag again, so a
                // load during that last second is not broadcast. An interrupt only prints its
                // trace and still counts as a pass.
                int loopCount = 10;
                while(!UPushPlugin.isLoaded){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    loopCount--;
                    if(loopCount == 0) return;
                }
                getContext().sendBroadcast(intent);
            }).start();
        }else{
            getContext().sendBroadcast(intent);
        }
    }

    @Override
    public void onPush(UMessage uMessage, long timestamp, boolean isOfflineMsg) {
        Intent intent = new Intent(PREFIX + "onPush");
        intent.setPackage(getContext().getPackageName());
        intent.putExtra("msg", uMessage);
        intent.putExtra("timestamp", timestamp);
        intent.putExtra("offlineMsg", isOfflineMsg);
        getContext().sendBroadcast(intent);
    }

    @Override
    public void onPushToken(int code, String pushToken, Long serverTime, String userId) {
        // Caches the ID that arrives with the token, so getUserId does not need to query the SDK.
        this.userId = userId;
        Intent intent = new Intent(PREFIX + "onPushToken");
        intent.setPackage(getContext().getPackageName());
        intent.putExtra("code", code);
        intent.putExtra("pushToken", pushToken);
        intent.putExtra("userId", userId);
        intent.putExtra("serverTime", serverTime);
        getContext().sendBroadcast(intent);
    }

    @Override
    public void onRegisteredOnAnotherDevice(String info) {
        Intent intent = new Intent(PREFIX + "onRegisteredOnAnotherDevice");
        intent.setPackage(getContext().getPackageName());
        intent.putExtra("info", info);
        getContext().sendBroadcast(intent);
    }

    @Override
    public void onRevoke(String data, long timestamp, UMessage uMessage) {
        Intent intent = new Intent(PREFIX + "onRevoke");
        intent.setPackage(getContext().getPackageName());
        // Only the revoke data and time are forwarded; the UMessage argument is not put in the
        // intent.
        intent.putExtra("data", data);
        intent.putExtra("timestamp", timestamp);
        getContext().sendBroadcast(intent);
    }

    @Override
    public void onStatus(int status) {
        Intent intent = new Intent(PREFIX + "onStatus");
        intent.setPackage(getContext().getPackageName());
        intent.putExtra("status", status);
        getContext().sendBroadcast(intent);
    }

    @Override
    public void onUnregister() {
        Intent intent = new Intent(PREFIX + "onUnregister");
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }

}
