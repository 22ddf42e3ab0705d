/*
 * Holds an app key and app secret for push configuration as plain mutable strings with getters and
 * setters; both stay null until set.
 */
package com.sydezo.upush.android.sdk.model.config;

/**
 * OPPO推送 配置实体
 */
public class OppoConfigModel {
    private String appKey;
    private String appSecret;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
