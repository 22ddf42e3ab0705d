/*
 * Abstract hook an app registers through UPushClient.registerLocalNotificationPreHandle to adjust
 * a NotificationCompat.Builder before a message's notification appears; onDestroy does nothing
 * unless overridden.
 */
package com.sydezo.upush.android.sdk;

import android.content.Context;

import androidx.core.app.NotificationCompat;

public abstract class UPushLocalNotificationPreHandle {

    public UPushLocalNotificationPreHandle(Context context) {
        super();
    }

    public void onDestroy(Context context) {

    }

    public abstract Integer onNotificationWillAppear(Context context, NotificationCompat.Builder notifyBuilder,
                                                     UMessage message);
}
