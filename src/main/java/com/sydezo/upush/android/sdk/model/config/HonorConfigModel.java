/*
 * Holds one push configuration app id, written only through its setter.
 */
package com.sydezo.upush.android.sdk.model.config;

/**
 * 荣耀推送 配置实体
 */
public class HonorConfigModel {
    private String appId;

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
