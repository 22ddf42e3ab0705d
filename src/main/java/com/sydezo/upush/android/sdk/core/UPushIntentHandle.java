/*
 * Callbacks through which push events reach the app: notification clicks, incoming and revoked
 * messages, connection status, tokens, results of user and vendor binding, and unregistration.
 */
package com.sydezo.upush.android.sdk.core;

import com.sydezo.upush.android.sdk.UMessage;

public interface UPushIntentHandle {
    void onNotificationClicked(String msgId, UMessage uMessage, boolean remote);

    void onUnregister();

    void onStatus(int status);

    void onPushToken(int code, String token, Long time, String userId);

    void onPush(UMessage uMessage, long time, boolean isOfflineMsg);

    void onRegisteredOnAnotherDevice(String info);

    void onBindUser(int code);

    void onRevoke(String data, long time, UMessage uMessage);

    void onBindVendorPush(int code, int tpType, String tpToken);

}
