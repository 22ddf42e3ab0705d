/*
 * Receives Xiaomi push callbacks but acts only on the registration result. A successful "register"
 * command forwards its first argument as the token to UPushClient.bindVendorPushToken with the
 * XIAOMI ordinal. The message, notification, command and permission callbacks are left empty.
 */
package com.sydezo.upush.android.sdk.xiaomi.receive;

import android.content.Context;
import android.util.Log;

import com.sydezo.upush.android.sdk.PushType;
import com.sydezo.upush.android.sdk.UPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaoMiMessageReceiver extends PushMessageReceiver {

    private static final String tag = XiaoMiMessageReceiver.class.toString();

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.d(tag, "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first command argument is taken as the registration id. With a null or empty
        // argument list, regId is null, and on success that null is still passed to
        // bindVendorPushToken.
        String regId = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            // Result code 0 counts as success. Results for any other command fail the outer check
            // and are only logged above.
            if (message.getResultCode() == 0L) {
                Log.i(tag, "register xiaomi push success!");
                UPushClient.bindVendorPushToken(context, PushType.XIAOMI.ordinal(), regId);
            } else {
                Log.e(tag, "register xiaomi push fail!");
            }
        }
    }

    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        // 一般无需处理
    }
}
