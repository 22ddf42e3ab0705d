/*
 * Keeps one shared instance that stores SDK settings in the dictionary store, records this app's
 * registration row, and turns each public request into an Intent action for UPushService, started
 * through ServiceStarter. saveConfig is expected to run first, because registerApp,
 * registerSpecified, initVendorPush and the handler getters read back the app id, key and class
 * names that it and the setter methods write. initVendorPush creates one vendor client per
 * instance and registers it with credentials from the config callback, manifest metadata or a
 * vendor library, and both unregister methods reuse that client. Notification clicks reopen the
 * main activity and report the click as a broadcast. Remote messages are first looked up in the
 * offline store on a background thread.
 */
package com.sydezo.upush.android.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.sydezo.upush.android.sdk.PushType;
import com.sydezo.upush.android.sdk.UMessage;
import com.sydezo.upush.android.sdk.UPushBackgroundMessageHandle;
import com.sydezo.upush.android.sdk.UPushLocalNotificationPreHandle;
import com.sydezo.upush.android.sdk.UVendorPushClient;
import com.sydezo.upush.android.sdk.UVendorPushConfigCallback;
import com.sydezo.upush.android.sdk.common.AppUtil;
import com.sydezo.upush.android.sdk.common.BroadcastSender;
import com.sydezo.upush.android.sdk.common.IntentFiller;
import com.sydezo.upush.android.sdk.common.NotificationHelper;
import com.sydezo.upush.android.sdk.common.OfflineMessageStore;
import com.sydezo.upush.android.sdk.common.ServiceStarter;
import com.sydezo.upush.android.sdk.common.StringUtil;
import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.common.VendorUtil;
import com.sydezo.upush.android.sdk.model.AppInfoEntity;
import com.sydezo.upush.android.sdk.model.MessageEntity;
import com.sydezo.upush.android.sdk.model.config.FcmConfigModel;
import com.sydezo.upush.android.sdk.model.config.HonorConfigModel;
import com.sydezo.upush.android.sdk.model.config.HuaWeiConfigModel;
import com.sydezo.upush.android.sdk.model.config.MeizuConfigModel;
import com.sydezo.upush.android.sdk.model.config.OppoConfigModel;
import com.sydezo.upush.android.sdk.model.config.VivoConfigModel;
import com.sydezo.upush.android.sdk.model.config.XiaoMiConfigModel;
import com.sydezo.upush.android.sdk.service.UPushDaemonService;
import com.sydezo.upush.android.sdk.service.UPushJobService;
import com.sydezo.upush.android.sdk.service.UPushService;
import com.sydezo.upush.android.sdk.sqlite.AppDao;
import com.sydezo.upush.android.sdk.sqlite.DictionaryDao;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.AGConnectOptions;

import java.lang.reflect.InvocationTargetException;

/**
 * 推送核心类
 * */
public class UPushCore {
    /**
     * Holder idiom: INSTANCE is created the first time getInstance touches this nested class, and
     * class initialization guarantees a single construction without explicit locking.
     */
    private static class SingletonHolder {
        private static final UPushCore INSTANCE = new UPushCore();
    }

    /**
     * Built from Class.toString(), so the tag carries the "class " prefix in front of the fully
     * qualified name.
     */
    private static final String LOG_TAG = UPushCore.class.toString();
    /**
     * Created by the first initVendorPush call and kept for the life of the instance. Later calls
     * reuse it even if they resolve a different push type, and unregister and unregisterVendorPush
     * act on it only once it exists.
     */
    private UVendorPushClient vendorClient = null;
    /**
     * Consulted first for vendor credentials; initVendorPush builds it from the class saveConfig
     * stored. When it is null, or the matching method returns null, the credentials come from
     * manifest metadata.
     */
    private UVendorPushConfigCallback vendorConfigCallback = null;
    /**
     * Built on demand by getLocalNotificationPreHandle from the stored class name.
     * releaseLocalNotificationPreHandle clears it, which lets the next get build a new one.
     */
    private UPushLocalNotificationPreHandle localNotificationPreHandle = null;
    /**
     * Built once by getBackgroundMessageHandle and never cleared in this class, so a class name
     * stored afterwards is not picked up while this is set.
     */
    private UPushBackgroundMessageHandle backgroundMessageHandle = null;

