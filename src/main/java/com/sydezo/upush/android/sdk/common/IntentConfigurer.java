/*
 * Callback that edits an Intent in place before BroadcastSender sends it.
 */
package com.sydezo.upush.android.sdk.common;

import android.content.Intent;

public interface IntentConfigurer {
    public void configureIntent(Intent intent);
}
