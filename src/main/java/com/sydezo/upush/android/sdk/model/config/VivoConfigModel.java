/*
 * Holds an app id and app key for push configuration, both written only through setters.
 */
package com.sydezo.upush.android.sdk.model.config;

/**
 * vivo推送 配置实体
 */
public class VivoConfigModel {
    private String appId;
    private String appKey;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
