// Stand-in for the OPPO Heytap push SDK (not served by any registry): only the members this project calls.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerId, String packageName, String appKey);

    void onUnRegister(int code, String packageName, String appKey);

    void onSetPushTime(int code, String result);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String message, String packageName, String appKey);
}
