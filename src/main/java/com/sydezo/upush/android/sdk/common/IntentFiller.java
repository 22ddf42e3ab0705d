/*
 * Callback contract that fills a given Intent in place and returns nothing.
 */
package com.sydezo.upush.android.sdk.common;

import android.content.Intent;

public interface IntentFiller {
    public void fillIntent(Intent intent);
}
