/*
 * Integer codes for the push connection lifecycle, running from 0 (init) through address lookup,
 * connecting, login and closing to 12 (logged out). UPushClient.getStatus reads one of these from
 * preferences under "status" and falls back to STATUS_INIT, so stored numbers must keep their
 * meaning.
 */
package com.sydezo.upush.android.sdk;

public class StatusType {
    /** 初始化 */
    public static final int STATUS_INIT = 0;

    /** 获取连接地址 */
    public static final int GET_CONNECT_ADDRESS = 1;

    /** 获取连接地址失败 */
    public static final int GET_CONNECT_ADDRESS_FAIL = 2;

    /** 连接中 */
    public static final int STATUS_CONNECTING = 3;

    /** 连接失败 */
    public static final int STATUS_CONN_FAIL = 4;

    /** 登录中 */
    public static final int STATUS_LOGINING = 5;

    /** 登录成功 */
    public static final int STATUS_LOGIN_SUCCEED = 6;

    /** 登录失败 */
    public static final int STATUS_LOGIN_FAIL = 7;

    /** 关闭中 */
    public static final int STATUS_CLOSING = 8;

    /** 退出中 */
    public static final int STATUS_LOGOUTING = 9;

    /** 退出失败 */
    public static final int STATUS_LOGOUT_FAIL = 10;

    /** 连接关闭 */
    public static final int STATUS_CLOSED = 11;

    /** 退出成功 */
    public static final int STATUS_LOGOUT = 12;

}
