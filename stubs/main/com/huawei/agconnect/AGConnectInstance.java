// Stand-in for the Huawei AGConnect core SDK (not served by any registry): only the members this project calls.
package com.huawei.agconnect;

/**
 * The process-wide AGConnect instance. Its options start empty and are filled by
 * AGConnectServicesConfig.overlayWith.
 */
public class AGConnectInstance {
    private static final AGConnectInstance INSTANCE = new AGConnectInstance();

    private final AGConnectOptions options = new AGConnectOptions();

    public static AGConnectInstance getInstance() {
        return INSTANCE;
    }

    public AGConnectOptions getOptions() {
        return options;
    }
}
