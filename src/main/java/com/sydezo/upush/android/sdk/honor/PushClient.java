/*
 * Adapts the Honor push SDK to the UVendorPushClient contract. Registration starts the SDK only on
 * devices that report Honor push support, and unregistration asks the SDK to delete the push
 * token.
 */
package com.sydezo.upush.android.sdk.honor;

import android.content.Context;
import android.util.Log;

import com.sydezo.upush.android.sdk.UVendorPushClient;
import com.sydezo.upush.android.sdk.model.config.HonorConfigModel;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;

/**
 * @describe: 荣耀推送功能代码封装 子类
 */

public class PushClient extends UVendorPushClient<HonorConfigModel> {
    private static final String tag = PushClient.class.toString();

    public static final int SUCCESS_CODE = 0;


    @Override
    public void registerPush(Context context, HonorConfigModel config) {
        // On an unsupported device nothing is initialised and only an error is logged, so no Honor
        // token will arrive to be bound.
        if (HonorPushClient.getInstance().checkSupportHonorPush(context)) {
            HonorPushClient.getInstance().init(context,true);
        } else {
            Log.e(tag, "The device not support honor push");
        }
    }

    @Override
    public void unregisterPush(Context context) {
        // Deletion completes asynchronously; both outcomes are only logged and nothing is reported
        // back to the caller.
        HonorPushClient.getInstance().deletePushToken(new HonorPushCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(tag, "unregister honor push success");
            }

            @Override
            public void onFailure(int errorCode, String errorString) {
                Log.e(tag, "unregister honor push fail " + errorCode + ", " + errorString);
            }
        });
    }
}
