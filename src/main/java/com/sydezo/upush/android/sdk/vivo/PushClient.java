/*
 * Registers and unregisters this device with the vivo push service for the shared vendor push
 * layer. registerPush stores the config, initializes the vivo client with the privacy statement
 * accepted, and turns push on. When the state callback reports 0, it queries the registration id
 * and passes it to UPushClient.bindVendorPushToken, tagged with the VIVO ordinal. unregisterPush
 * acts only after registerPush has stored a non-null config.
 */
package com.sydezo.upush.android.sdk.vivo;

import android.content.Context;

import com.sydezo.upush.android.sdk.PushType;
import com.sydezo.upush.android.sdk.UPushClient;
import com.sydezo.upush.android.sdk.UVendorPushClient;
import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.model.config.VivoConfigModel;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;

public class PushClient extends UVendorPushClient<VivoConfigModel> {
    private static final String tag = PushClient.class.toString();
    public static final int SUCCESS_CODE = 0;

    @Override
    public void unregisterPush(Context context) {
        // The config is set only by registerPush, so turning push off is skipped unless a non-null
        // model was registered first.
        if (config == null) {
            return;
        }
        com.vivo.push.PushClient.getInstance(context).turnOffPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                ULog.d(tag, "onStateChanged", state + "");
            }
        });
    }

    @Override
    public void registerPush(Context context, VivoConfigModel model) {
        // This is assigned before the null check, so passing null also clears a previously stored
        // config and makes later unregisterPush calls do nothing.
        config = model;
        if (config == null) {
            return;
        }
        try {
            PushConfig pushConfig = new PushConfig.Builder()
                    .agreePrivacyStatement(true).build();
            com.vivo.push.PushClient.getInstance(context).initialize(pushConfig);
            com.vivo.push.PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    // State 0 is taken as success, and only then is the registration id fetched;
                    // any other state is just logged and no token is bound.
                    if (state == 0) {
                        ULog.i(tag, "vivo turn on");
                        com.vivo.push.PushClient.getInstance(context).getRegId(new IPushQueryActionListener() {
                            @Override
                            public void onFail(Integer errorCode) {
                                ULog.e(tag, "onFail " + errorCode);

                            }

                            @Override
                            public void onSuccess(String regID) {
                                ULog.i(tag, "onSuccess " + regID);

                                // The vendor is identified by the enum's ordinal, so reordering
                                // the PushType constants changes the number sent with the token.
                                UPushClient.bindVendorPushToken(context, PushType.VIVO.ordinal(), regID);
                            }
                        });
                    } else {
                        ULog.e(tag, "vivo turn onm error " + state);

                    }
                }
            });
        } catch (VivoPushException e) {
            // If initialize throws, the trace is printed and registration ends without push being
            // turned on or a token bound.
            e.printStackTrace();
        }
    }
}
