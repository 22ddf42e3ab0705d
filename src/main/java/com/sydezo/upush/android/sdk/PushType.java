package com.sydezo.upush.android.sdk;

/**
 * UPushClient compares these ordinals with an int push type, so reordering the constants changes
 * their meaning.
 */
public enum PushType {
    /** 默认 */
    DEFAULT,

    /** 苹果APNS */
    APNS,

    /** 小米 */
    XIAOMI,

    /** 华为 */
    HUAWEI,

    /** OPPO */
    OPPO,

    /** VIVO */
    VIVO,

    /** 三星 */
    SAMSUNG,

    /** fcm */
    FCM,

    /** 魅族 */
    MEIZU,

    /** 荣耀 */
    HONOR,

    /** 最大 */
    MAX
}
