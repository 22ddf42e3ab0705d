package com.sydezo.upush.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.core.UPushCore;

/**
 * Registered by UPushService for screen on and off; each event asks the push core to reconnect.
 */
public class UScreenReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = UScreenReceiver.class.toString();

    @Override
    public void onReceive(Context context, Intent intent) {
        ULog.i(LOG_TAG, intent.getAction());
        UPushCore.getInstance().requestReconnect(context);
    }
}
