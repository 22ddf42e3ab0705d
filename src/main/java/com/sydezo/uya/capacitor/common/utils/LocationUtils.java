package com.sydezo.uya.capacitor.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationUtils {

    private static final long FIX_TIMEOUT_MS = 30 * 1000;

    public interface LocationCallBack {
        void onSuccess(Location location);

        void onFail(String message);
    }

    /**
     * Tries GPS, then network. A last known location answers at once; otherwise one update is
     * awaited on the main looper, and onFail follows when none arrives within 30 s. The caller has
     * already checked ACCESS_FINE_LOCATION.
     */
    @SuppressLint("MissingPermission")
    public static void getCurrentLocation(Context context, LocationCallBack callBack) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        String provider = null;
        for (String candidate : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(candidate)) {
                Location lastKnown = locationManager.getLastKnownLocation(candidate);
                if (lastKnown != null) {
                    callBack.onSuccess(lastKnown);
                    return;
                }
                if (provider == null) {
                    provider = candidate;
                }
            }
        }

        if (provider == null) {
            callBack.onFail("No location provider is enabled");
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // Either the update or the timeout answers, whichever comes first; both run on the main looper.
        final boolean[] answered = {false};
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!answered[0]) {
                    answered[0] = true;
                    callBack.onSuccess(location);
                }
            }
        };
        locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (!answered[0]) {
                answered[0] = true;
                locationManager.removeUpdates(listener);
                callBack.onFail("No location fix");
            }
        }, FIX_TIMEOUT_MS);
    }
}
