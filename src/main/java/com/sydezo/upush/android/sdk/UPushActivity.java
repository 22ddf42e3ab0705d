/*
 * A bare Activity whose only work is to hand itself to UPushCore.handleNotificationClick when it
 * is created, logging its creation and destruction. A ClassNotFoundException from that call is
 * printed and not rethrown.
 */
package com.sydezo.upush.android.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.core.UPushCore;

public class UPushActivity extends Activity {
    private static final String tag = UPushActivity.class.toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ULog.d(tag, "onCreate");
        try {
            UPushCore.getInstance().handleNotificationClick(this);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        ULog.d(tag, "onDestroy");
        super.onDestroy();
    }
}
