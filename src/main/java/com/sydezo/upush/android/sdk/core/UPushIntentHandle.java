package com.sydezo.upush.android.sdk.core;

import com.sydezo.upush.android.sdk.UMessage;

/**
 * Receives push events. In onNotificationClicked, remote is true for server-side messages looked
 * up by id and false for local notifications.
 */
public interface UPushIntentHandle {
    void onNotificationClicked(String msgId, UMessage uMessage, boolean remote);

    void onUnregister();

    void onStatus(int status);

    void onPushToken(int type, String token, Long time, String detail);

    void onPush(UMessage uMessage, long time, boolean flag);

    void onRegisteredOnAnotherDevice(String deviceId);

    void onBindUser(int code);

    void onRevoke(String msgId, long time, UMessage uMessage);

    void onBindVendorPush(int code, int tpType, String tpToken);

}
