/*
 * Empty abstract base type with no members.
 */
package com.sydezo.uprtc.android.sdk;

@SuppressWarnings("unused")
public abstract class UPRTCSdkBase {
}
