/*
 * Plain int codes for how a message is delivered, values 0 to 4, sized to fit the Integer
 * notifyType fields.
 */
package com.sydezo.upush.android.sdk;

public class NotifyType {
    /** 默认 */
    public static final int DEFAULT = 0;

    /** 仅透传消息 */
    public static final int NO_MESSAGE = 1;

    /** 仅发通知 */
    public static final int ONLY_NOTIFY = 2;

    /** 免打扰 */
    public static final int NO_DISTURB = 3;

    /** 黑名单，仅透传消息 */
    public static final int BLACK_LIST = 4;

}
