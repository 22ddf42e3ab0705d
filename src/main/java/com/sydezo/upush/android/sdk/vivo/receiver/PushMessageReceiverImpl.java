/*
 * A vivo push message receiver that adds nothing to the library's OpenClientPushMessageReceiver.
 */
package com.sydezo.upush.android.sdk.vivo.receiver;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class PushMessageReceiverImpl extends OpenClientPushMessageReceiver {
}
