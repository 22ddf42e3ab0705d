/*
 * Runs one RTC call session as a started and bound Android service, holding a one-to-one call in
 * callContext and/or a multi-party conversation in convoContext, both read from the start intent's
 * "call" and "convo" bundles. onStartCommand prepares the RTC client and, on API 26+, promotes the
 * service to the foreground. Bound UI components use CallBinder to open the camera, keep per-user
 * PeerSlots, switch the speaker and show floating windows. Signalling events arrive as unexported
 * "uya_call_" broadcasts, and CallReceiver sends each to a private handler that updates status
 * text or membership, or schedules shutdown. The shared floatWindow field is hidden, dismissed and
 * nulled before stopSelf, often after a one-second delay. onDestroy then releases sounds, sensors
 * and the RTC client and broadcasts status 3.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.sydezo.uprtc.android.sdk.UCameraPreview;
import com.sydezo.uprtc.android.sdk.UPRTCClient;
import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uprtc.android.sdk.model.UCameraInfo;
import com.sydezo.uprtc.android.sdk.model.URtpEncodingParameters;
import com.sydezo.uya.capacitor.common.AudioPlayProximitySensor;
import com.sydezo.uya.capacitor.common.utils.CallSoundUtils;
import com.sydezo.uya.capacitor.common.utils.DeviceUtils;
import com.sydezo.uya.capacitor.uprtc.plugin.R;
import com.sydezo.uya.capacitor.uprtc.plugin.RTCMainActivity;
import com.sydezo.uya.capacitor.uprtc.plugin.model.CallContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.ConvoContext;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;
import com.sydezo.uya.capacitor.uprtc.plugin.model.UserModel;
import com.sydezo.uya.capacitor.uprtc.plugin.widgets.FloatAudioWindow;
import com.sydezo.uya.capacitor.uprtc.plugin.widgets.FloatCallWidget;
import com.sydezo.uya.capacitor.uprtc.plugin.widgets.FloatConvoWidget;
import com.sydezo.uya.capacitor.uprtc.plugin.widgets.FloatWindow;
import com.sydezo.uya.capacitor.uprtc.plugin.widgets.FloatShareWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.call.CallClient;

import app.call2.CameraSelector2;
import app.call2.HangupTimer;
import app.call2.MemberRemovalTimer;

import org.json.JSONException;
import org.json.JSONObject;

public class CallService extends Service {
    private final static String TAG = CallService.class.toString();
    /**
     * Derived from the class name's hash, so the id is the same on every run and is the one used
     * by startForeground.
     */
    private final static int NOTIFICATION_ID = Math.abs(TAG.hashCode());
    /**
     * Set through the binder; when non-null, openLocalCamera renders into it instead of picking a
     * camera by facing, and stopCallService closes it.
     */
    protected UCameraPreview cameraPreview;
    /**
     * One binder instance is returned from every onBind and also handed to the floating windows
     * and the removal timer, so all of them read and change the same service state.
     */
    private final CallBinder binder = new CallBinder();
    private CallClient callClient;
    protected UPRTCClient rtcClient = null;
    private CallReceiver callReceiver;
    private AudioPlayProximitySensor proximitySensor = null;
    /**
     * Both contexts stay null until a start intent carries them, and most handlers branch on which
     * one is non-null to choose one-to-one or multi-party behaviour.
     */
    private CallContext callContext = null;
    private ConvoContext convoContext = null;
    /**
     * Null whenever no floating window is shown; several signalling handlers change the UI or stop
     * the service only while it is non-null.
     */
    private FloatWindow floatWindow = null;
    /**
     * Restored from the active context in resumeFloatWindow and written back to it in
     * applySpeakerSetting.
     */
    private boolean loudspeakerOpen = false;//通话时是否开启扬声器
    private int count = 0;
    /**
     * Keyed by user id; binder addMembers skips ids already present, so each id maps to at most
     * one slot.
     */
    protected Map<String, PeerSlot> peerSlots = new HashMap<String, PeerSlot>();
    private MemberRemovalTimer memberRemovalTimer = null;

    // 获取初始通话状态描述
    private String getCallStatusText() {
        // 单人呼叫，按通话类型显示
        if (callContext != null) {
            // Call kind 1 is treated as a voice call; any other value is shown as a video call.
            if (callContext.getCallKind() == 1) {
                return "语音通话中";
            } else {
                return "视频通话中";
            }
        }
        // When both contexts are set, the one-to-one text wins because it is checked first.
        if (convoContext != null) {
            return "多人通话中";
        }
        return "通话中";
    }

    /**
     * The notification title is the other party's name for a one-to-one call, the room name for a
     * conversation, or a generic fallback.
     */
    private String getCallTitle() {
        if (callContext != null) {
            return callContext.other().getName();
        }
        if (convoContext != null) {
            return convoContext.getRoomName();
        }
        return "通话";
    }

    // 处理添加成员
    private void addMembers(ArrayList<UserModel> users) {
        // For a conversation with status 1 and role 2, users go straight into the members list and
        // get no PeerSlot. Otherwise they go through binder addMembers, which skips duplicates,
        // but only while a floating window exists. Nothing happens without a conversation.
        if (convoContext != null) {
            if (convoContext.getStatus() == 1 &&
                    convoContext.getRole() == 2) {
                // Locks on the members list object itself, so other code reading this list must
                // lock the same object to see consistent contents.
                synchronized (convoContext.getMembers()) {
                    for (UserModel user : users) {
                        convoContext.getMembers().add(user);
                    }
                }
            } else if (floatWindow != null) {
                binder.addMembers(users);
            }
        }
    }

    /**
     * Cancels the pending auto-hangup and the outgoing ring tone before joining, so neither fires
     * after the peer answers. It then joins with the caller's user id and tells signalling that
     * the call started.
     */
    private void joinRoom() {
        HangupTimer.cancelHangup();
        CallSoundUtils.stopDudu();
        if (callContext != null) {
            rtcClient.joinRoom(
                    callContext.getServerUrl(),
                    callContext.getRoomId(),
                    callContext.getCaller().getUserId());
            callClient.startCall(callContext.getCallId(), null);
        }
    }

    /**
     * A failed member is removed only while a floating window is shown; otherwise the event is
     * ignored.
     */
    private void removeMember(String userId) {
        if (floatWindow != null) {
            binder.removeMembers(Collections.singletonList(userId));
        }
    }

    // 处理双方挂断
    private void onHangup() {
        // Acts only for a one-to-one call with a floating window; the status text depends on
        // whether the RTC client had joined the room.
        if (floatWindow != null && callContext != null) {
            floatWindow.setStatusText(rtcClient.isJoined() ? "通话结束" : "未接通");
            // The sharing path stops the screen share, finishes the share widget's activity and
            // dismisses the window after one second without stopping the service. The cast relies
            // on startShareDesktop having installed a FloatShareWidget for one-to-one calls.
            if (callContext.isDesktopSharing()) {
                rtcClient.stopShareScreen();
                callContext.setFloatWin(false);
                FloatShareWidget shareWidget = (FloatShareWidget) floatWindow;
                shareWidget.getActivity().finish();
                new Handler().postDelayed(this::dismissFloatWindow, 1000);
            } else {
                // Status 4 marks the call as over, and the service then stops one second later
                // through finishCall.
                callContext.setStatus(4);
                scheduleStopSelf();
            }
        }
    }

    /**
     * 处理对方取消呼叫
     */
    private void onCallerCancel() {
        // Has the same precondition as onHangup: without a floating window, the cancel only
        // changes nothing.
        if (floatWindow != null && callContext != null) {
            callContext.setStatus(4);
            floatWindow.setStatusText("对方取消");
            scheduleStopSelf();
        }
    }

    /**
     * 处理被叫方拒绝接听
     *
     * @param userId 拒绝接听的用户
     */
    private void onRefuse(String userId) {
        // For a one-to-one call, the hangup timer and ring tone stop whatever the window state is,
        // while the busy text and shutdown need a floating window.
        if (callContext != null) {
            HangupTimer.cancelHangup();
            CallSoundUtils.stopDudu();
            if (floatWindow != null) {
                floatWindow.setStatusText("对方忙");
                scheduleStopSelf();
            }
        }
        // A refusal from the user's own id is ignored. Because && binds tighter than ||, removal
        // runs when (status is 1 and role is 2) or a floating window exists.
        if (convoContext != null && !convoContext.getUserId().equals(userId)) {
            if (convoContext.getStatus() == 1 && convoContext.getRole() == 2 || floatWindow != null) {
                synchronized (convoContext.getMembers()) {
                    binder.removeMembers(Collections.singletonList(userId));
                }
            }
        }
    }

    /**
     * Only on API 26 and above does this create a silent, low-importance channel and call
     * startForeground; on older versions the method returns at once.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "uya_rtc_call";
            NotificationChannel channel = new NotificationChannel(
                    id,
                    getResources().getString(R.string.uprtc_call_notification_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setSound(null, null);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(this, id);
        } else {
            builder = new Notification.Builder(this);
        }
        // Tapping the notification opens RTCMainActivity. SINGLE_TOP reuses an instance already on
        // top, and NEW_TASK is needed because the start comes from a service context.
        Intent notificationIntent = new Intent(this, RTCMainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and above.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentTitle(getCallTitle())
                .setContentText(getCallStatusText())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setSound(null)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round))
                .setSmallIcon(R.mipmap.ic_launcher);
        Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The SDK is set up once per process, since it is skipped when the peer connection factory
     * exists, and the client once per service. Repeated start commands therefore reuse both.
     */
    private void initRtc() {
        if (UPRTCClient.getPeerConnectionFactory() == null) {
            UPRTCClient.logEnable(true);
            UPRTCClient.init(this, "YOUR_APP_ID", "YOUR_APP_SECRET");
        }
        if (rtcClient == null) {
            rtcClient = new UPRTCClient(this);
        }
    }

    /**
     * Same teardown as dismissFloatWindow, plus stopSelf, which leads to onDestroy.
     */
    private void finishCall() {
        if (floatWindow != null) {
            floatWindow.hide();
            floatWindow.dismiss();
            floatWindow = null;
        }
        stopSelf();
    }

    /**
     * Expects a non-null client; nulling it makes later checks in onDestroy see that no client
     * exists.
     */
    private void disposeRtc() {
        rtcClient.dispose();
        rtcClient = null;
    }

    private void dismissFloatWindow() {
        if (floatWindow != null) {
            floatWindow.hide();
            floatWindow.dismiss();
            floatWindow = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The no-argument Handler binds to the thread running onCreate, which is the main thread
        // for a service.
        callClient = new CallClient(this, new Handler());
        // 注册广播接收器
        callReceiver = new CallReceiver();
        // Every action shares the "uya_call_" prefix, which CallReceiver removes before it
        // dispatches.
        IntentFilter filter = new IntentFilter();
        filter.addAction("uya_call_" + "answer");
        filter.addAction("uya_call_" + "refuse");
        filter.addAction("uya_call_" + "missCall");
        filter.addAction("uya_call_" + "hangup");
        filter.addAction("uya_call_" + "stopShareDesktop");
        filter.addAction("uya_call_" + "add");
        filter.addAction("uya_call_" + "error");
        // Not exported, so only broadcasts from this app arrive; the share notification sets its
        // package so it still matches.
        ContextCompat.registerReceiver(this, callReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        stopForeground(true);
        unregisterReceiver(callReceiver);
        CallSoundUtils.stopDudu();
        CallSoundUtils.stopRingAndVibrator();
        if (memberRemovalTimer != null) {
            memberRemovalTimer.cancel();
        }
        if (proximitySensor != null) {
            proximitySensor.stop();
        }
        // If the room was never joined, the camera is closed and the client disposed at once. If
        // it was joined, exitRoom runs first and disposal is delayed by one second.
        if (rtcClient != null && !rtcClient.isJoined()) {
            rtcClient.closeCamera();
            disposeRtc();
        } else if (rtcClient != null) {
            rtcClient.exitRoom();
            new Handler().postDelayed(this::disposeRtc, 1000);
        }
        // A service that never received a context sends no end-of-call broadcast.
        if (callContext == null && convoContext == null) {
            return;
        }
        // 发送结束通话的广播
        Intent broadcast = new Intent("UYA_onCallStatusChanged");
        // The conversation's call id is preferred when present, and status 3 reports the call as
        // ended to listeners.
        broadcast.putExtra("callId", convoContext == null ? callContext.getCallId() : convoContext.getCallId());
        broadcast.putExtra("status", 3);
        sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand " + flags + " " + startId);
        // With START_STICKY, a system restart delivers a null intent, so the contexts stay as they
        // are and no foreground notification is posted.
        if (intent != null) {
            initRtc();
            Bundle bundle = intent.getBundleExtra("call");
            if (bundle != null) {
                // A later start replaces a context only when it carries the matching bundle.
                callContext = bundle.getParcelable("callContext");
                Log.d(TAG, callContext.toString());
            }
            bundle = intent.getBundleExtra("convo");
            if (bundle != null) {
                convoContext = bundle.getParcelable("convoContext");
            }
            startForegroundNotification();
        }
        return START_STICKY;
    }

    /**
     * Waiting one second before finishCall keeps the status text just set on screen briefly. The
     * Handler posts to the caller's looper, so it must be called on a looper thread.
     */
    private void scheduleStopSelf() {
        new Handler().postDelayed(this::finishCall, 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Gives bound clients direct references to the service's fields, so changes made through it
     * are seen by the service handlers.
     */
    public class CallBinder extends Binder {

        /**
         * @return 通话的上下文
         */
        public CallContext getCallContext() {
            return callContext;
        }

        /**
         * @return 会议通话的上下文
         */
        public ConvoContext getConvoContext() {
            return convoContext;

        }

        /**
         * @return 本地视频预览
         */
        public UCameraPreview getCameraPreview() {
            return cameraPreview;
        }

        /**
         * 设置本地视频预览
         *
         * @param cameraPreview 本地视频预览
         */
        public void setCameraPreview(UCameraPreview cameraPreview) {
            CallService.this.cameraPreview = cameraPreview;
        }

        /**
         * 打开本地视频
         */
        public UPRTCPeerTrack openLocalCamera(Context context) {
            // 判断视频通话，视频编码的参数
            String codecType = "";
            // codecType ends as the mime type of the last entry scanned, while codecInfo is set
            // only for VP8. Example: [h264, vp8] gives vp8 and its entry; [h264] alone gives
            // codecType h264 with an empty codecInfo.
            String codecInfo = "";
            try {
                String[] codecCaps = getRtcClient().getCodecCapability();
                for (String info : codecCaps) {
                    JSONObject infoObj = new JSONObject(info);
                    if (infoObj.has("mimeType")) {
                        codecType = infoObj.getString("mimeType").toLowerCase();
                        if (("video/vp8").equals(codecType)) {
                            codecInfo = info;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed JSON entry stops the scan, keeping whatever was found before it.
                e.printStackTrace();
            }
            List<URtpEncodingParameters> encodingParamsList = null;
            // The two-layer encodings are built only for VP8 or H.264 and only above API 30;
            // otherwise null is passed to openCamera.
            if ((("video/vp8").equals(codecType) || ("video/h264").equals(codecType)) &&
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                encodingParamsList = new ArrayList<>();
                // The defaults of 500 kbps and 1 Mbps are replaced by the context values; the
                // conversation is checked last, so it wins when both exist.
                Integer minBitrate = 500000;
                Integer maxBitrate = 1000000;
                if (callContext != null) {
                    maxBitrate = callContext.getMaxBitrate();
                    minBitrate = callContext.getMinBitrate();
                }
                if (convoContext != null) {
                    maxBitrate = convoContext.getMaxBitrate();
                    minBitrate = convoContext.getMinBitrate();
                }
                // The low layer uses the minimum bitrate at half resolution, so a 640x360 capture
                // sends 320x180. The high layer uses the maximum bitrate at full size.
                URtpEncodingParameters paramLow = new URtpEncodingParameters();
                paramLow.setMaxBitrateBps(minBitrate);
                paramLow.setScaleResolutionDownBy(2d);
                encodingParamsList.add(paramLow);

                URtpEncodingParameters paramHigh = new URtpEncodingParameters();
                paramHigh.setMaxBitrateBps(maxBitrate);
                paramHigh.setScaleResolutionDownBy(1d);
                encodingParamsList.add(paramHigh);
            }
            UPRTCPeerTrack track;
            // Without a preview, one of the two contexts must be set so the front or back camera
            // choice can be read; the conversation's choice is preferred.
            if (cameraPreview != null) {
                track = getRtcClient().openCamera(context, cameraPreview, codecInfo, null, encodingParamsList);
            } else {
                // 按前后置设置选择摄像头，使用 640X360 的分辨率
                UCameraInfo cameraInfo = CameraSelector2.selectCamera(
                        context,
                        convoContext != null ? convoContext.isFront() : callContext.isFront(),
                        640, 360);
                track = getRtcClient().openCamera(context, cameraInfo, codecInfo, null, encodingParamsList);
            }
            return track;
        }

        /**
         * Created lazily and shared; onDestroy stops it if it exists.
         */
        public AudioPlayProximitySensor getProximitySensor() {
            if (proximitySensor == null) {
                proximitySensor = new AudioPlayProximitySensor();
            }
            return proximitySensor;
        }

        public UPRTCClient getRtcClient() {
            return rtcClient;
        }

        /**
         * @return 获取自己的时隙信息
         */
        public PeerSlot getMySlot() {
            // Returns null when no context is set or when the user's slot has not been put into
            // peerSlots yet.
            if (callContext != null) {
                return getPeerSlots().get(callContext.me().getUserId());
            } else if (convoContext != null) {
                return getPeerSlots().get(convoContext.getUserId());
            } else {
                return null;
            }
        }

        /**
         * 获取成员的时隙信息
         *
         * @param userId 成员id
         * @return 时隙信息
         */
        public PeerSlot getPeerSlot(String userId) {
            return getPeerSlots().get(userId);
        }

        /**
         * @return 获取所有成员时隙信息
         */
        public Map<String, PeerSlot> getPeerSlots() {
            return peerSlots;
        }

        /**
         * 按当前设置切换扬声器或听筒
         *
         * @param ctx 上下文
         */
        public void applySpeakerSetting(Context ctx) {
            // In the earpiece case the speaker is switched on and then off, not only off. The flag
            // is copied into the context so resumeFloatWindow can restore it later.
            if (loudspeakerOpen) {
                DeviceUtils.switchSpeaker(ctx, true);//打开扬声器
            } else {
                DeviceUtils.switchSpeaker(ctx, true);//打开扬声器
                DeviceUtils.switchSpeaker(ctx, false);//关闭扬声器
            }
            if (callContext != null) {
                callContext.setLoudspeakerOpen(loudspeakerOpen);
            }
            if (convoContext != null) {
                convoContext.setLoudspeakerOpen(loudspeakerOpen);
            }
        }

        /**
         * The window is hidden at once, while dismiss and stopSelf run one second later. The
         * floatWindow field itself is not cleared here.
         */
        public void stopCallService() {
            if (cameraPreview != null) {
                cameraPreview.close();
            }
            //隐藏浮动窗口
            if (floatWindow != null) {
                floatWindow.hide();
            }
            new Handler().postDelayed(this::stopServiceNow, 1000);
        }

        private void stopServiceNow() {
            if (floatWindow != null) {
                floatWindow.dismiss();
            }
            stopSelf();
        }

        /**
         * Removes only the window and clears the floatWin flags; the call and the service keep
         * running.
         */
        public void closeFloatWindow() {
            if (floatWindow != null) {
                if (callContext != null) {
                    callContext.setFloatWin(false);
                }
                if (convoContext != null) {
                    convoContext.setFloatWin(false);
                }
                floatWindow.hide();
                floatWindow.dismiss();
                floatWindow = null;
            }
        }

        /**
         * The window type follows the context: an audio window for kind 1, a call widget
         * otherwise, and a convo widget for conversations. Each is set as the RTC handler so SDK
         * events reach the shown window.
         */
        public void resumeFloatWindow() {
            if (callContext != null) {
                loudspeakerOpen = callContext.isLoudspeakerOpen();
                if (callContext.getCallKind() == 1) {
                    floatWindow = new FloatAudioWindow(CallService.this, binder);
                    rtcClient.setHandler((FloatAudioWindow) floatWindow);
                } else {
                    floatWindow = new FloatCallWidget(CallService.this, binder);
                    rtcClient.setHandler((FloatCallWidget) floatWindow);
                }
                floatWindow.show();
                callContext.setFloatWin(true);
            }
            if (convoContext != null) {
                loudspeakerOpen = convoContext.isLoudspeakerOpen();
                floatWindow = new FloatConvoWidget(CallService.this, binder);
                rtcClient.setHandler((FloatConvoWidget) floatWindow);
                floatWindow.show();
                convoContext.setFloatWin(true);
            }
        }

        /**
         * 构建共享屏幕的通知，点击后停止共享
         *
         * @param context 上下文
         * @return 消息通知
         */
        public Notification buildShareNotification(Context context, Class activityClass) {
            // Uses its own channel id, separate from the call notification. Tapping it sends the
            // stopShareDesktop broadcast, which CallReceiver passes to the floating window's click
            // handler.
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "uya_share_screen";
                NotificationChannel channel = new NotificationChannel(
                        id,
                        getResources().getString(R.string.uya_share_desktop_notification_name),
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setSound(null, null);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
                builder = new Notification.Builder(context, id);
            } else {
                builder = new Notification.Builder(context);
            }
            Intent intent = new Intent("uya_call_" + "stopShareDesktop");
            intent.setPackage(context.getPackageName());
            // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
            // reused with its extras updated.
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentTitle("正在分享屏幕")
                    .setContentText("点击停止分享")
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent)
                    .setSound(null)
                    .setLargeIcon(BitmapFactory.decodeResource(CallService.this.getResources(), R.mipmap.ic_launcher_round))
                    .setSmallIcon(R.mipmap.ic_launcher);
            return builder.build();
        }

        /**
         * 添加会议通话成员
         *
         * @param users 新增的成员
         */
        public void addMembers(ArrayList<UserModel> users) {
            // Skips ids that already have a slot. Example: with slots {a} and users [a, b], only b
            // gets a slot and is appended to the members.
            if (convoContext == null) {
                return;
            }
            for (UserModel user : users) {
                if (!peerSlots.containsKey(user.getUserId())) {
                    PeerSlot slot = new PeerSlot();
                    slot.setUser(user);
                    peerSlots.put(user.getUserId(), slot);
                    convoContext.getMembers().add(user);
                }
            }
        }

        /**
         * 移除成员
         *
         * @param userIds 需要移除的成员
         */
        public void removeMembers(List<String> userIds) {
            // Ids with no slot are ignored. The member is removed by the slot's UserModel, so list
            // removal depends on that object's equality.
            for (String userId : userIds) {
                PeerSlot slot = peerSlots.remove(userId);
                if (slot != null) {
                    convoContext.getMembers().remove(slot.getUser());
                }
            }
        }

        /**
         * 延时移除所选的成员
         *
         * @param checkedIds 所选的成员列表
         * @param callClient 呼叫信令
         */
        public void startMemberRemoval(List<String> checkedIds, CallClient callClient) {
            // The timer is created on first use with the callClient passed at that time, and later
            // calls reuse that same client.
            if (memberRemovalTimer == null) {
                memberRemovalTimer = new MemberRemovalTimer(
                        binder, callClient);
            }
            memberRemovalTimer.scheduleRemoval(checkedIds);
        }

        /**
         * For a one-to-one call this installs the FloatShareWidget that onHangup later casts to;
         * conversations use a convo widget. Both force the speaker on and pause the user's own
         * video.
         */
        public void startShareDesktop(Activity activity) {
            if (callContext != null) {
                floatWindow = new FloatShareWidget(activity, binder);
                floatWindow.show();
                callContext.setFloatWin(true);
                DeviceUtils.switchSpeaker(activity, true);//打开扬声器
                callContext.setLoudspeakerOpen(true);
                callContext.setDesktopSharing(true);
                if (getMySlot() != null && getMySlot().getVideoTrack() != null) {
                    getMySlot().getVideoTrack().pause();
                }
            }
            if (convoContext != null) {
                convoContext.setDesktopSharing(true);
                floatWindow = new FloatConvoWidget(activity, binder);
                floatWindow.show();
                convoContext.setFloatWin(true);
                DeviceUtils.switchSpeaker(activity, true);//打开扬声器
                convoContext.setLoudspeakerOpen(true);
                if (getMySlot() != null && getMySlot().getVideoTrack() != null) {
                    getMySlot().getVideoTrack().pause();
                }
            }
            // Pauses the user's own video track once more whatever the context, when the slot and
            // track exist.
            PeerSlot mySlot = getMySlot();
            if (mySlot != null && mySlot.getVideoTrack() != null) {
                mySlot.getVideoTrack().pause();
            }

        }
    }

    //通话相关的广播接收器
    public class CallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null actions and actions without the prefix are ignored. fromId is read for every
            // action but used only by refuse and error.
            String action = intent.getAction();
            if (action != null) {
                if (action.startsWith("uya_call_")) {
                    String fromId = intent.getStringExtra("fromId");
                    String act = action.substring("uya_call_".length());
                    Log.d(TAG, act);
                    switch (act) {
                        case "answer":
                            joinRoom();
                            break;
                        case "refuse":
                            onRefuse(fromId);
                            break;
                        case "missCall":
                            onCallerCancel();
                            break;
                        case "hangup":
                            onHangup();
                            break;
                        case "stopShareDesktop":
                            if (floatWindow != null) {
                                floatWindow.onFloatClick();
                            }
                            break;
                        case "add":
                            // Expects the new members as a parcelable ArrayList extra named
                            // "members".
                            addMembers(intent.getParcelableArrayListExtra("members"));
                            break;
                        case "error":
                            // An error event removes its sender from the conversation.
                            removeMember(fromId);
                            break;
                        default:
                            Log.w(TAG, "call action " + act + " is invalid");
                    }
                }
            }
        }
    }

}
