/*
 * Hook that receives a context, a NotificationCompat builder and a message, and returns a boxed
 * Integer, which may be null.
 */
package com.sydezo.upush.android.sdk;

import android.content.Context;

import androidx.core.app.NotificationCompat;

public interface UPushNotificationBuilderCallback {

    Integer onLocalNotificationWillAppear(Context context, NotificationCompat.Builder builder, UMessage msg);
}
