// Stand-in for the maker's native RTC client, as a Robolectric shadow of UPRTCClient's native methods.
package com.sydezo.uprtc.android.sdk;

import org.robolectric.annotation.Implements;

@Implements(value = UPRTCClient.class, isInAndroidSdk = false)
public class ShadowUPRTCClient {
}
