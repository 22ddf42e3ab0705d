// Stand-in for the Honor push SDK (not served by any registry): only the members this project calls.
package com.hihonor.push.sdk;

/**
 * A data message; this project reads nothing from it.
 */
public class HonorPushDataMsg {
}
