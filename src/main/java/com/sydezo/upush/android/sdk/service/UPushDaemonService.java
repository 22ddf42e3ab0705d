/*
 * Foreground keep-alive service that binds to UPushService and restarts it if that binding drops.
 * Each start command binds again and shows the daemon notification through UPushService, using a
 * fixed id derived from the class name. The connection callback restarts and rebinds the push
 * service when it disconnects, and shows the notification again when it connects. Its binder
 * implements the push AIDL interface but returns a fixed status and token rather than real state.
 * The binding is released in onDestroy.
 */
package com.sydezo.upush.android.sdk.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.sydezo.upush.android.sdk.UPushServiceAidl;
import com.sydezo.upush.android.sdk.common.ServiceStarter;

/**
 * 前台守护服务（保活）
 */
public class UPushDaemonService extends Service {

    /**
     * On disconnect, this starts UPushService explicitly and then rebinds, so the binding is
     * restored together with the service. BIND_ABOVE_CLIENT ranks the bound service above this
     * one.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Intent intent = new Intent(UPushDaemonService.this,UPushService.class);
            ServiceStarter.start(UPushDaemonService.this,intent);
            //尝试重新拉起服务
            UPushDaemonService.this.bindService(new Intent(UPushDaemonService.this, UPushService.class), connection, Context.BIND_ABOVE_CLIENT);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            showNotification();
        }
    };
    private static final String LOG_TAG = UPushDaemonService.class.toString();
    private DaemonBinder binder = null;

    /**
     * Taking the absolute value of the class-name hash gives the same notification id on every
     * run, so repeated calls update one notification.
     */
    private static final int notificationId = Math.abs(LOG_TAG.hashCode());

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new DaemonBinder();
    }

    @Override
    public void onDestroy() {
        // Releases the binding made in onStartCommand before the service is torn down.
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bindService(new Intent(UPushDaemonService.this, UPushService.class), connection, Context.BIND_ABOVE_CLIENT);
        showNotification();
        // START_STICKY asks the system to recreate the service after it is killed, which runs the
        // bind and notification steps again.
        return START_STICKY;
    }

    private void showNotification() {
        //启动前台服务
        UPushService.showDaemonNotification(this,notificationId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Clients that bind here get status -1 and a null token, not the push service's real values.
     */
    private final class DaemonBinder extends UPushServiceAidl.Stub {

        @Override
        public int getStatus() {
            return -1;
        }

        @Override
        public String getPushToken() {
            return null;
        }
    }

}
