/*
 * Runs the push client as an Android service around a native library, keeping a server connection
 * alive and turning the library's results into stored state, notifications and app broadcasts.
 * onCreate configures the native client from the AppDao row for this package, and onStartCommand
 * then starts registration, binds users or vendor tokens, or checks the connection according to
 * the start action. The *FromJni callbacks write tokens, user ids and connection status to AppDao
 * and DictionaryDao, store pushes and revokes in OfflineMessageStore, and send events through
 * BroadcastSender. The fields mUserId, mVendorToken and isLogout carry state between callbacks.
 * Unless isLogout is set, the service rebinds a daemon service and schedules a restart when it is
 * torn down.
 */
package com.sydezo.upush.android.sdk.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.sydezo.upush.android.sdk.R;
import com.sydezo.upush.android.sdk.StatusType;
import com.sydezo.upush.android.sdk.UMessage;
import com.sydezo.upush.android.sdk.UPushBackgroundMessageHandle;
import com.sydezo.upush.android.sdk.UPushServiceAidl;
import com.sydezo.upush.android.sdk.common.StringUtil;
import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.common.AppUtil;
import com.sydezo.upush.android.sdk.common.OfflineMessageStore;
import com.sydezo.upush.android.sdk.common.BroadcastSender;
import com.sydezo.upush.android.sdk.common.ServiceStarter;
import com.sydezo.upush.android.sdk.common.NotificationHelper;
import com.sydezo.upush.android.sdk.core.UPushCore;
import com.sydezo.upush.android.sdk.model.AppInfoEntity;
import com.sydezo.upush.android.sdk.model.MessageEntity;
import com.sydezo.upush.android.sdk.receiver.NetworkStateCallback;
import com.sydezo.upush.android.sdk.receiver.UScreenReceiver;
import com.sydezo.upush.android.sdk.sqlite.AppDao;
import com.sydezo.upush.android.sdk.sqlite.DictionaryDao;

import org.json.JSONObject;

public class UPushService extends Service {

    /**
     * Class toString, so the value starts with "class " followed by the full class name; it is the
     * log tag and also the seed for notifyId.
     */
    private final static String tag = UPushService.class.toString();
    /**
     * Sent to the native client by configUPush as the platform id, built from the device brand,
     * model and OS release.
     */
    private final static String platform = "AD_" + Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE;
    /**
     * 5 * 60 * 1000 = 300000 ms, the delay of the alarm that onDestroy schedules when the service
     * goes down without a logout.
     */
    private static final int HEARTBEAT_INTERVAL = 5 * 60 * 1000;
    /**
     * Derived from the tag's hash, so the id stays the same between runs and is shared by the
     * posted daemon notification and startForeground.
     */
    private static final int notifyId = Math.abs(tag.hashCode());
    /**
     * Null means this instance holds no wake lock; acquireWakeLock creates and acquires it, and
     * releaseWakeLock releases it and sets it back to null.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Created on the first startAlarm and reused so that cancel and reschedule act on the same
     * PendingIntent; stopAlarm cancels it and resets it to null.
     */
    private PendingIntent mAlarmIntent = null;
    private WifiManager.WifiLock mWifiLock;
    private UPushActionReceiver mActionReceiver = null;
    private UScreenReceiver mScreenReceiver = null;
    /**
     * Created in onCreate and returned from onBind, so every bound client receives the same AIDL
     * stub.
     */
    private UPushServiceBinder mBinder = null;
    /**
     * The user id that is bound now. The bind actions, successful registration and checkConnect
     * set it; a failed user bind or a login on another device clears it. onPush and onRevoke stamp
     * it on each cached MessageEntity.
     */
    private String mUserId = null;
    /**
     * Created in onCreate, which also resets its pending entries; onUnregister resets them again
     * and onDestroy clears the cache.
     */
    private OfflineMessageStore messageCache = null;
    /**
     * Loaded from the VENDOR_TOKEN key in onCreate and replaced by a valid bind-third-party
     * request; whether it is non-empty feeds the notification decision in showMessageNotification.
     */
    private String mVendorToken = null;
    /**
     * Held only in memory; it goes into the bind-vendor broadcast only when the bind succeeds.
     */
    private Integer mVendorType = null;
    /**
     * Set by onUnregisterFromJni and cleared by a successful registration; while true, the daemon
     * is not rebound and onDestroy schedules neither the alarm nor the native restart.
     */
    private Boolean isLogout = false;
    private NetworkStateCallback networkStatusCallback = null;
    /**
     * Starts true and goes false for the rest of this instance once UPushCore returns no handler
     * in onPush, so later pushes skip the lookup; onRevoke reads this flag but never changes it.
     */
    private boolean isBackgroundMessageHandleConfig = true;

