/*
 * Reacts to network broadcasts by reading the current network type and asking the push core to
 * reconnect when the type changes to a connected one. It holds the last seen type in static state,
 * so repeated broadcasts for the same state do nothing.
 */
package com.sydezo.upush.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydezo.upush.android.sdk.common.NetworkUtils;
import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.core.UPushCore;

public class UNetworkStatusReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = UNetworkStatusReceiver.class.toString();

    /**
     * Starts at -1 so that the first broadcast always counts as a change.
     */
    private static volatile int lastNetworkType = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Locking on the shared static string serialises all receiver instances around the read,
        // compare and write of lastNetworkType.
        synchronized (LOG_TAG) {
            int networkType = NetworkUtils.getNetworkType(context);
            if (networkType != lastNetworkType) {
                ULog.d(LOG_TAG, "network status: " + networkType);
                // Only positive types trigger a reconnect. A change to zero or below is just
                // recorded.
                if (networkType > 0) {
                    UPushCore core = UPushCore.getInstance();
                    core.requestReconnect(context);
                }
                lastNetworkType = networkType;
            }
        }
    }
}
