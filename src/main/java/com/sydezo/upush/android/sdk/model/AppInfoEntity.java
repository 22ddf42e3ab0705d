/*
 * Mutable bean holding one app registration: package, app id and key, device id, two host/port
 * pairs, push token, user id, a strict flag, a timestamp and a status. Every field starts null
 * except strict, which defaults to true. toString prints all thirteen fields.
 */
package com.sydezo.upush.android.sdk.model;

/**
 * <p>
 * AppInfoEntity : 应用程序模型定义
 * </p>
 * <p>
 * get/set
 * </p>
 */
public class AppInfoEntity {
    /**
     * Holds whatever the caller sets; nothing here checks or normalizes the values.
     */
    private String packageName;
    private String appId;
    private String appKey;
    private String deviceId;
    /**
     * The gate and conn endpoints are stored as separate host/port pairs, and each Integer port
     * stays null until it is set.
     */
    private String gateIp;
    private Integer gatePort;
    private String connIp;
    private Integer connPort;
    private String pushToken;
    private String userId;
    /**
     * The only field with a default, so a caller that never calls setStrict reads true.
     */
    private Boolean strict = true;
    /**
     * Boxed types let callers tell "never set" (null) apart from zero; unboxing a null into long
     * or int throws NullPointerException.
     */
    private Long timestamp;
    private Integer status;

    public AppInfoEntity() {

    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getConnIp() {
        return connIp;
    }

    /**
     * Returns null until setConnPort is called, so callers need a null check before unboxing.
     */
    public Integer getConnPort() {
        return connPort;
    }

    public void setGateIp(String gateIp) {
        this.gateIp = gateIp;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Integer getGatePort() {
        return gatePort;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setConnIp(String connIp) {
        this.connIp = connIp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getGateIp() {
        return gateIp;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setConnPort(Integer connPort) {
        this.connPort = connPort;
    }

    public void setGatePort(Integer gatePort) {
        this.gatePort = gatePort;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setStrict(Boolean strict) {
        this.strict = strict;
    }

    public String getPushToken() {
        return pushToken;
    }

    public Integer getStatus() {
        return this.status;
    }

    public Boolean getStrict() {
        return strict;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        // String fields are quoted but the numbers and the flag are not, so an unset string prints
        // as 'null', an unset number as null, and an empty string as ''.
        return "AppInfoEntity{" +
                "packageName='" + packageName + '\'' +
                ", appId='" + appId + '\'' +
                ", appKey='" + appKey + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", gateIp='" + gateIp + '\'' +
                ", gatePort=" + gatePort +
                ", connIp='" + connIp + '\'' +
                ", connPort=" + connPort +
                ", pushToken='" + pushToken + '\'' +
                ", userId='" + userId + '\'' +
                ", strict=" + strict +
                ", timestamp=" + timestamp +
                ", status=" + status +
                '}';
    }
}
