/*
 * Adapts Huawei HMS push to the UVendorPushClient contract. registerPush stores the config and,
 * when a path is given, overlays the AGConnect settings with an agconnect-services.json from a
 * file or the app assets. It then fetches the HMS token on a background thread and binds it
 * through UPushClient. unregisterPush depends on the config stored by registerPush and deletes the
 * token for the same app id on its own thread.
 */
package com.sydezo.upush.android.sdk.huawei;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sydezo.upush.android.sdk.PushType;
import com.sydezo.upush.android.sdk.UPushClient;
import com.sydezo.upush.android.sdk.UVendorPushClient;
import com.sydezo.upush.android.sdk.model.config.HuaWeiConfigModel;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.agconnect.config.LazyInputStream;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * @describe: 华为推送功能代码封装 子类
 */

public class PushClient extends UVendorPushClient<HuaWeiConfigModel> {
    private static final String tag = PushClient.class.toString();

    public static final int SUCCESS_CODE = 0;

    @Override
    public void unregisterPush(Context context) {
        // The app id for deletion comes from the config saved by registerPush, so calling this
        // before registration does nothing.
        if (this.config == null) {
            return;
        }
        // 删除token
        new Thread() {
            @Override
            public void run() {
                // deleteToken blocks, hence the separate thread; a failure is only logged.
                try {
                    HmsInstanceId.getInstance(context).deleteToken(config.getAppId(), "HCM");
                    Log.i(tag, "huawei deleteToken success.");
                } catch (ApiException e) {
                    Log.e(tag, "huawei deleteToken failed." + e);
                }
            }
        }.start();
    }

    @Override
    public void registerPush(Context context, HuaWeiConfigModel config) {
        this.config = config;
        if (this.config == null) {
            return;
        }

        // The overlay is applied only when a non-empty path is configured; otherwise the AGConnect
        // configuration is left as it is.
        if(config.getAgconnectServiceFilePath() != null && !config.getAgconnectServiceFilePath().isEmpty()){
            AGConnectServicesConfig servicesConfig = AGConnectServicesConfig.fromContext(context);
            servicesConfig.overlayWith(new LazyInputStream(context) {

                @Override
                public InputStream get(Context context) {

                    // A path containing "/" is read from the file system, for example
                    // "/sdcard/app/agconnect-services.json". A bare name such as
                    // "agconnect-services.json" is opened from assets. On any failure the method
                    // logs and returns null.
                    if(config.getAgconnectServiceFilePath().contains("/")){
                        File file = new File(config.getAgconnectServiceFilePath());
                        if(!file.exists()){
                            Log.e(tag,"agconnect-services.json file not find!");
                            return null;
                        }
                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Log.e(tag,"agconnect-services.json file stream exception!");
                            return null;
                        }
                        return inputStream;
                    }else{
                        try {
                            return context.getAssets().open(config.getAgconnectServiceFilePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(tag,"agconnect-services.json load from assert fail!");
                            return null;
                        }
                    }
                }
            });
        }

        // 获取push token
        new Thread() {
            @Override
            public void run() {
                // Runs off the caller's thread because getToken blocks. The token is bound with
                // PushType.HUAWEI.ordinal() as vendor type.
                try {
                    String appId = config.getAppId();
                    String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    // An empty or null token is not bound here; only a real token reaches
                    // UPushClient.
                    if (!TextUtils.isEmpty(token)) {
                        Log.i(tag, "Huawei get token:" + token);
                        UPushClient.bindVendorPushToken(context, PushType.HUAWEI.ordinal(), token);
                    }
                } catch (ApiException e) {
                    Log.e(tag, "Huawei get token failed, " + e);
                }
            }
        }.start();
    }
}
