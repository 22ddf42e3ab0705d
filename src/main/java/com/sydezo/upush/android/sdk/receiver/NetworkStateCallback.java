/*
 * Tracks which kind of validated network the device is on and asks the push core to reconnect
 * whenever a usable network appears or the transport type changes. The constructor seeds the
 * current type from the active network, so the first capability callback only acts on a real
 * change. After that, onCapabilitiesChanged compares each new type with the stored one. unregister
 * detaches the callback and drops the context, which also stops later reconnect requests.
 */
package com.sydezo.upush.android.sdk.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;

import com.sydezo.upush.android.sdk.core.UPushCore;

public class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Network kind codes: 0 means none or not validated, 1 Wi-Fi, 2 cellular, 3 any other
     * validated transport.
     */
    private int networkType;
    private Context context;
    private static final String LOG_TAG = NetworkStateCallback.class.toString();

    public NetworkStateCallback(Context context) {
        super();
        this.context = context;
        // Seeding from the active network stops a callback that reports the same network from
        // looking like a change.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            networkType = 0;
        } else {
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                networkType = 1;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                networkType = 2;
            } else {
                networkType = 3;
            }
        }
    }

    /**
     * Clearing context makes a second call do nothing and makes any later callback skip the
     * reconnect.
     */
    public void unregister(){
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.unregisterNetworkCallback(this);
            context = null;
        }
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        Log.d(LOG_TAG, "onAvailable");
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        int newNetworkType = 0;
        // Only validated networks count; an unvalidated one leaves newNetworkType at 0.
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.d(LOG_TAG, "wifi connect");
                newNetworkType = 1;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                Log.d(LOG_TAG, "mobile network connect");
                newNetworkType = 2;
            } else {
                newNetworkType = 3;
            }
        }
        // Example: Wi-Fi (1) to cellular (2) requests a reconnect. Going from 1 to 0 only records
        // 0, so the next validated network counts as a change.
        if (newNetworkType != networkType) {
            if (newNetworkType != 0) {
                if (context != null) {
                    UPushCore.getInstance().requestReconnect(context);
                }
            }
            networkType = newNetworkType;
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        Log.d(LOG_TAG, "onLost");
    }
}
