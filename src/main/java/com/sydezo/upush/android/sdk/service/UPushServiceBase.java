/*
 * Empty abstract class: it declares no members and defines no behaviour.
 */
package com.sydezo.upush.android.sdk.service;

public abstract class UPushServiceBase {

}
