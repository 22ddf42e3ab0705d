/*
 * Asks the push core to reconnect for any broadcast it receives. It only logs the action and does
 * not filter it.
 */
package com.sydezo.upush.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.core.UPushCore;

public class UPushSysEventReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = UPushSysEventReceiver.class.toString();

    @Override
    public void onReceive(Context context, Intent intent) {
        ULog.i(LOG_TAG, intent.getAction());
        UPushCore.getInstance().requestReconnect(context);
    }
}
