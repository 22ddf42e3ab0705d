/*
 * Shows a 50x50 dp floating indicator while my screen is being shared. A click stops the share,
 * clears the call context's sharing flag and brings the main activity back. One second later it
 * closes the float window and resumes my own camera track. setStatusText replaces the indicator's
 * label.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.sydezo.uya.capacitor.uprtc.plugin.R;
import com.sydezo.uya.capacitor.uprtc.plugin.RTCMainActivity;
import com.sydezo.uya.capacitor.uprtc.plugin.model.PeerSlot;
import com.sydezo.uya.capacitor.uprtc.plugin.service.CallService;

// 正在分享屏幕提示
public class FloatShareWidget extends FloatWindow {
    private static final String LOG_TAG = FloatShareWidget.class.toString();
    /**
     * Activity that serves as the context for inflating, sizing and launching the main activity;
     * getActivity returns it.
     */
    private final Activity activity;
    private CallService.CallBinder callService;
    final TextView statusText;

    public FloatShareWidget(Activity activity, CallService.CallBinder callService) {
        super(activity);
        this.activity = activity;
        this.callService = callService;
        contentView = LayoutInflater.from(activity).inflate(R.layout.widget_float_desktop_share_view, null);
        contentView.setOnTouchListener(this);

        statusText = contentView.findViewById(R.id.call_status);

        layoutParams.width  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());
        windowManager.addView(contentView, layoutParams);
    }

    /** 分享结束后恢复视频流 */
    private void resumeAfterShare() {
        callService.closeFloatWindow();
        PeerSlot myPeer = callService.getMySlot();
        if (myPeer != null && myPeer.getVideoTrack() != null) {
            myPeer.getVideoTrack().resume();
        }
    }

    @Override
    public void onFloatClick() {
        // 停止分享屏幕
        callService.getRtcClient().stopShareScreen();
        callService.getCallContext().setDesktopSharing(false);
        // 再返回主界面
        Intent intent = new Intent(activity, RTCMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The activity starts first, and the delayed resume then runs on the calling thread's
        // looper one second later.
        activity.startActivity(intent);
        // 延迟 1 秒后恢复本地视频
        new Handler().postDelayed(this::resumeAfterShare, 1000);
    }

    @Override
    public void setStatusText(String message) {
        statusText.setText(message);
    }

    public Activity getActivity() {
        return activity;
    }
}
