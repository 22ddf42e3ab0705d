/*
 * Gives apps one static entry point for push. Each method forwards to the UPushCore singleton or
 * reads state that PreferenceHelper keeps under the "pushToken", "status" and "userId" keys. The
 * user id is also cached in a static field by bindUser, so getUserId answers from memory first.
 * Both server registration methods schedule UPushJobService as well, but only when the app is
 * exempt from battery optimization.
 */
package com.sydezo.upush.android.sdk;

import android.app.NotificationManager;
import android.content.Context;

import com.sydezo.upush.android.sdk.common.AppUtil;
import com.sydezo.upush.android.sdk.common.NotificationHelper;
import com.sydezo.upush.android.sdk.common.PreferenceHelper;
import com.sydezo.upush.android.sdk.core.UPushCore;
import com.sydezo.upush.android.sdk.service.UPushJobService;

public class UPushClient {
    private static final String tag = UPushClient.class.toString();
    /**
     * Lives only as long as the process; it stays null until bindUser runs, and binding null sends
     * getUserId back to preferences.
     */
    private static String userId = null;

    public static void bindUser(Context context, String userId) {
        UPushClient.userId = userId;
        UPushCore.getInstance().bindUser(context, userId);
    }

    /**
     * 检测连接情况，仅在已有pushToken时执行
     */
    public static void checkConnection(Context context) {
        // Without a stored token there is nothing to reconnect, so the method returns without
        // touching UPushCore.
        String pushToken = getPushToken(context);
        if(pushToken == null || pushToken.isEmpty()){
            return;
        }
        UPushCore.getInstance().requestReconnect(context);
    }

    /**
     * 清理通知
     */
    public static void clearNotification(Context context, Boolean isShowBadge) {
        // Notifications are cancelled only when isShowBadge is null or false; passing true leaves
        // them posted.
        if(isShowBadge == null || !isShowBadge){
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
        // The stored type is compared with the enum ordinal (HUAWEI is 3), so reordering PushType
        // would change this check; the badge reset runs whatever isShowBadge is.
        if(UPushCore.getInstance().getThirdPartyType().intValue() == PushType.HUAWEI.ordinal()){
            NotificationHelper.updateBadgeCount(0, context);
        }
    }

    /**
     * 配置推送，默认缓存离线消息，心跳间隔30000
     */
    public static void configUPush(Context context, String appId, String appKey, int smallIcon) {
        // Uses the defaults: offline messages cached and a heartbeat interval of 30000 ms.
        UPushCore.getInstance().saveConfig(context, appId, appKey, smallIcon, true, null, 30000);
    }

    /**
     * 配置推送，指定是否缓存离线消息与心跳间隔
     */
    public static void configUPush(Context context, String appId, String appKey, int smallIcon, boolean cacheOfflineMsg, int heartInterval) {
        // Passes null for the sixth argument, just as the four-argument overload does.
        UPushCore.getInstance().saveConfig(context, appId, appKey, smallIcon, cacheOfflineMsg, null, heartInterval);
    }

    /**
     * 获取当前绑定的用户id
     */
    public static String getUserId(Context context) {
        if (userId != null) {
            return userId;
        }
        // Used only when nothing was bound in this process; returns null if no id was ever saved.
        return PreferenceHelper.getInstance(context).getString("userId", null);
    }

    /**
     * 注册远程推送
     */
    public static void registerUPush(Context context, String gateIp, int gatePort) {
        // The port is boxed for registerApp. The job is scheduled afterwards, and only when
        // battery optimization is ignored, so an optimized app gets no scheduled job.
        UPushCore.getInstance().registerApp(context, gateIp, Integer.valueOf(gatePort));
        if(AppUtil.isBatteryOptimizationIgnored(context)){
            UPushJobService.scheduleJob(context);
        }
    }

    /**
     * 注册远程推送到指定环境
     */
    public static void registerSpecifiedUPushServer(Context context, String connIp, int connPort) {
        // Same flow as registerUPush, but connIp and connPort go to registerSpecified instead of
        // registerApp.
        UPushCore.getInstance().registerSpecified(context, connIp, Integer.valueOf(connPort));
        if(AppUtil.isBatteryOptimizationIgnored(context)){
            UPushJobService.scheduleJob(context);
        }
    }

    /**
     * 注册厂商远程推送
     */
    public static void registerVendorPush(Context context) {
        // Passing null leaves the choice of vendor to UPushCore.
        UPushCore.getInstance().initVendorPush(context, null);
    }

    /**
     * 注册指定厂商远程推送
     */
    public static void registerVendorPush(Context context, String vendorType) {
        UPushCore.getInstance().initVendorPush(context, vendorType);
    }
    /**
     * 绑定厂商推送token
     */
    public static void bindVendorPushToken(Context context,int vendorType,String token) {
        UPushCore.getInstance().bindThirdPartyPush(context,vendorType,token);
    }

    /**
     * 获取远程推送token
     */
    public static String getPushToken(Context context) {
        return PreferenceHelper.getInstance(context).getString("pushToken", null);
    }

    /**
     * 获取当前远程推送连接状态
     */
    public static int getStatus(Context context) {
        // Returns STATUS_INIT (0) when no status has been stored yet.
        return PreferenceHelper.getInstance(context).getInt("status", StatusType.STATUS_INIT);
    }

    /**
     * 注册透传自定义后台处理
     */
    public static void registerBackgroundMessageHandle(Context context,
                                                       Class<? extends UPushBackgroundMessageHandle> clazz) {
        // Passes the class rather than an instance, so UPushCore decides when to create it.
        UPushCore.getInstance().setBackgroundMessageHandleClass(context, clazz);
    }

    /**
     * 注册通知回调自定义处理
     */
    public static void registerLocalNotificationPreHandle(Context context,
                                                          Class<? extends UPushLocalNotificationPreHandle> clazz) {
        UPushCore.getInstance().setLocalNotificationPreHandleClass(context, clazz);
    }

    /**
     * 取消远程推送
     */
    public static void unregisterUPush(Context context) {
        UPushCore.getInstance().unregister(context);
    }

    /**
     * 取消远程厂商推送
     */
    public static void unregisterVendorPush(Context context) {
        UPushCore.getInstance().unregisterVendorPush(context);
    }
}
