/*
 * Sends a heartbeat through the push core singleton on every broadcast it receives. It does not
 * check the intent or its action.
 */
package com.sydezo.upush.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.core.UPushCore;

/**
 * Nothing is filtered here, so each delivery sends exactly one heartbeat.
 */
public class UHeartbeatReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = UHeartbeatReceiver.class.toString();

    @Override
    public void onReceive(Context context, Intent intent) {
        ULog.d(LOG_TAG, "heart beat receiver");
        UPushCore core = UPushCore.getInstance();
        core.sendHeartbeat(context);
    }
}
