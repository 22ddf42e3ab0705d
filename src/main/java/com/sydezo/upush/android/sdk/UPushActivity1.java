/*
 * A second Activity with the same behaviour as UPushActivity: on creation it passes itself to
 * UPushCore.handleNotificationClick, and it logs its creation and destruction under its own tag. A
 * ClassNotFoundException is printed and not rethrown.
 */
package com.sydezo.upush.android.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.core.UPushCore;

public class UPushActivity1 extends Activity {
    private static final String tag = UPushActivity1.class.toString();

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
