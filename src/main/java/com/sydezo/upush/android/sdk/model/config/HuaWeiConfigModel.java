/*
 * Carries Huawei push settings: the app id that the Huawei PushClient uses to get and delete HMS
 * tokens, and an optional agconnect-services.json location.
 */
package com.sydezo.upush.android.sdk.model.config;

/**
 * 华为推送 配置实体
 */
public class HuaWeiConfigModel {
    private String agconnectServiceFilePath;
    /**
     * Read by the token thread and again at unregistration, so it must be set before registerPush
     * is called.
     */
    private String appId;

    public String getAgconnectServiceFilePath() {
        return agconnectServiceFilePath;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * 对应agconnect-services.json 文件地址，需要参考华为配置方式，将对应配置信息放置到assets，或指定到具体路径位置
     * 若agconnect-services.json 已在asset目录下，可以不用调用
     * @param agconnectServiceFilePath
     */
    public void setAgconnectServiceFilePath(String agconnectServiceFilePath) {
        this.agconnectServiceFilePath = agconnectServiceFilePath;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
