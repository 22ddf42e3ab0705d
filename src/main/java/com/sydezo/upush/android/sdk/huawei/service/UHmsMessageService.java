/*
 * Receives refreshed HMS push tokens and reports each non-empty one to the server as a HUAWEI
 * vendor token via UPushClient.
 */
package com.sydezo.upush.android.sdk.huawei.service;

import android.text.TextUtils;
import android.util.Log;

import com.sydezo.upush.android.sdk.PushType;
import com.sydezo.upush.android.sdk.UPushClient;
import com.huawei.hms.push.HmsMessageService;

/**
 * @describe: 华为推送后端服务
 */

public class UHmsMessageService extends HmsMessageService {
    private static final String tag = UHmsMessageService.class.toString();

    @Override
    public void onNewToken(String pushToken) {
        Log.i(tag, "Huawei received new token:" + pushToken);
        // The token is logged before this check, so null or empty tokens still appear in the log
        // but are never bound.
        if (!TextUtils.isEmpty(pushToken)) {
            // 向服务器上报token
            UPushClient.bindVendorPushToken(this, PushType.HUAWEI.ordinal(),pushToken);
        }
    }

}
