/*
 * Receives new Honor push tokens from the Honor SDK and reports each non-empty token to the server
 * through UPushClient. It then asks the SDK to turn on the notification center.
 */
package com.sydezo.upush.android.sdk.honor.service;

import android.util.Log;

import com.sydezo.upush.android.sdk.PushType;
import com.sydezo.upush.android.sdk.UPushClient;
import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.hihonor.push.sdk.HonorPushDataMsg;

/**
 * @describe: 荣耀推送后端服务
 */

public class UHonorMsgService extends HonorMessageService {
    private static final String tag = UHonorMsgService.class.toString();

    @Override
    public void onMessageReceived(HonorPushDataMsg msg) {
    }

    @Override
    public void onNewToken(String pushToken) {
        // Null or empty tokens are ignored entirely, so neither the binding nor the
        // notification-center call happens for them.
        if (pushToken == null || pushToken.isEmpty()) {
            return;
        }
        // The vendor type sent is PushType.HONOR.ordinal(), the constant's position in the enum,
        // so reordering PushType changes the value the server receives.
        Log.d(tag, "honor pushToken " + pushToken);
        // 向服务器上报token
        UPushClient.bindVendorPushToken(this, PushType.HONOR.ordinal(),pushToken);

        // 启用HonorPush通道与通知中心精准触达能力
        HonorPushClient.getInstance().turnOnNotificationCenter(new HonorPushCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(tag, "turnOnNotificationCenter success");
            }

            @Override
            public void onFailure(int errorCode, String errorString) {
                Log.e(tag, "turnOnNotificationCenter fail " + errorCode + ", " + errorString);
            }
        });
    }

}
