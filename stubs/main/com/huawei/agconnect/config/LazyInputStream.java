// Stand-in for the Huawei AGConnect core SDK (not served by any registry): only the members this project calls.
package com.huawei.agconnect.config;

import android.content.Context;

import java.io.InputStream;

/**
 * Supplies a configuration stream when the configuration is loaded, not when it is created.
 */
public abstract class LazyInputStream {

    public LazyInputStream(Context context) {
    }

    public abstract InputStream get(Context context);
}