    /**
     * Every caller gets the same object, so the vendor client, handlers and thirdPartyType are
     * shared process-wide.
     */
    public static final UPushCore getInstance() {
        return UPushCore.SingletonHolder.INSTANCE;
    }

    /**
     * Persists the values later read by registerApp, registerSpecified and initVendorPush, then
     * creates the three notification channels. heartBeatTime is stored under the key
     * heartInterval. The callback class name is written only when the class is non-null, so
     * passing null keeps any name stored earlier.
     */
    public void saveConfig(Context context, String appId, String appKey, int smallIcon, boolean cacheOfflineMsg, Class<? extends UVendorPushConfigCallback> pushConfigCallbackClass, int heartBeatTime) {
        DictionaryDao dictionaryDao = new DictionaryDao(context);
        dictionaryDao.putString("appId", appId);
        dictionaryDao.putString("appKey", appKey);
        dictionaryDao.putInt("smallIcon", smallIcon);
        dictionaryDao.putInt("heartInterval", heartBeatTime);
        dictionaryDao.putBoolean("cacheOfflineMsg", cacheOfflineMsg);
        if (pushConfigCallbackClass != null) {
            dictionaryDao.putString("pushConfigClass", pushConfigCallbackClass.getName());
        }

        dictionaryDao.close();
        NotificationHelper.createLowPriorityChannel(context);
        NotificationHelper.createHighPriorityChannel(context);
        NotificationHelper.createBackgroundChannel(context);
    }

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private UPushCore() {}

    /**
     * Callers start the daemon only when the app is exempt from battery optimization.
     */
    private void startDaemonService(Context context) {
        Intent intent = new Intent(context, UPushDaemonService.class);
        ServiceStarter.start(context, intent);
    }

    /**
     * Static because it touches no instance state: scheduled jobs are cancelled first, then the
     * daemon, main and job services are each stopped.
     */
    public static void stopServices(Context context) {
        UPushJobService.cancelJobs();
        Intent intent = new Intent(context, UPushService.class);
        context.stopService(new Intent(context, UPushDaemonService.class));
        context.stopService(intent);
        context.stopService(new Intent(context, UPushJobService.class));
    }

    /**
     * Records a direct connection endpoint for this package and asks the service to register
     * against it. A missing row is created with the endpoint, the stored credentials and the
     * device id. An existing row is rewritten only when endpoint or credentials differ. Example: a
     * row holding port 9000 and a call with port 9001 triggers updateConnection, while a second
     * call with 9001 skips the write.
     */
    public void registerSpecified(Context context, String connIp, Integer connPort) {
        DictionaryDao dictionaryDao = new DictionaryDao(context);
        String appId = dictionaryDao.getString("appId");
        String appKey = dictionaryDao.getString("appKey");
        dictionaryDao.close();
        AppDao appDao = new AppDao(context);
        // The row is looked up by this app's package name.
        AppInfoEntity appInfoEntity = appDao.queryApp(context.getPackageName());
        if (appInfoEntity == null) {
            appInfoEntity = new AppInfoEntity();
            appInfoEntity.setConnIp(connIp);
            appInfoEntity.setConnPort(connPort);
            appInfoEntity.setAppId(appId);
            appInfoEntity.setAppKey(appKey);
            appInfoEntity.setDeviceId(AppUtil.getDeviceId(context));
            appInfoEntity.setPackageName(context.getPackageName());
            appDao.insertApp(appInfoEntity);
        } else if (!connIp.equals(appInfoEntity.getConnIp()) ||
            !connPort.equals(appInfoEntity.getConnPort()) ||
            !appId.equals(appInfoEntity.getAppId()) ||
            !appKey.equals(appInfoEntity.getAppKey())) {
            appInfoEntity.setConnIp(connIp);
            appInfoEntity.setConnPort(connPort);
            appInfoEntity.setAppId(appId);
            appInfoEntity.setAppKey(appKey);
            // updateConnection is not given the device id, so the value stored at insert time
            // stays.
            appDao.updateConnection(context.getPackageName(), appId, appKey, connIp, connPort);
        }
        appDao.close();
        // Sent only after the row is written and the DAO closed, so the row is in place before the
        // service acts on the request.
        sendServiceAction(context, "com.sydezo.upush.android.sdk.service.REGISTER_SPECIFIED_ACTION");
        // Without the battery-optimization exemption only UPushService gets the request and no
        // daemon is started.
        if (AppUtil.isBatteryOptimizationIgnored(context)) {
            startDaemonService(context);
        }
    }

