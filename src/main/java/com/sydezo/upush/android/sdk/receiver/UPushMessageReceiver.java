/*
 * Abstract receiver for push events that an app subclasses to supply the UPushIntentHandle
 * callbacks. onReceive accepts only the app's own "<packageName>.UPushApiEvent" action. It reads
 * the event name from the "actionEventName" extra and routes the intent to the matching
 * PushIntentDispatcher handler, passing itself as the handle. Handlers that need stored state also
 * get a PreferenceHelper, which is created lazily once per receiver instance. The context of the
 * latest delivery is kept for subclasses through getContext.
 */
package com.sydezo.upush.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sydezo.upush.android.sdk.common.PreferenceHelper;
import com.sydezo.upush.android.sdk.core.PushIntentDispatcher;
import com.sydezo.upush.android.sdk.core.UPushIntentHandle;

/**
 * 作为消息接收器
 */
public abstract class UPushMessageReceiver extends BroadcastReceiver implements UPushIntentHandle {

    private static final String tag = UPushMessageReceiver.class.toString();

    /**
     * Created on first use by getSp and then reused for every later event on this instance.
     */
    private PreferenceHelper mSp = null;

    /**
     * Holds the context of the most recent onReceive. It is null until the first delivery.
     */
    private Context context;

    private PreferenceHelper getSp(Context context){
        if(mSp == null){
            mSp = new PreferenceHelper(context);
        }
        return mSp;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        String action = intent.getAction();

        Log.i(tag, action);

        // Example: for the package com.example.app, the only accepted action is
        // com.example.app.UPushApiEvent. Anything else is logged and dropped.
        String broadcast = context.getPackageName() + ".UPushApiEvent";
        if (!broadcast.equals(action)) {
            Log.e(tag, "invalid broadcast " + action);
            return;
        }

        // The event name has to be present, because the switch below needs a non-null string.
        String actionEvent = intent.getStringExtra("actionEventName");

        Log.i(tag, actionEvent);

        switch (actionEvent) {
            // remote notification message
            case "com.sydezo.upush.android.sdk.broadcast.REMOTE_NOTIFICATION": {
                PushIntentDispatcher.handlePush(context, intent,this);
                break;
            }
            //the result of binding the user
            case "com.sydezo.upush.android.sdk.broadcast.BIND_USER_STATUS":{
                PushIntentDispatcher.handleBindUser(context,intent,this);
                break;
            }
            //the result of binding the vendor push
            case "com.sydezo.upush.android.sdk.broadcast.BIND_VENDOR_STATUS":{
                PushIntentDispatcher.handleBindVendorPush(context,intent,this);
                break;
            }
            // push has been revoked
            case "com.sydezo.upush.android.sdk.broadcast.REVOKE_NOTIFICATION": {
                PushIntentDispatcher.handleRevoke(context, intent,this);
                break;
            }
            // notification clicked
            case "com.sydezo.upush.android.sdk.broadcast.REMOTE_NOTIFICATION_CLICKED": {
                PushIntentDispatcher.handleNotificationClicked(context, intent,this);
                break;
            }
            // push connect status changed.
            case "com.sydezo.upush.android.sdk.broadcast.STATUS_CHANGED": {
                // Status, token, unregister and another-device events also need stored
                // preferences, so these cases pass the lazy helper.
                PushIntentDispatcher.handleStatus(context, intent,this,getSp(context));
                break;
            }
            //push token ready
            case "com.sydezo.upush.android.sdk.broadcast.GET_UPUSH_TOKEN": {
                PushIntentDispatcher.handlePushToken(context, intent,this,getSp(context));
                break;
            }
            //unregistered
            case "com.sydezo.upush.android.sdk.broadcast.HAS_UNREGISTER": {
                PushIntentDispatcher.handleUnregister(this,getSp(context));
                break;
            }
            case "com.sydezo.upush.android.sdk.broadcast.REG_ON_ANOTHER_DEVICE":{
                PushIntentDispatcher.handleRegisteredOnAnotherDevice(context,intent,this,getSp(context));
                break;
            }
            // Event names not listed here are ignored without logging.
            default:
                break;
        }
    }
    /**
     * Returns the context from the last delivery, or null if no event has arrived yet.
     */
    public Context getContext(){
        return context;
    }
}
