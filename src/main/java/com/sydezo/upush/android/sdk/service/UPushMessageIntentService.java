/*
 * Deprecated service-based alternative to UPushMessageReceiver that apps subclass to supply the
 * UPushIntentHandle callbacks. Each start command first shows the daemon notification, then queues
 * the intent. The worker thread then routes the intent by its action to the matching
 * PushIntentDispatcher handler. It routes by the intent action itself, unlike the receiver, which
 * reads an extra. The PreferenceHelper is built in onCreate, so it exists before any intent is
 * handled, and it is passed to the status, token, unregister and another-device handlers.
 */
package com.sydezo.upush.android.sdk.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.sydezo.upush.android.sdk.common.PreferenceHelper;
import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.core.PushIntentDispatcher;
import com.sydezo.upush.android.sdk.core.UPushIntentHandle;

/**
 * 作为消息接收器
 */
@Deprecated
public abstract class UPushMessageIntentService extends IntentService implements UPushIntentHandle {

    private static final String LOG_TAG = UPushMessageIntentService.class.toString();

    /**
     * Assigned in onCreate, which always runs before onHandleIntent, so the handlers never see it
     * as null.
     */
    private PreferenceHelper sp = null;

    /**
     * The string passed to super names the IntentService worker thread.
     */
    public UPushMessageIntentService() {
        super("upush2 intent service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ULog.d("onCreate");

        sp = new PreferenceHelper(getApplicationContext());
    }

    /**
     * Intents are handled one at a time on the worker thread. A null intent or a null action is
     * skipped.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        ULog.d(LOG_TAG, "action:", action);
        if (action == null) {
            return;
        }

        // The action string here is the event name itself, with no package-scoped wrapper action.
        switch (action) {
            // remote notification message
            case "com.sydezo.upush.android.sdk.broadcast.REMOTE_NOTIFICATION": {
                PushIntentDispatcher.handlePush(this, intent,this);
                break;
            }
            //the result of binding the user
            case "com.sydezo.upush.android.sdk.broadcast.BIND_USER_STATUS":{
                PushIntentDispatcher.handleBindUser(this,intent,this);
                break;
            }
            //the result of binding the vendor push
            case "com.sydezo.upush.android.sdk.broadcast.BIND_VENDOR_STATUS":{
                PushIntentDispatcher.handleBindVendorPush(this,intent,this);
                break;
            }
            // push has been revoked
            case "com.sydezo.upush.android.sdk.broadcast.REVOKE_NOTIFICATION": {
                PushIntentDispatcher.handleRevoke(this, intent,this);
                break;
            }
            // notification clicked
            case "com.sydezo.upush.android.sdk.broadcast.REMOTE_NOTIFICATION_CLICKED": {
                PushIntentDispatcher.handleNotificationClicked(this, intent,this);
                break;
            }
            // push connect status changed.
            case "com.sydezo.upush.android.sdk.broadcast.STATUS_CHANGED": {
                PushIntentDispatcher.handleStatus(this, intent,this,sp);
                break;
            }
            //push token ready
            case "com.sydezo.upush.android.sdk.broadcast.GET_UPUSH_TOKEN": {
                PushIntentDispatcher.handlePushToken(this, intent,this,sp);
                break;
            }
            //unregistered
            case "com.sydezo.upush.android.sdk.broadcast.HAS_UNREGISTER": {
                PushIntentDispatcher.handleUnregister(this,sp);
                break;
            }
            case "com.sydezo.upush.android.sdk.broadcast.REG_ON_ANOTHER_DEVICE":{
                PushIntentDispatcher.handleRegisteredOnAnotherDevice(this,intent,this,sp);
                break;
            }
            // Unknown actions are ignored.
            default:
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is shown before super queues the intent, so it appears for every start
        // command.
        UPushService.showDaemonNotification(this);
        ULog.d(LOG_TAG, "showDaemonNotification2");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only delegates. The worker thread stops when the queue is empty.
        super.onDestroy();
    }
}
