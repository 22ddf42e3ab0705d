/*
 * Adapts the OPPO HeytapPushManager SDK to the UVendorPushClient contract. registerPush stores the
 * config and initialises the SDK with the flag from ULog.getIsLog(). It then registers with the
 * app key and secret and requests notification permission. Results come back through
 * CallBackResultServiceImpl, whose onRegister binds the returned registerId through UPushClient.
 * unregisterPush is skipped until a config has been stored.
 */
package com.sydezo.upush.android.sdk.oppo;

import android.content.Context;

import com.sydezo.upush.android.sdk.PushType;
import com.sydezo.upush.android.sdk.UPushClient;
import com.sydezo.upush.android.sdk.UVendorPushClient;
import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.model.config.OppoConfigModel;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

/**
 * @describe: oppo推送功能代码封装 子类
 */

public class PushClient extends UVendorPushClient<OppoConfigModel> {
    private static final String tag = PushClient.class.toString();

    public static final int SUCCESS_CODE = 0;

    @Override
    public void unregisterPush(Context context) {
        if (this.config == null) {
            return;
        }
        HeytapPushManager.unRegister();
    }

    @Override
    public void  registerPush(Context context, OppoConfigModel config) {
        this.config = config;
        if (this.config == null) {
            return;
        }
        HeytapPushManager.init(context, ULog.getIsLog());
        // Any exception from registration or the permission request is caught and only printed, so
        // registerPush does not throw to its caller.
        try {
            // The callback is created once and reused by later registrations, so it keeps the
            // context from the first call.
            if (this.mPushCallback == null) {
                this.mPushCallback = new CallBackResultServiceImpl(context);
            }
            HeytapPushManager.register(context, config.getAppKey(), config.getAppSecret(), mPushCallback);
            HeytapPushManager.requestNotificationPermission();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CallBackResultServiceImpl mPushCallback = null;

    static class CallBackResultServiceImpl implements ICallBackResultService {

        /**
         * Needed for UPushClient.bindVendorPushToken when registration succeeds.
         */
        private Context context;

        public CallBackResultServiceImpl(Context context) {
            this.context = context;
        }

        @Override
        public void onGetNotificationStatus(int code, int status) {
            // Both status callbacks treat a state as normal only when code and status are both 0;
            // any other pair is logged as an error.
            if (code == 0 && status == 0) {
                ULog.d(tag, "通知状态正常", "code=" + code + ",status=" + status);
            } else {
                ULog.e(tag, "通知状态错误", "code=" + code + ",status=" + status);
            }
        }

        @Override
        public void onGetPushStatus(int code, int status) {
            if (code == 0 && status == 0) {
                ULog.d(tag, "Push状态正常", "code=" + code + ",status=" + status);
            } else {
                ULog.e(tag, "Push状态错误", "code=" + code + ",status=" + status);
            }
        }

        /*
        code 为错误码，0 表示注册成功，其他表示失败；
        registerId 为注册 ID 的值，注册成功时会返回；
        packageName 为当前注册成功的包名；
        appKey 为当前注册成功的 AppKey。
         */
        @Override
        public void onRegister(int code, String registerId, String packageName, String appKey) {
            // On success the registerId is bound with PushType.OPPO.ordinal() as vendor type. On
            // failure it is only logged, under the label msg.
            if (code == 0) {
                ULog.d(tag, "注册成功", "registerId:" + registerId);
                //   注册成功后向服务器注册token
                UPushClient.bindVendorPushToken(context,PushType.OPPO.ordinal(),registerId);
            } else {
                ULog.e(tag, "注册失败", "code=" + code + ",msg=" + registerId);
            }
        }

        @Override
        public void onUnRegister(int code, String packageName, String appKey) {
            if (code == 0) {
                ULog.d(tag, "注销成功", "code=" + code);
            } else {
                ULog.e(tag, "注销失败", "code=" + code);
            }
        }

        /**
         * Errors and push-time results are only logged; nothing is forwarded.
         */
        @Override
        public void onError(int code, String message, String packageName, String appKey) {
            ULog.e(tag, "onError", "onError code : " + code + "   message : " + message);
        }

        @Override
        public void onSetPushTime(int code, String result) {
            ULog.d(tag, "SetPushTime", "code=" + code + ",result:" + result);
        }
    }
}
