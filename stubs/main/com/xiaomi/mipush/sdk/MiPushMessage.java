// Stand-in for the Xiaomi push SDK (not served by any registry): only the members this project calls.
package com.xiaomi.mipush.sdk;

/**
 * A pushed message; this project reads nothing from it.
 */
public class MiPushMessage {
}
