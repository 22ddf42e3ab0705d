/*
 * Abstract callbacks an app subclasses and registers through
 * UPushClient.registerBackgroundMessageHandle to process revoked and pushed messages itself.
 */
package com.sydezo.upush.android.sdk;

import android.content.Context;

public abstract class UPushBackgroundMessageHandle {

    public abstract boolean onRevoke(Context context, String data, long sendTime,
                                     UMessage message);

    public abstract boolean onPush(Context context, UMessage message, long sendTime, boolean offline);

}
