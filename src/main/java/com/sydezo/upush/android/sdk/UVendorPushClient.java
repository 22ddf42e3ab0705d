/*
 * Base class for vendor push adapters, typed by that vendor's config T. The stored config is set
 * only through setConfig; registerPush receives its own config argument, which this base class
 * does not store.
 */
package com.sydezo.upush.android.sdk;

import android.content.Context;

public abstract class UVendorPushClient<T>{
    protected T config;

    public T getConfig() {
        return config;
    }

    public void setConfig(T config) {
        this.config = config;
    }

    /**
     * 注册厂商推送
     *
     * @param context
     * @param config
     */
    public abstract void registerPush(Context context, T config);

    /**
     * 取消注册厂商
     *
     * @param context
     */
    public abstract void unregisterPush(Context context);
}
