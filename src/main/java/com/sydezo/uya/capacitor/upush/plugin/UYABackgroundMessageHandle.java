/*
 * Intercepts background messages of type 21 and sends them to call handling instead of normal
 * delivery. onPush hands such a message to CallUtil.onCall. When one is revoked, the call's status
 * is set to 3 and "uya_call_callRevoke" is broadcast to the app's own package. Returning false
 * stops further delivery of that message, and all other messages return true.
 */
package com.sydezo.uya.capacitor.upush.plugin;

import android.content.Context;
import android.content.Intent;

import com.sydezo.upush.android.sdk.UMessage;
import com.sydezo.upush.android.sdk.UPushBackgroundMessageHandle;
import com.sydezo.upush.android.sdk.UPushClient;
import com.sydezo.uya.capacitor.upush.plugin.util.CallUtil;

import org.json.JSONException;

public class UYABackgroundMessageHandle extends UPushBackgroundMessageHandle {

    private static final String tag = UYABackgroundMessageHandle.class.toString();

    private void onRevokeCall(Context context, UMessage msg) throws JSONException {
        Intent intent = new Intent("uya_call_callRevoke");
        // Restricted to this app's package, so only the app's own receivers get the revoked
        // callId.
        intent.setPackage(context.getPackageName());
        String callId = msg.getMsgId();
        CallUtil.setStatus(context, callId, 3);
        intent.putExtra("callId", callId);
        context.sendBroadcast(intent);
    }

    //返回是否继续投递这条消息，通话消息在此处理
    @Override
    public boolean onPush(Context context, UMessage msg,  long time, boolean offline) {
        if (msg.getType() != null && msg.getType() == 21) {
            CallUtil.onCall(context, UPushClient.getUserId(context), msg);
            return false;
        }
        return true;
    }

    @Override
    public boolean onRevoke(Context context, String data, long msgTime, UMessage msg) {
        try {
            //通话信令消息被撤回
            if (msg != null && msg.getType() != null && msg.getType() == 21) {
                onRevokeCall(context, msg);
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null message, any other type, and a caught JSONException all fall through to true.
        return true;
    }
}
