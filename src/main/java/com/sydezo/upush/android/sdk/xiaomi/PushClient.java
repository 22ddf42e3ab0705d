/*
 * Wraps Xiaomi push for the vendor push layer. registerPush stores the config and registers with
 * its app id and key, and unregisterPush acts only while a config is stored.
 */
package com.sydezo.upush.android.sdk.xiaomi;

import android.content.Context;

import com.sydezo.upush.android.sdk.UVendorPushClient;
import com.sydezo.upush.android.sdk.model.config.XiaoMiConfigModel;
import com.xiaomi.mipush.sdk.MiPushClient;

public class PushClient extends UVendorPushClient<XiaoMiConfigModel> {

    @Override
    public void unregisterPush(Context context) {
        if (config == null) {
            return;
        }
        MiPushClient.unregisterPush(context);
    }

    @Override
    public void registerPush(Context context, XiaoMiConfigModel model) {
        // A null model clears the stored config, so a later unregisterPush does nothing.
        config = model;
        if (config == null) {
            return;
        }
        //注册push服务，注册成功后会向XiaoMiMessageReceiver 发送广播
        MiPushClient.registerPush(context, config.getAppId(), config.getAppKey());
    }
}