    /**
     * Used for the daemon binding made in onStartCommand and again for the rebinding in
     * onServiceDisconnected, and unbound in onDestroy.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ULog.i(tag, "main onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a logout, losing the daemon is ignored so that the whole set of services can
            // stay stopped.
            if (isLogout) {
                return;
            }
            ULog.i(tag, "main onServiceDisconnected");
            // 检测是否加入到白名单
            if (AppUtil.isBatteryOptimizationIgnored(UPushService.this)) {
                // Starts the daemon and then binds to it again with this same connection, so each
                // later disconnect repeats the cycle; this happens only while the app is exempt
                // from battery optimization.
                Intent daemonIntent = new Intent(UPushService.this, UPushDaemonService.class);
                ServiceStarter.start(UPushService.this, daemonIntent);
                Intent intent = new Intent(UPushService.this, UPushDaemonService.class);
                bindService(intent, connection, Context.BIND_ABOVE_CLIENT);
            }
        }
    };

    @SuppressLint("InvalidWakeLockTag")
    private synchronized void acquireWakeLock() {
        // Created lazily, so a second call while the lock is held does nothing; a partial wake
        // lock keeps the CPU running while the screen is off.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UPushService");
            ULog.v(tag, "acquireWakeLock");
            mWakeLock.acquire();
        }
    }

    /**
     * Reads the native status and acts on it. In the init, closed or connect-failed states it
     * reconnects to the stored connector address with the stored push token. When logged in it
     * sends a heartbeat. Any other status leaves things unchanged.
     */
    private void checkConnect() {
        int status = getClientStatus();
        ULog.d(tag, "getClientStatus", "" + status);

        if (status == StatusType.STATUS_INIT
                || status == StatusType.STATUS_CLOSED
                || status == StatusType.STATUS_CONN_FAIL) {
            AppDao dao = new AppDao(UPushService.this);

            AppInfoEntity appInfoEntity = dao.queryApp(getPackageName());
            // Stored status 1 is written by a successful onRegisterFromJni, and status 0 by
            // onRegisteredOnAnotherDeviceFromJni, so a device that was pushed out by a login
            // elsewhere does not reconnect here until a new register action.
            if (appInfoEntity != null && appInfoEntity.getStatus() != null &&
                    appInfoEntity.getStatus() == 1) {
                registerSpecified(
                        appInfoEntity.getConnIp(),
                        appInfoEntity.getConnPort(),
                        appInfoEntity.getPushToken());
                // The user id is restored from storage after the reconnect is started, so the next
                // cached messages carry it.
                mUserId = appInfoEntity.getUserId();
            }
            dao.close();

        } else if (status == StatusType.STATUS_LOGIN_SUCCEED) {
            try {
                // Heartbeat errors are caught so that onStartCommand still reaches its
                // START_STICKY return.
                sendHeartbeat();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void acquireWifiLock() {
        // Created and acquired only once per instance, keeping Wi-Fi awake for the push
        // connection.
        if (mWifiLock == null) {
            String lockName = "UPush";
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wm.createWifiLock(lockName);
            mWifiLock.acquire();
        }
    }

    /**
     * Status 0 means success. Only then, and only when a token is present, is the token stored
     * under VENDOR_TOKEN so that onCreate can reload it. The broadcast is sent for every status,
     * but vendor type and token go into it only on success.
     */
    private void onBindThirdPartyPushFromJni(final int status) {
        if (!StringUtil.isEmpty(mVendorToken) && status == 0) {
            DictionaryDao dao = new DictionaryDao(this);
            dao.putString("VENDOR_TOKEN", mVendorToken);
            dao.close();
        }

        ULog.d(tag, "onBindThirdPartyPush", "" + status);

        try {
            BroadcastSender.sendUPushEvent(this,
                    "com.sydezo.upush.android.sdk.broadcast.BIND_VENDOR_STATUS",
                    intent -> {
                        intent.putExtra("status", status);
                        if (status == 0) {
                            intent.putExtra("vendorType", mVendorType);
                            intent.putExtra("vendorToken", mVendorToken);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBindUserFromJni(final int status) {
        ULog.d(tag, "onBindUser", "" + status);

        // A negative status undoes the optimistic bind: the bind action stored the user id before
        // calling native code, so both the row and memory are cleared here.
        if (status < 0) {
            AppDao dao = new AppDao(this);
            dao.updateUserId(getPackageName(), null);
            dao.close();

            mUserId = null;
        }

        try {
            BroadcastSender.sendUPushEvent(this,
                    "com.sydezo.upush.android.sdk.broadcast.BIND_USER_STATUS",
                    intent -> intent.putExtra("status", status));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the JSON payload into a UMessage and caches it as a MessageEntity, where a false
     * return from cacheMessage is treated as a duplicate and stops the flow. It then shows a
     * notification and lets an app-provided background handler claim the message. If the handler
     * returns false, the cached row is removed and no REMOTE_NOTIFICATION broadcast is sent;
     * otherwise the broadcast carries the message, timestamp and offline flag.
     */
    private void onPushFromJni(final String message,
                               final long timestamp,
                               final boolean isOfflineMsg) {
        ULog.d(tag, "onPush", message, "" + timestamp, "" + isOfflineMsg);

        try {
            final UMessage msg = StringUtil.messageFromJsonStr(message);
            ULog.d(tag, msg.toString());

            MessageEntity msgEntity = new MessageEntity();
            msgEntity.setMsgId(msg.getMsgId());
            msgEntity.setPushTime(timestamp);
            msgEntity.setPayload(message);
            msgEntity.setOffline(isOfflineMsg);
            msgEntity.setUserId(mUserId);
            msgEntity.setFinished(false);
            msgEntity.setRevoke(false);

            // A duplicate stops here, before any notification or broadcast, so the same message id
            // is not shown twice.
            if (!messageCache.cacheMessage(msgEntity)) {
                ULog.w(tag, "Duplicate messages were received!", message);
                return;
            }

            showMessageNotification(msg, isOfflineMsg);

            if (isBackgroundMessageHandleConfig) {
                try {
                    UPushBackgroundMessageHandle backgroundMessageHandle = UPushCore.
                            getInstance().
                            getBackgroundMessageHandle(UPushService.this);
                    if (backgroundMessageHandle != null) {
                        if (!backgroundMessageHandle.onPush(this, msg, timestamp, isOfflineMsg)) {
                            // The message was claimed by the background handler, so its cache
                            // entry is dropped by the entity's row id.
                            messageCache.getStore().removeMessage(msgEntity.getRowId());
                            // 不再触发 UPush订阅消息
                            return;
                        }
                    } else {
                        // No handler is configured, so later pushes go straight to the broadcast.
                        isBackgroundMessageHandleConfig = false;
                    }
                } catch (Exception e) {
                    // A handler error is logged and the flow falls through to the broadcast, so
                    // the message is still delivered.
                    e.printStackTrace();
                }
            }

            BroadcastSender.sendUPushEvent(this,
                    "com.sydezo.upush.android.sdk.broadcast.REMOTE_NOTIFICATION",
                    intent -> {
                        intent.putExtra("msg", msg);
                        intent.putExtra("timestamp", timestamp);
                        intent.putExtra("isOfflineMsg", isOfflineMsg);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRegisterFromJni(final int status,
                                   final String pushToken,
                                   final long serverTime,
                                   final String userId) {
        ULog.d(tag, "onRegister", "" + status, pushToken, "" + serverTime, userId);

        // Status 0 means success: the logout flag is cleared, a non-empty server user id replaces
        // mUserId, and the token plus status 1 are stored, which is what later lets checkConnect
        // reconnect.
        if (status == 0) {
            isLogout = false;

            if (userId != null && !userId.isEmpty()) {
                mUserId = userId;
            }

            AppDao dao = new AppDao(this);
            dao.updatePushToken(getPackageName(), pushToken);
            dao.updateStatus(getPackageName(), Integer.valueOf(1));
            dao.close();
        }

        try {
            // Sent for every status, so listeners also learn about failures through the code;
            // userId is added only when non-empty.
            BroadcastSender.sendUPushEvent(this,
                    "com.sydezo.upush.android.sdk.broadcast.GET_UPUSH_TOKEN",
                    intent -> {
                        intent.putExtra("code", status);
                        intent.putExtra("pushToken", pushToken);
                        intent.putExtra("serverTime", serverTime);
                        if (!StringUtil.isEmpty(userId))
                            intent.putExtra("userId", userId);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A login elsewhere wipes the stored status (0), user id and push token, so checkConnect stops
     * reconnecting and the app must register again.
     */
    private void onRegisteredOnAnotherDeviceFromJni(String errmsg) {
        ULog.d(tag, "onRegisteredOnAnotherDevice", errmsg);


        AppDao dao = new AppDao(this);
        dao.updateStatus(getPackageName(), Integer.valueOf(0));
        dao.updateUserId(getPackageName(), null);
        dao.updatePushToken(getPackageName(), null);
        dao.close();

        mUserId = null;

        try {
            BroadcastSender.sendUPushEvent(this,
                    "com.sydezo.upush.android.sdk.broadcast.REG_ON_ANOTHER_DEVICE",
                    intent -> intent.putExtra("info", errmsg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads msgId from the JSON, or uses "" when it is absent, and looks up the original stored
     * message to rebuild its UMessage. It then caches a revoke entry and cancels the matching
     * notification. A background handler that returns false stops the REVOKE_NOTIFICATION
     * broadcast. Unlike onPush, the result of cacheMessage is ignored here and the revoke entry
     * stays in the cache when the handler claims it.
     */
    private void onRevokeFromJni(final String message, final long timestamp) {
        ULog.d(tag, "onRevoke", message, "" + timestamp);

        try {
            ULog.d(tag, message);
            JSONObject json = new JSONObject(message);
            String msgId = "";
            if (json.has("msgId")) {
                msgId = json.getString("msgId");
            }

            MessageEntity entity = messageCache.getStore().queryMessage(msgId, false);
            UMessage msg = null;

            if (entity != null) {
                msg = StringUtil.messageFromJsonStr(entity.getPayload());
            }

            MessageEntity msgEntity = new MessageEntity();
            msgEntity.setMsgId(msgId);
            msgEntity.setPushTime(timestamp);
            msgEntity.setPayload(message);
            msgEntity.setOffline(false);
            msgEntity.setUserId(mUserId);
            msgEntity.setFinished(false);
            msgEntity.setRevoke(true);

            messageCache.cacheMessage(msgEntity);

            revokeMessageNotification(msgId);

            if (isBackgroundMessageHandleConfig) {
                UPushBackgroundMessageHandle backgroundMessageHandle = UPushCore.
                        getInstance().
                        getBackgroundMessageHandle(UPushService.this);
                if (backgroundMessageHandle != null) {
                    try {
                        if (!backgroundMessageHandle.onRevoke(this, message, timestamp, msg)) {
                            // 不再触发 UPush订阅消息
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // A local copy is needed because the lambda can only capture effectively final
            // variables, and msg was assigned conditionally.
            UMessage finalMsg = msg;
            BroadcastSender.sendUPushEvent(this,
                    "com.sydezo.upush.android.sdk.broadcast.REVOKE_NOTIFICATION",
                    intent -> {
                        // msg is null when the original message was not found, so only timestamp
                        // and the raw revoke data are sent.
                        if (finalMsg != null) {
                            intent.putExtra("msg", finalMsg);
                        }
                        intent.putExtra("timestamp", timestamp);
                        intent.putExtra("data", message);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onStatusChangedFromJni(int status) {
        ULog.d(tag, "onStatus", "" + status);

        try {
            // Passes the raw native status code on to listeners unchanged.
            BroadcastSender.sendUPushEvent(this,
                    "com.sydezo.upush.android.sdk.broadcast.STATUS_CHANGED",
                    intent -> intent.putExtra("status", status));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUnregisterFromJni() {
        // Set first, so that when UPushCore stops the services, onDestroy skips the alarm and
        // restart and the daemon disconnect is not answered with a rebind.
        isLogout = true;
        ULog.d(tag, " onUnregister");

        messageCache.resetPending();
        AppDao dao = new AppDao(this);
        dao.resetLogin(getPackageName());
        dao.close();

        try {
            BroadcastSender.sendUPushEvent(this,
                    "com.sydezo.upush.android.sdk.broadcast.HAS_UNREGISTER",
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ULog.d(tag, "will stop service");
        // Called last, after state is reset and HAS_UNREGISTER is sent, so listeners hear about
        // the logout before the service goes down.
        UPushCore.stopServices(this);
    }

    private synchronized void releaseWakeLock() {
        // The field is set back to null after release so that a later acquireWakeLock creates a
        // new lock.
        if (mWakeLock != null) {
            ULog.v(tag, "releaseWakeLock");
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private void saveConnectAddressFromJni(String ip, int port) {
        ULog.d(tag, " saveConnectAddress", ip, "" + port);
        // An empty ip or port 0 is ignored, so a partial address never overwrites the connector
        // address that checkConnect and REGISTER_SPECIFIED read.
        if (!StringUtil.isEmpty(ip) && port != 0) {
            AppDao dao = new AppDao(this);
            dao.updateConnectionAddress(getPackageName(), ip, Integer.valueOf(port));
            dao.close();
        }
    }

    private void showMessageNotification(UMessage msg, boolean isOfflineMsg) {
        boolean hasVendorToken = !StringUtil.isEmpty(mVendorToken);
        // A null message from the parser is skipped; otherwise NotificationHelper decides, also
        // using the offline flag and whether a vendor token exists.
        if ((msg != null) && NotificationHelper.canNotify(this, msg, isOfflineMsg, hasVendorToken)) {
            NotificationHelper.showNotification(this, msg);
        }
    }

    private void revokeMessageNotification(String msgId) {
        // Notifications are cancelled by message id, which is why onRevoke only needs msgId.
        NotificationHelper.cancelNotification(this, msgId);
    }

    /**
     * Schedules the heartbeat broadcast, limited to this package, delay ms from now on the
     * elapsed-realtime clock; for example a delay of 300000 fires five minutes later even in Doze,
     * because setExactAndAllowWhileIdle is used with a wakeup clock.
     */
    private void startAlarm(long delay) {
        Log.d(tag, "start alarm after " + delay);

        if (mAlarmIntent == null) {
            // From Android 12 a PendingIntent must state whether it is mutable, so FLAG_IMMUTABLE
            // is added there; older versions use FLAG_ONE_SHOT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mAlarmIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent("com.sydezo.upush.android.sdk.service.HEARTBEAT_ACTION").setPackage(getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                mAlarmIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent("com.sydezo.upush.android.sdk.service.HEARTBEAT_ACTION").setPackage(getPackageName()),
                        PendingIntent.FLAG_ONE_SHOT);
            }
        }

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Cancelling first replaces any pending heartbeat, so repeated calls leave only one
        // scheduled alarm.
        am.cancel(mAlarmIntent);
        long triggeredAt = SystemClock.elapsedRealtime() + delay;

        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggeredAt, mAlarmIntent);
    }

    private void stopAlarm() {
        if (mAlarmIntent != null) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.cancel(mAlarmIntent);

            mAlarmIntent = null;
        }
    }

    public synchronized void releaseWifiLock() {
        // Releases only a lock that is still held, so a second call does not release it again.
        if ((mWifiLock != null) && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    static {
        // Runs when the class is initialized, so the native library is loaded before any of the
        // native methods below can run.
        System.loadLibrary("upush2");
    }

    /**
     * Native client entry points; configUPush is called in onCreate with values from the AppDao
     * row before any start action reaches the register calls.
     */
    private native void configUPush(String did, String platform, String pkg,
                                    String appId, String appKey, String locale);
    private native void bindUser(String userId);
    private native void bindThirdPartyPush(int vendorType, String vendorToken);
    private native void registerUPush(String gateIp, int gatePort, String pushToken);
    private native void registerSpecified(String connIp, int connPort, String pushToken);
    private native String getBoundUserId();
    private native int getClientStatus();
    private native void sendHeartbeat();
    private native void unregister();
    private native void restartService(Context context);

    @Override
    public void onCreate() {
        // Registers the receiver for the in-app actions, creates the binder and message cache,
        // reloads the vendor token, listens for screen on and off, configures the native client
        // and, from Android N, watches network changes.
        super.onCreate();

        ULog.d(tag, "onCreate");

        mActionReceiver = new UPushActionReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sydezo.upush.android.sdk.service.UNREGISTER_ACTION");
        filter.addAction("com.sydezo.upush.android.sdk.service.BIND_USER_ACTION");
        filter.addAction("com.sydezo.upush.android.sdk.service.BIND_THIRD_PARTY_PUSH_ACTION");

        // RECEIVER_NOT_EXPORTED keeps the unregister and bind actions away from other apps.
        ContextCompat.registerReceiver(this, mActionReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        mBinder = new UPushServiceBinder();

        messageCache = new OfflineMessageStore(this);
        // Pending entries left over from an earlier run are reset before any new push arrives.
        messageCache.resetPending();

        DictionaryDao dao = new DictionaryDao(this);
        mVendorToken = dao.getString("VENDOR_TOKEN");
        dao.close();

        // 锁屏、解锁广播
        if (mScreenReceiver == null) {
            mScreenReceiver = new UScreenReceiver();
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(mScreenReceiver, screenFilter);
        }

        // configure upush
        AppDao appDao = new AppDao(this);
        AppInfoEntity appInfoEntity = appDao.queryApp(getPackageName());
        // Without the app row the native client is never configured, so later register actions can
        // only log errors.
        if (appInfoEntity != null) {
            // Locale as a string, for example "en_US", because the native side takes a String
            // rather than a java.util.Locale.
            String locale = getResources().getConfiguration().locale.toString();

            // change java.util.Locale to jni string
            configUPush(appInfoEntity.getDeviceId(), platform, getPackageName(),
                    appInfoEntity.getAppId(), appInfoEntity.getAppKey(), locale);
        } else {
            ULog.e(tag, "UPush configure fail! Not find app configure info");
        }
        appDao.close();

        // NetworkCallBack
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            networkStatusCallback = new NetworkStateCallback(this);
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // An empty NetworkRequest matches all networks, so the callback sees every change
                // in connectivity.
                connectivityManager.registerNetworkCallback(
                        new NetworkRequest.Builder().build(),
                        networkStatusCallback
                );
            }
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Any intent receives the same binder, which is created in onCreate.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Every unbind and unregister sits in its own try block, so one failure does not skip the
        // rest of the cleanup.
        messageCache.clearCache();
        try {
            unbindService(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mActionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mScreenReceiver != null) {
                unregisterReceiver(mScreenReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // NetworkCallBack
        if (networkStatusCallback != null) {
            networkStatusCallback.unregister();
        }

        UPushCore.getInstance().releaseLocalNotificationPreHandle(this);

        // Without a logout the service was stopped by something else, so a heartbeat alarm in
        // HEARTBEAT_INTERVAL ms and a native restart are set up to bring it back.
        if (!isLogout) {
            startAlarm(HEARTBEAT_INTERVAL);

            restartService(getApplicationContext());
        }

        ULog.d(tag, "onDestroy");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // daemon service
        Intent daemonIntent = new Intent(this, UPushDaemonService.class);
        bindService(daemonIntent, connection, Context.BIND_ABOVE_CLIENT);

        showDaemonNotification(this);

        if (intent == null) {
            Log.d(tag, "onStartCommand with null intent");
            checkConnect();
            return START_STICKY ;
        }

        final String action = intent.getAction();
        Log.d(tag, "onStartCommand " + action);
        if (action == null) {
            checkConnect();
            return START_STICKY ;
        }
        switch (action) {
            case "com.sydezo.upush.android.sdk.service.REGISTER_ACTION": {
                AppDao dao = new AppDao(this);
                AppInfoEntity appInfoEntity = dao.queryApp(getPackageName());
                if (appInfoEntity != null) {
                    // A missing token becomes "", so the native call always receives a string, as
                    // on a first registration.
                    String pushToken = appInfoEntity.getPushToken() != null ? appInfoEntity.getPushToken() : "";
                    registerUPush(
                            appInfoEntity.getGateIp(),
                            appInfoEntity.getGatePort(),
                            pushToken);
                } else {
                    ULog.e(tag, "UPush register fail! Not find master host address info");
                }
                dao.close();
                break;
            }
            case "com.sydezo.upush.android.sdk.service.REGISTER_SPECIFIED_ACTION": {
                AppDao dao = new AppDao(this);
                AppInfoEntity appInfoEntity = dao.queryApp(getPackageName());
                if (appInfoEntity != null) {
                    String pushToken = appInfoEntity.getPushToken() != null ? appInfoEntity.getPushToken() : "";
                    registerSpecified(
                            appInfoEntity.getConnIp(),
                            appInfoEntity.getConnPort(),
                            pushToken);
                } else {
                    ULog.e(tag, "UPush register fail! Not find connector host address info");
                }
                dao.close();
                break;
            }
            case "com.sydezo.upush.android.sdk.service.HEARTBEAT_ACTION":
            // Heartbeat and reconnect both just run checkConnect, which either reconnects or sends
            // a heartbeat according to the native status.
            case "com.sydezo.upush.android.sdk.service.RECONNECT_ACTION": {
                checkConnect();
                break;
            }
            case "com.sydezo.upush.android.sdk.service.BIND_USER_ACTION": {
                String userId = intent.getStringExtra("userId");
                // The user id is stored before the native bind; if the bind reports a negative
                // status, onBindUserFromJni clears it again.
                mUserId = userId;

                AppDao dao = new AppDao(this);
                dao.updateUserId(getPackageName(), userId);
                dao.close();

                bindUser(userId);
                break;
            }
            case "com.sydezo.upush.android.sdk.service.BIND_THIRD_PARTY_PUSH_ACTION": {
                // -1 stands for a missing tpType. The token is not stored here; that happens in
                // onBindThirdPartyPushFromJni once the bind succeeds.
                int vendorType = intent.getIntExtra("tpType", -1);
                String vendorToken = intent.getStringExtra("tpToken");
                if (vendorType != -1 && !StringUtil.isEmpty(vendorToken)) {
                    mVendorType = vendorType;
                    mVendorToken = vendorToken;
                    bindThirdPartyPush(vendorType, vendorToken);
                } else {
                    ULog.e(tag, "Vendor type " + vendorType + " invalid or token " + vendorToken + " invalid");
                }
                break;
            }
            default:
                checkConnect();
                break;
        }

        return START_STICKY ;
    }

    /**
     * Handles the same actions as onStartCommand through in-app broadcasts, with the same checks
     * for user and vendor binds; the unregister action exists only here.
     */
    public class UPushActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ULog.d(tag, action);
            if ("com.sydezo.upush.android.sdk.service.UNREGISTER_ACTION".equals(action)) {
                unregister();
            } else if ("com.sydezo.upush.android.sdk.service.BIND_THIRD_PARTY_PUSH_ACTION".equals(action)) {
                int vendorType = intent.getIntExtra("tpType", -1);
                String vendorToken = intent.getStringExtra("tpToken");
                if (vendorType != -1 && !StringUtil.isEmpty(vendorToken)) {
                    mVendorType = vendorType;
                    mVendorToken = vendorToken;
                    bindThirdPartyPush(vendorType, vendorToken);
                } else {
                    ULog.e(tag, "Third party type " + vendorType + " invalid or token " + vendorToken + " invalid");
                }
            } else if ("com.sydezo.upush.android.sdk.service.BIND_USER_ACTION".equals(action)) {
                String userId = intent.getStringExtra("userId");
                mUserId = userId;

                AppDao dao = new AppDao(UPushService.this);
                dao.updateUserId(getPackageName(), userId);
                dao.close();

                bindUser(userId);
            }
        }
    }

    /**
     * Gives bound clients the native client status and the stored push token over AIDL.
     */
    public final class UPushServiceBinder extends UPushServiceAidl.Stub {
        @Override
        public int getStatus() {
            return getClientStatus();
        }

        @Override
        public String getPushToken() {
            // Reads the row on every call instead of a cached value, and returns null when no app
            // row exists.
            AppDao dao = new AppDao(UPushService.this);
            AppInfoEntity appInfoEntity = dao.queryApp(getPackageName());
            dao.close();
            return appInfoEntity != null ? appInfoEntity.getPushToken() : null;
        }
    }

    /**
     * Uses the class-wide notifyId, so repeated calls update one notification instead of adding
     * new ones.
     */
    public static void showDaemonNotification(Service context) {
        showDaemonNotification(context, notifyId);
    }

    public static void showDaemonNotification(Service context, int notifyId) {
        // Does nothing below Android O, where the notification channel that this builder names
        // does not apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        context,
                        "upush_background_channel");
        builder.setContentTitle(AppUtil.getAppName(context));
        builder.setContentText(context.getResources().getString(R.string.upush_notification_default_content));
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setShowWhen(true);
        // 0 means the icon has not been loaded yet; it is read once from DictionaryDao, with
        // R.mipmap.ic_upush as the default, and then reused.
        if (smallIcon == 0) {
            DictionaryDao dao = new DictionaryDao(context);
            smallIcon = dao.getInt("smallIcon", R.mipmap.ic_upush);
            dao.close();
        }
        builder.setSmallIcon(smallIcon);

        // Set notification effect
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat.from(context).notify(notifyId, builder.build());

        // Briefly makes the service a foreground service, posting the same notification id.
        context.startForeground(notifyId, builder.build());

        // 提高service优先级
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms later on the Handler of the calling thread and leaves the foreground
                // state; true also removes the notification.
                context.stopForeground(true);
            }
        }, 100);
    }

    /**
     * Shared by all callers while the process lives; it is filled on the first
     * showDaemonNotification.
     */
    private static int smallIcon = 0;
}
