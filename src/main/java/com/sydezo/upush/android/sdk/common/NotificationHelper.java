/*
 * Decides whether a push message may become a system notification, builds that notification from
 * the message and its sender portrait, and posts it. A caller first checks canNotify, then calls
 * showNotification. showNotification calls buildNotification, lets an optional pre-handle adjust
 * the builder or suppress the message, updates the Huawei launcher badge, attaches a tap intent to
 * UPushActivity, and posts under an id hashed from the message id. cancelNotification hashes the
 * same way, so it removes what showNotification posted. The channel creators register the channel
 * ids that buildNotification falls back to on API 26 and above.
 */
package com.sydezo.upush.android.sdk.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.sydezo.upush.android.sdk.NotifyType;
import com.sydezo.upush.android.sdk.PushType;
import com.sydezo.upush.android.sdk.R;
import com.sydezo.upush.android.sdk.UMessage;
import com.sydezo.upush.android.sdk.UMessageNotification;
import com.sydezo.upush.android.sdk.UMessagePortrait;
import com.sydezo.upush.android.sdk.UPushActivity;
import com.sydezo.upush.android.sdk.UPushLocalNotificationPreHandle;
import com.sydezo.upush.android.sdk.core.UPushCore;
import com.sydezo.upush.android.sdk.sqlite.DictionaryDao;

public class NotificationHelper {

    private static final String TAG = NotificationHelper.class.toString();

    /**
     * Cached small icon resource, where 0 means not yet loaded. buildNotification reads it once
     * from the "smallIcon" dictionary entry, so a later change to that entry is not seen while
     * this class stays loaded.
     */
    private static int smallIconRes = 0;
    /**
     * Gates the pre-handle lookup in showNotification.
     */
    private static boolean preHandleEnabled = true;

    /**
     * Runs its checks in order and returns false at the first that fails. It returns true only if
     * the message has a notification, its type is not NO_DISTURB, it is not an offline message
     * arriving while a vendor token exists, and notifications are enabled globally and for the
     * sender.
     */
    public static boolean canNotify(Context context, UMessage msg, boolean isOfflineMsg, boolean hasVendorToken) {
        if (msg.getNotification() == null) {
            ULog.d(TAG, "The message's notification property is null");
            return false;
        }

        Integer notifyType = msg.getNotifyType();
        // A null notify type passes this check.
        if (notifyType != null && notifyType == NotifyType.NO_DISTURB) {
            ULog.d(TAG, msg.getFromId(), "notification is not disturb");
            return false;
        }

        // An offline message is not shown while a vendor push token is bound.
        if (isOfflineMsg && hasVendorToken) {
            return false;
        }

        // notification is disabled globally or for this sender
        if (!isNotificationEnabled(context, msg.getFromId())) {
            ULog.d(TAG, msg.getFromId(), "notification enable is false!");
            return false;
        }

        return true;
    }

    // show push notification
    @SuppressLint({"UnspecifiedImmutableFlag", "WrongConstant", "Deprecated"})
    public static boolean showNotification(Context context, UMessage msg) {
        // The same message id always maps to the same notification id, so a repeated delivery
        // replaces the earlier notification. For example, "a".hashCode() is 97, giving id 97. Two
        // different message ids whose hashes match will also replace each other.
        int notificationId = Math.abs(msg.getMsgId().hashCode());

        // The builder is built before the pre-handle runs, so the pre-handle can modify it before
        // it is posted.
        NotificationCompat.Builder builder = buildNotification(context, msg);

        UPushLocalNotificationPreHandle preHandle = null;
        Integer badgeNumber = null;
        if (preHandleEnabled) {
            preHandle = UPushCore.getInstance().getLocalNotificationPreHandle(context);
            // Asked for every message, so a pre-handle registered later is asked too.
            if (preHandle != null) {
                badgeNumber = preHandle.onNotificationWillAppear(context, builder, msg);
            }
        }
        // A pre-handle that returns zero or less keeps the notification back. With no pre-handle,
        // or a null from it, the notification is shown without a badge number.
        if (badgeNumber != null && badgeNumber <= 0) {
            return false;
        }
        if (badgeNumber != null) {
            builder.setNumber(badgeNumber);
        }
        // Huawei launchers need the badge count set explicitly
        if(UPushCore.getInstance().getThirdPartyType()==PushType.HUAWEI.ordinal()){
            // The badge counter is persisted under "badgeNum" and is independent of any pre-handle
            // badge number. For example, a stored 3 sends 4 to the launcher, and 4 is stored only
            // if that call succeeded. After a failure, the next notification sends the same number
            // again.
            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);
            Integer number = preferenceHelper.getInt("badgeNum", 0);
            number+=1;
            if (updateBadgeCount(number, context))
                preferenceHelper.putInt("badgeNum", number).commitChanges();
        }

