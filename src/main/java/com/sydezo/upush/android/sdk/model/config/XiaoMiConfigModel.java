/*
 * Holds an app id and app key for push configuration as mutable strings with getters and setters;
 * both start null.
 */
package com.sydezo.upush.android.sdk.model.config;

/**
 * 小米推送 配置实体
 */
public class XiaoMiConfigModel {
    private String appId;
    private String appKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
