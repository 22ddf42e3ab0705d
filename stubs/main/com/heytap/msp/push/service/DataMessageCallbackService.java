// Stand-in for the OPPO Heytap push SDK (not served by any registry): only the members this project calls.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives pass-through data messages; the stand-in sends none.
 */
public class DataMessageCallbackService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
