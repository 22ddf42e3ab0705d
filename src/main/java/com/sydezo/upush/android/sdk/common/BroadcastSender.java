/*
 * Sends broadcasts limited to the app's own package. The action is either chosen by the caller or
 * fixed as package + ".UPushApiEvent", with the event name carried as an extra. An optional
 * IntentConfigurer adds data before sending.
 */
package com.sydezo.upush.android.sdk.common;

import android.content.Context;
import android.content.Intent;

public class BroadcastSender {
    public static void sendBroadcast(Context ctx, String event, IntentConfigurer cfg) {
        final Intent intent = new Intent(event);

        if (cfg != null) {
            cfg.configureIntent(intent);
        }
        // Set after the configurer runs, so any package the configurer sets is replaced by this
        // app's own.
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    public static void sendBroadcast(Context ctx, String event) {
        sendBroadcast(ctx, event, null);
    }

    public static void sendUPushEvent(Context ctx, String eventName, IntentConfigurer intentConfigurer) {
        Intent intent = new Intent(ctx.getPackageName() + ".UPushApiEvent");
        intent.putExtra("actionEventName", eventName);
        if (intentConfigurer != null) {
            intentConfigurer.configureIntent(intent);
        }

        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

}