        // if "Action" is set to "none", we don't set ContentIntent
        if (!"none".equals(msg.getNotification().getAction())) {
            Intent intent = new Intent(context, UPushActivity.class);
            // CLEAR_TOP finishes activities above an existing UPushActivity instead of stacking a
            // new copy on top of them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("umessage", msg);

            // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE on API 31+, FLAG_ONE_SHOT below
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                // The request code is the notification id, so each notification keeps its own
                // PendingIntent and extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
            }else {
                // Below API 31, FLAG_ONE_SHOT lets this PendingIntent fire only once. The request
                // code is still the notification id.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                        PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(pendingIntent);
            }

        }
        // apply new notification
        NotificationManagerCompat notificationManager  = NotificationManagerCompat.from(context);
        // Posting with an id already on screen replaces that notification rather than adding a
        // second one.
        notificationManager.notify(notificationId, builder.build());
        return true;
    }

    /**
     * Android fixes a channel's importance, sound and vibration when the channel is first created.
     * Calling this again with the same id does not change those settings on a device that already
     * has the channel.
     */
    public static void createLowPriorityChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel lowChannel = new NotificationChannel(
                    "upush_low_channel",
                    context.getResources().getString(R.string.upush_notification_channel_low_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            // A low channel is silent, with no sound, lights or vibration.
            lowChannel.setSound(null, null);
            lowChannel.enableLights(false);
            lowChannel.enableVibration(false);
            notificationManager.createNotificationChannel(lowChannel);
        }
    }

    public static void createHighPriorityChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel highChannel = new NotificationChannel(
                    "upush_high_channel",
                    context.getResources().getString(R.string.upush_notification_channel_high_name),
                    NotificationManager.IMPORTANCE_HIGH
            );
            highChannel.enableLights(true);    // 设置通知出现时的闪光（如果 android 设备支持的话）
            highChannel.setLightColor(Color.RED);
            highChannel.enableVibration(true);
            notificationManager.createNotificationChannel(highChannel);
        }
    }

    /**
     * Has the same silent settings as the low channel under its own id, so it appears as a
     * separate entry in system settings.
     */
    public static void createBackgroundChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel serviceChannel = new NotificationChannel(
                    "upush_background_channel",
                    context.getResources().getString(R.string.upush_notification_channel_background_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setSound(null, null);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }
    }

    @SuppressLint("WrongConstant")
    public static NotificationCompat.Builder buildNotification(Context context, UMessage msg) {
        // The database is opened only on first use and closed right after the read.
        if (smallIconRes == 0) {
            DictionaryDao dictionary = new DictionaryDao(context);
            smallIconRes = dictionary.getInt("smallIcon", R.mipmap.ic_upush);
            dictionary.close();
        }
        // An empty channel id, or one not registered on API 26 and above, falls back to
        // "upush_high_channel". Below API 26 the builder ignores channel ids.
        String channelId = msg.getNotification().getChannelId();
        if (channelId == null || channelId.isEmpty()) {
            channelId = "upush_high_channel";
        } else {
            // fallback to the high importance channel if specific channel doesn't exists
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    channelId = "upush_high_channel";
                }
            }
        }

        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, channelId);
        UMessageNotification notification = msg.getNotification();
        UMessagePortrait portrait = msg.getPortrait();

        // title
        String title = notification.getTitle();
        // A missing title falls back to the group name, then the sender name. For example, with
        // group "Team", sender "Ann", no title and body "hi", the title becomes "Team", the
        // subtitle "Ann", and the content "Ann: hi".
        if (StringUtil.isEmpty(title) && portrait != null) {
            if (!StringUtil.isEmpty(portrait.getGroupName()))
                title = portrait.getGroupName();
            else
                title = portrait.getName();
        }

        // subtitle, falls back to the sender's name in group messages
        String subTitle = notification.getSubTitle();
        if (StringUtil.isEmpty(subTitle) && portrait != null) {
            if (!StringUtil.isEmpty(portrait.getGroupName()))
                subTitle = portrait.getName();
        }

        // content
        String content = notification.getBody();
        // An empty body falls back to the raw payload.
        if (StringUtil.isEmpty(content)) {
            content = msg.getPayload();
        }

        if (!StringUtil.isEmpty(subTitle)) {
            content = subTitle + ": " + content;
        }

        // large icon (notification avatar)
        if (StringUtil.isEmpty(notification.getLargeIcon()) && portrait != null) {
            if (!StringUtil.isEmpty(portrait.getGroupAvatar()))
                notification.setLargeIcon(portrait.getGroupAvatar());
            else
                notification.setLargeIcon(portrait.getAvatar());
        }

        Integer notifyType = msg.getNotifyType();
        // A null type is treated as DEFAULT. NO_MESSAGE hides the text but keeps the title.
        // ONLY_NOTIFY also clears the title and the large icon stored on the message.
        switch (notifyType == null ? NotifyType.DEFAULT : notifyType) {
            case NotifyType.NO_MESSAGE:
                content = (String) context.getResources().getText(R.string.upush_notification_receive_msg);
                break;
            case NotifyType.ONLY_NOTIFY:
                content = (String) context.getResources().getText(R.string.upush_notification_receive_msg);
                title = null;
                notification.setLargeIcon(null);
                break;
            default:
                break;
        }

        // With no title, the content is shown as the title and no text line is set.
        if (StringUtil.isEmpty(title)) {
            notifyBuilder.setContentTitle(content);
        } else {
            notifyBuilder.setContentTitle(title);
            notifyBuilder.setContentText(content);
        }
        // DEFAULT_ALL and PRIORITY_HIGH govern alerts below API 26. From API 26 the channel's own
        // settings apply instead.
        notifyBuilder.setDefaults(Notification.DEFAULT_ALL);

        notifyBuilder.setAutoCancel(true).setShowWhen(true);

        // small icon
        notifyBuilder.setSmallIcon(smallIconRes);
        notifyBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(NotificationCompat.PRIORITY_HIGH);
        return notifyBuilder;
    }

    /**
     * Both flags default to true when missing, and a global false overrides any per-sender value.
     * For example, sender "42" is checked under key "notificationEnable_42".
     */
    private static boolean isNotificationEnabled(Context context, String fromId) {
        boolean enabled;
        DictionaryDao dictionary = new DictionaryDao(context);
        enabled = dictionary.getBoolean("notificationEnable", true);
        if (enabled && fromId != null && !fromId.isEmpty()) {
            enabled = dictionary.getBoolean("notificationEnable_" + fromId, true);
        }
        dictionary.close();
        return enabled;
    }

    /**
     * Pass the same message id string that showNotification hashed, so both compute the same
     * notification id.
     */
    public static void cancelNotification(Context context, String notificationId) {
        int id = Math.abs(notificationId.hashCode());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Sends the package name, launcher main class and count to the Huawei launcher's badge
     * provider. It returns false if the main class is unknown or if the call throws, which
     * happens, for example, on devices without that provider. The exception is printed rather than
     * passed on.
     */
    public static boolean updateBadgeCount(int count, Context context) {
        try {
            String className = AppUtil.getMainClass(context);
            if (className == null || className.isEmpty()){
                return false;
            }
            Bundle bundle = new Bundle();
            bundle.putString("package", context.getPackageName());
            bundle.putString("class", className);
            bundle.putInt("badgenumber", count);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