    /**
     * Reads the stored class name on every call but instantiates only when nothing is cached. The
     * class needs a public constructor taking a Context. Null is returned when no name is stored
     * or when reflection fails; a failure only prints its trace, so callers must handle null.
     */
    public UPushLocalNotificationPreHandle getLocalNotificationPreHandle(Context context) {
        DictionaryDao dictionaryDao = new DictionaryDao(context);
        String pushLocalNotificationPreHandle = dictionaryDao.getString("UPushLocalNotificationPreHandle");
        dictionaryDao.close();
        if (localNotificationPreHandle == null && pushLocalNotificationPreHandle != null) {
            try {
                localNotificationPreHandle = (UPushLocalNotificationPreHandle)Class.forName(pushLocalNotificationPreHandle)
                        .getConstructor(Context.class)
                        .newInstance(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return localNotificationPreHandle;
    }

    /**
     * Also reached through the delayed restart in reconnect1 and on every notification click.
     */
    public void requestReconnect(Context context) {
        sendServiceAction(context, "com.sydezo.upush.android.sdk.service.RECONNECT_ACTION");
    }

    /**
     * Goes through the same service-start path as the other actions; the interval stored by
     * saveConfig is not read here.
     */
    public void sendHeartbeat(Context context) {
        sendServiceAction(context, "com.sydezo.upush.android.sdk.service.HEARTBEAT_ACTION");
    }

    /**
     * Unlike the other requests this goes out as a broadcast rather than a service start. The
     * vendor client is unregistered as well, if one was created.
     */
    public void unregister(Context context) {
        BroadcastSender.sendBroadcast(context, "com.sydezo.upush.android.sdk.service.UNREGISTER_ACTION");
        if (vendorClient != null) {
            vendorClient.unregisterPush(context);
        }
    }

    /**
     * Unregisters the vendor client, if one exists, and tells the server to drop the vendor token.
     */
    public void unregisterVendorPush(Context context) {
        if (vendorClient != null) {
            vendorClient.unregisterPush(context);
        }
        bindDefaultThirdPartyPush(context);
    }

    /**
     * Resets thirdPartyType to 0 before the request. The intent then carries tpType 0 and the
     * placeholder token "none" from putDefaultThirdPartyExtras.
     */
    public void bindDefaultThirdPartyPush(Context context) {
        thirdPartyType = 0;
        startUPushService(context, "com.sydezo.upush.android.sdk.service.BIND_THIRD_PARTY_PUSH_ACTION", (Intent intent) -> putDefaultThirdPartyExtras(intent));
    }


    /**
     * Shared path for every service request: the intent targets UPushService explicitly and is
     * limited to this package. The filler then adds any extras, and ServiceStarter starts the
     * service. A null action or filler leaves that part unset.
     */
    private void startUPushService(Context context, String action, IntentFiller intentFiller) {
        Intent intent = new Intent(context, UPushService.class);
        if (action != null) {
            intent.setAction(action);
        }
        intent.setPackage(context.getPackageName());
        if (intentFiller != null) {
            intentFiller.fillIntent(intent);
        }

        ServiceStarter.start(context, intent);
    }


    /**
     * A request that carries an action but no extras.
     */
    private void sendServiceAction(Context context, String action) {
        startUPushService(context, action, null);
    }

    /**
     * Works like registerSpecified but for the gateway address, and an existing row is rewritten
     * on every call, even when nothing changed. The device id is set only when the row is first
     * inserted, because updateGateway is not given it.
     */
    public void registerApp(Context context, String gateIp, Integer gatePort) {
        DictionaryDao dictionaryDao = new DictionaryDao(context);
        String appId = dictionaryDao.getString("appId");
        String appKey = dictionaryDao.getString("appKey");
        dictionaryDao.close();
        AppDao appDao = new AppDao(context);
        AppInfoEntity appInfoEntity = appDao.queryApp(context.getPackageName());
        if (appInfoEntity == null) {
            appInfoEntity = new AppInfoEntity();
            appInfoEntity.setPackageName(context.getPackageName());
            appInfoEntity.setGateIp(gateIp);
            appInfoEntity.setGatePort(gatePort);
            appInfoEntity.setAppId(appId);
            appInfoEntity.setAppKey(appKey);
            appInfoEntity.setDeviceId(AppUtil.getDeviceId(context));
            appDao.insertApp(appInfoEntity);
        } else {
            appInfoEntity.setAppId(appId);
            appInfoEntity.setAppKey(appKey);
            appInfoEntity.setGateIp(gateIp);
            appInfoEntity.setGatePort(gatePort);
            appDao.updateGateway(context.getPackageName(), appId, appKey, gateIp, gatePort);
        }
        appDao.close();
        // Same order as registerSpecified: the row is written and closed before the register
        // request goes out.
        sendServiceAction(context, "com.sydezo.upush.android.sdk.service.REGISTER_ACTION");
        if (AppUtil.isBatteryOptimizationIgnored(context)) {
            startDaemonService(context);
        }
    }

    /**
     * Stores only the class name; a null class returns early and keeps any earlier name.
     * getLocalNotificationPreHandle builds the instance later and does not replace one that is
     * already cached.
     */
    public void setLocalNotificationPreHandleClass(Context context, Class<? extends UPushLocalNotificationPreHandle> pushLocalNotificationPreHandleClass) {
        if (pushLocalNotificationPreHandleClass == null) {
            return;
        }
        DictionaryDao dictionaryDao = new DictionaryDao(context);
        dictionaryDao.putString("UPushLocalNotificationPreHandle", pushLocalNotificationPreHandleClass.getName());
        dictionaryDao.close();
    }

    /**
     * Same lazy pattern as the pre-handle getter, but it uses Class.newInstance, so the class
     * needs an accessible no-argument constructor. A failure prints its trace and yields null.
     */
    public UPushBackgroundMessageHandle getBackgroundMessageHandle(Context context) {
        DictionaryDao dictionaryDao = new DictionaryDao(context);
        String pushBackgroundMessageHandle = dictionaryDao.getString("UPushBackgroundMessageHandle");
        dictionaryDao.close();
        if(backgroundMessageHandle == null && pushBackgroundMessageHandle != null) {
            try{
                backgroundMessageHandle = (UPushBackgroundMessageHandle)Class.forName(pushBackgroundMessageHandle).newInstance();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return backgroundMessageHandle;
    }

    /**
     * Calls onDestroy and drops the cached instance. The stored class name stays, so the next
     * getLocalNotificationPreHandle builds a fresh one.
     */
    public void releaseLocalNotificationPreHandle(Context context) {
        if (localNotificationPreHandle != null) {
            localNotificationPreHandle.onDestroy(context);
            localNotificationPreHandle = null;
        }
    }

    /**
     * A null class returns early. The stored name is read only while no handle is cached, so this
     * has no effect on an existing instance.
     */
    public void setBackgroundMessageHandleClass(Context context, Class<? extends UPushBackgroundMessageHandle> backgroundMessageHandleClass) {
        if (backgroundMessageHandleClass == null)  {
            return;
        }
        DictionaryDao dictionaryDao = new DictionaryDao(context);
        dictionaryDao.putString("UPushBackgroundMessageHandle", backgroundMessageHandleClass.getName());
        dictionaryDao.close();
    }

    /**
     * Extras for a click whose message was not found in the store: only the id and remote=true,
     * with no umessage extra.
     */
    private static void putRemoteMsgId(String messageId, Intent intent) {
        intent.putExtra("msgId", messageId);
        intent.putExtra("remote", true);
    }



    /**
     * Takes Object so that reconnect1's Runnable can pass its argument through. The argument must
     * be a Context, or the cast throws ClassCastException.
     */
    private static void restartService(Object o) {
        ULog.d("Delayed service restart");
        Context context = (Context) o;
        UPushCore.getInstance().requestReconnect(context);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. requestReconnect then runs there 3000 ms later.
     */
    public static void reconnect1(Object o) {
        Handler mHandler = new Handler();
        mHandler.postDelayed(() -> {
            restartService(o);
        }, 3000);
    }

    /**
     * Resolves the push type from VendorUtil when pType is null, otherwise by enum name; an
     * unknown name throws IllegalArgumentException, which the catches below do not cover. Each
     * case creates the client if none exists and tries the config callback first. If that gives
     * nothing, it falls back to manifest metadata or a vendor library. The reflection and metadata
     * exceptions listed at the end are only printed, so the method returns normally on them.
     */
    public void initVendorPush(Context context, String pType) {
        PushType pushType;
        if (pType == null){
            pushType = VendorUtil.getPushType();
        }
        else {
            pushType = PushType.valueOf(pType);
        }
        // The callback is built once from the class saveConfig stored, which needs a public
        // no-argument constructor.
        if (vendorConfigCallback == null) {
            DictionaryDao dictionaryDao = new DictionaryDao(context);
            String pushConfigClass = dictionaryDao.getString("pushConfigClass");
            dictionaryDao.close();
            if (pushConfigClass != null) {
                try {
                    vendorConfigCallback = (UVendorPushConfigCallback) Class.forName(pushConfigClass).newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            int successCode;
            UVendorPushConfigCallback vendorPushConfigCallback;
            switch (pushType) {
                case XIAOMI:
                    // Creation is skipped once any client exists, so the push type of the first
                    // call decides which client every later call uses.
                    if (vendorClient == null) {
                        vendorClient = (UVendorPushClient) com.sydezo.upush.android.sdk.xiaomi.PushClient.class
                                .getConstructor()
                                .newInstance();
                    }
                    vendorPushConfigCallback = vendorConfigCallback;
                    // A null callback, or a null result from it, sends control to the metadata
                    // fallback.
                    XiaoMiConfigModel config = vendorPushConfigCallback != null ? vendorPushConfigCallback.onXiaoMi(context) : null;
                    if (config == null) {
                        ApplicationInfo packageInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = packageInfo.metaData;
                        String appId = StringUtil.getBundleString(bundle, "com.xiaomi.mipush.app_id");
                        String appKey = StringUtil.getBundleString(bundle, "com.xiaomi.mipush.app_key");
                        // A model is built only when both metadata keys are present. If either is
                        // missing, registerPush is still called, with config still null.
                        if (appId != null && appKey != null) {
                            config = new XiaoMiConfigModel();
                            config.setAppId(appId);
                            config.setAppKey(appKey);
                            vendorClient.registerPush(context, config);
                        }
                        else {
                            vendorClient.registerPush(context, config);
                        }
                    }
                    else {
                        vendorClient.registerPush(context, config);
                    }
                    break;
                case OPPO:
                    if (vendorClient == null) {
                        successCode = com.sydezo.upush.android.sdk.oppo.PushClient.SUCCESS_CODE;
                        vendorClient = (UVendorPushClient) com.sydezo.upush.android.sdk.oppo.PushClient.class
                                .getConstructor()
                                .newInstance();
                    }
                    vendorPushConfigCallback = vendorConfigCallback;
                    OppoConfigModel oppoConfigModel = vendorPushConfigCallback != null ? vendorPushConfigCallback.onOppo(context) : null;
                    if (oppoConfigModel == null) {
                        ApplicationInfo packageInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = packageInfo.metaData;
                        String appSecret = StringUtil.getBundleString(bundle, "com.heytap.msp.push.app_secret");
                        String appKey = StringUtil.getBundleString(bundle, "com.heytap.msp.push.app_key");
                        // Same rule as the case above: both values are required, otherwise
                        // registerPush receives the null model.
                        if (appKey != null && appSecret != null) {
                            oppoConfigModel = new OppoConfigModel();
                            oppoConfigModel.setAppSecret(appSecret);
                            oppoConfigModel.setAppKey(appKey);
                            vendorClient.registerPush(context, oppoConfigModel);
                        }
                        else {
                            vendorClient.registerPush(context, oppoConfigModel);
                        }
                    }
                    else {
                        vendorClient.registerPush(context, oppoConfigModel);
                    }
                    break;
                case VIVO:
                    if (vendorClient == null) {
                        successCode = com.sydezo.upush.android.sdk.vivo.PushClient.SUCCESS_CODE;
                        vendorClient = (UVendorPushClient) com.sydezo.upush.android.sdk.vivo.PushClient.class
                                .getConstructor()
                                .newInstance();
                    }

                    vendorPushConfigCallback = vendorConfigCallback;
                    VivoConfigModel vivoConfigModel = vendorPushConfigCallback != null ? vendorPushConfigCallback.onVivo(context) : null;
                    if (vivoConfigModel == null) {
                        ApplicationInfo packageInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = packageInfo.metaData;
                        String appId = StringUtil.getBundleString(bundle, "com.vivo.push.app_id");
                        String appKey = StringUtil.getBundleString(bundle, "com.vivo.push.api_key");
                        if (appKey != null && appId != null) {
                            vivoConfigModel = new VivoConfigModel();
                            vivoConfigModel.setAppId(appId);
                            vivoConfigModel.setAppKey(appKey);
                            vendorClient.registerPush(context, vivoConfigModel);
                        }
                        else {
                            vendorClient.registerPush(context, vivoConfigModel);
                        }
                    }
                    else {
                        vendorClient.registerPush(context, vivoConfigModel);
                    }
                    break;
                case HUAWEI:
                    if (vendorClient == null) {
                        successCode = com.sydezo.upush.android.sdk.huawei.PushClient.SUCCESS_CODE;
                        vendorClient = (UVendorPushClient) com.sydezo.upush.android.sdk.huawei.PushClient.class
                                .getConstructor()
                                .newInstance();
                    }

                    vendorPushConfigCallback = vendorConfigCallback;
                    HuaWeiConfigModel huaWeiConfigModel = null;
                    if (vendorPushConfigCallback != null) {
                        huaWeiConfigModel = vendorPushConfigCallback.onHuaWei(context);
                    }

                    if (huaWeiConfigModel == null) {
                        // Reads the app id through
                        // AGConnectInstance.getInstance().getOptions().getString("appid") by
                        // reflection instead of manifest metadata. A missing method surfaces as
                        // NoSuchMethodException, and an error inside the call as
                        // InvocationTargetException; both are caught below.
                        Object agConnectInstanceObj = AGConnectInstance.class.getMethod("getInstance").invoke(null);
                        Object agConnectOptionsObj = AGConnectInstance.class.getDeclaredMethod("getOptions").invoke(agConnectInstanceObj);
                        String appId = (String) AGConnectOptions.class.getDeclaredMethod("getString", String.class)
                            .invoke(agConnectOptionsObj, "appid");
                        // Only an app id is needed here, and registerPush gets null when it is
                        // absent.
                        if (appId != null) {
                            huaWeiConfigModel = new HuaWeiConfigModel();
                            huaWeiConfigModel.setAppId(appId);
                            vendorClient.registerPush(context, huaWeiConfigModel);
                        }
                        else {
                            vendorClient.registerPush(context, huaWeiConfigModel);
                        }
                    }
                    else {
                        vendorClient.registerPush(context, huaWeiConfigModel);
                    }
                    break;
                case MEIZU:
                    if (vendorClient == null) {
                        vendorClient = (UVendorPushClient) Class.forName("com.sydezo.upush.android.sdk.meizu.PushClient")
                                .getConstructor()
                                .newInstance();
                    }
                    vendorPushConfigCallback = vendorConfigCallback;
                    MeizuConfigModel meizuConfigModel = vendorPushConfigCallback != null ? vendorPushConfigCallback.onMeizu(context) : null;
                    if (meizuConfigModel == null) {
                        ApplicationInfo packageInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = packageInfo.metaData;
                        String appId = StringUtil.getBundleString(bundle, "com.meizu.cloud.pushsdk.app_id");
                        String appKey = StringUtil.getBundleString(bundle, "com.meizu.cloud.pushsdk.api_key");
                        if (appKey != null && appId != null) {
                            meizuConfigModel = new MeizuConfigModel();
                            meizuConfigModel.setAppId(appId);
                            meizuConfigModel.setAppKey(appKey);
                            vendorClient.registerPush(context, meizuConfigModel);
                        }
                        else {
                            vendorClient.registerPush(context, meizuConfigModel);
                        }
                    }
                    else {
                        vendorClient.registerPush(context, meizuConfigModel);
                    }
                    break;
                case HONOR:
                    if (vendorClient == null) {
                        successCode = com.sydezo.upush.android.sdk.honor.PushClient.SUCCESS_CODE;
                        vendorClient = (UVendorPushClient) com.sydezo.upush.android.sdk.honor.PushClient.class
                                .getConstructor()
                                .newInstance();
                    }
                    vendorPushConfigCallback = vendorConfigCallback;
                    HonorConfigModel honorConfigModel = vendorPushConfigCallback != null ? vendorPushConfigCallback.onHonor(context) : null;
                    if (honorConfigModel == null) {
                        ApplicationInfo packageInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = packageInfo.metaData;
                        String appId = StringUtil.getBundleString(bundle, "com.hihonor.push.app_id");
                        // Only an app id is read for this case, unlike the cases that require two
                        // keys.
                        if (appId != null) {
                            honorConfigModel = new HonorConfigModel();
                            honorConfigModel.setAppId(appId);
                            vendorClient.registerPush(context, honorConfigModel);
                        }
                        else {
                            vendorClient.registerPush(context, honorConfigModel);
                        }
                    }
                    else {
                        vendorClient.registerPush(context, honorConfigModel);
                    }
                    break;
                default:
                    // Every push type without its own case lands here, and the client is loaded by
                    // class name.
                    if (vendorClient == null) {
                        vendorClient = (UVendorPushClient) Class.forName("com.sydezo.upush.android.sdk.fcm.PushClient")
                                .getConstructor()
                                .newInstance();
                    }
                    vendorPushConfigCallback = vendorConfigCallback;
                    FcmConfigModel fcm = vendorPushConfigCallback != null ? vendorPushConfigCallback.onFcm(context) : null;
                    if (fcm == null) {
                        // Play services are checked by reflection, so without that library the
                        // lookup throws ClassNotFoundException and registration is skipped.
                        Class<?> googleAPIClass = Class.forName("com.google.android.gms.common.GoogleApiAvailabilityLight");
                        Object googleAPIObject = googleAPIClass.getMethod("getInstance").invoke(null);
                        Integer phoneState = (Integer)googleAPIClass.getDeclaredMethod("isGooglePlayServicesAvailable", Context.class).invoke(googleAPIObject, context);
                        // 0 means Google Play services are available
                        if (phoneState == 0){
                            // Availability alone produces an empty FcmConfigModel; when services
                            // are unavailable, registerPush gets the null fcm in the branch below.
                            vendorClient.registerPush(context, new FcmConfigModel());
                        }
                        else {
                            vendorClient.registerPush(context, fcm);
                        }
                    }
                    else {
                        vendorClient.registerPush(context, fcm);
                    }
                    break;
            }

        }catch(ClassNotFoundException classNotFoundException) {
            // vendorClient is assigned before the credential lookup, so it can stay set even when
            // an exception here means registration never happened.
            classNotFoundException.printStackTrace();
        }
        catch(NoSuchMethodException noSuchMethodException) {
            noSuchMethodException.printStackTrace();
        }
        catch (InstantiationException instantiationException) {
            instantiationException.printStackTrace();
        }
        catch (IllegalAccessException illegalAccessException) {
            illegalAccessException.printStackTrace();
        }
        catch (InvocationTargetException invocationTargetException) {
            invocationTargetException.printStackTrace();
        }
        catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * userId reaches the service as the userId extra of the bind-user request.
     */
    public void bindUser(Context context, final String userId) {
        startUPushService(context, "com.sydezo.upush.android.sdk.service.BIND_USER_ACTION", (Intent intent) -> putUserId(userId, intent));
    }

    private static void putUserId(String userId, Intent intent) {
        intent.putExtra("userId", userId);
    }

    /**
     * thirdPartyType is updated before the request is sent, so getThirdPartyType reports the
     * latest requested type, not a result confirmed by the service.
     */
    public void bindThirdPartyPush(Context context, final int tpType, final String tpToken) {
        thirdPartyType = tpType;
        startUPushService(context, "com.sydezo.upush.android.sdk.service.BIND_THIRD_PARTY_PUSH_ACTION", (Intent intent) -> putThirdPartyExtras(tpType, tpToken, intent));
    }

    private static void putThirdPartyExtras(int tpType, String tpToken, Intent intent) {
        intent.putExtra("tpType", tpType);
        intent.putExtra("tpToken", tpToken);
    }

    /**
     * Set by bindThirdPartyPush and reset to 0 by bindDefaultThirdPartyPush.
     */
    public Integer thirdPartyType = 0;

    public Integer getThirdPartyType() {
        return thirdPartyType;
    }

    /**
     * Meant for the activity a notification opens. It requests a reconnect, starts the main class
     * and reports the click, then finishes the activity. A local message arrives in the umessage
     * extra and is reported at once. Otherwise the msgId extra is resolved on a new thread,
     * because the store lookup waits. Throws ClassNotFoundException when the main class name does
     * not resolve.
     */
    public void handleNotificationClick(Activity activity) throws ClassNotFoundException {
        Context context = activity;
        // The reconnect is requested even when the intent turns out to be null.
        requestReconnect(context);
        Intent launchIntent = activity.getIntent();
        if (launchIntent == null) {
            ULog.d(LOG_TAG, "Notification clicked intent is null");
            return;
        } else {
            String mainClassName = AppUtil.getMainClass(context);
            Intent intent = new Intent(context, Class.forName(mainClassName));
            // NEW_TASK is needed to start from a finishing activity's context into its own task;
            // SINGLE_TOP reuses the main activity if it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            UMessage msg = launchIntent.getParcelableExtra("umessage");
            if (msg != null) {
                ULog.d(LOG_TAG, "messageLocalNotificationClickedHandle", msg.toString());
                try {
                    // An exception from the broadcast is only printed, so the activity still
                    // finishes.
                    BroadcastSender.sendUPushEvent(context, "com.sydezo.upush.android.sdk.broadcast.REMOTE_NOTIFICATION_CLICKED", (Intent i) -> putMessageExtras(msg, i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                final String msgId = launchIntent.getStringExtra("msgId");
                ULog.d(LOG_TAG, "msgId:", msgId);
                // context is the activity itself, and the thread keeps that reference while the
                // lookup waits after finish.
                new Thread(() -> {
                    handleRemoteClick(context, msgId);
                }).start();

            }
            // Runs in both branches, even while the remote lookup thread is still working.
            activity.finish();
        }
    }

    /**
     * Extras for a local click: remote is false, and msgId is taken from the message itself.
     */
    private static void putMessageExtras(UMessage msg, Intent i) {
        i.putExtra("umessage", msg);
        i.putExtra("msgId", msg.getMsgId());
        i.putExtra("remote", false);
    }

    /**
     * Waits for the message in the offline store, passing 1000 and 30 as the wait arguments, and
     * then clears the cache whether or not the message was found. A found payload is parsed into a
     * UMessage and sent with remote=true. If nothing is found, only the id is sent.
     */
    private static void handleRemoteClick(Context context, String msgId) {
        OfflineMessageStore store = new OfflineMessageStore(context);
        MessageEntity messageEntity = store.waitForMessage(msgId, 1000, 30);
        store.clearCache();
        if (messageEntity != null) {
            ULog.d(LOG_TAG, "click remote msg: ", messageEntity.getPayload());
            UMessage msg = StringUtil.messageFromJsonStr(messageEntity.getPayload());
            BroadcastSender.sendUPushEvent(context, "com.sydezo.upush.android.sdk.broadcast.REMOTE_NOTIFICATION_CLICKED", (Intent i) -> putRemoteMessageExtras(msg, msgId, i));
        } else {
            BroadcastSender.sendUPushEvent(context, "com.sydezo.upush.android.sdk.broadcast.REMOTE_NOTIFICATION_CLICKED", (Intent i) -> putRemoteMsgId(msgId, i));
        }
    }

    /**
     * Remote counterpart of putMessageExtras: msgId is the id the click carried, not one read from
     * the parsed message.
     */
    private static void putRemoteMessageExtras(UMessage msg, String msgId, Intent i) {
        i.putExtra("umessage", msg);
        i.putExtra("msgId", msgId);
        i.putExtra("remote", true);
    }

    /**
     * Placeholder extras that go with the reset of thirdPartyType to 0.
     */
    private static void putDefaultThirdPartyExtras(Intent intent) {
        intent.putExtra("tpType", 0);
        intent.putExtra("tpToken", "none");
    }

}
