/*
 * Holds the location of the google-services.json file for FCM; the value is only stored and
 * returned, with no checks.
 */
package com.sydezo.upush.android.sdk.model.config;

/**
 * FCM推送 配置实体
 */
public class FcmConfigModel {
    private String googleServicesFilePath;

    public String getGoogleServicesFilePath() {
        return googleServicesFilePath;
    }

    /**
     * 对应google-services.json 文件地址
     * @param googleServicesFilePath
     */
    public void setGoogleServicesFilePath(String googleServicesFilePath) {
        this.googleServicesFilePath = googleServicesFilePath;
    }
}
