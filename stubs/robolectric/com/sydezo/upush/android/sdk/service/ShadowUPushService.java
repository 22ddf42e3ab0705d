// Stand-in for the push SDK's native library (libupush2), as a Robolectric shadow of UPushService.
package com.sydezo.upush.android.sdk.service;

import org.robolectric.annotation.Implements;

@Implements(value = UPushService.class, isInAndroidSdk = false)
public class ShadowUPushService {
}
