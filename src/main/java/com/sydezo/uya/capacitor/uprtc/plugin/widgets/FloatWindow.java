/*
 * A base class for draggable overlay windows. The constructor gets the WindowManager and prepares
 * top-end anchored layout params; the subclass inflates contentView, installs this class as its
 * touch listener and adds it. onTouch moves the window with the finger, keeps it on screen, and
 * turns a release close to the press into onFloatClick. dismiss removes the view and nulls both
 * references, so later calls to dismiss, hide or show do nothing.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.widgets;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sydezo.uya.capacitor.common.utils.DeviceUtils;

public abstract class FloatWindow implements View.OnTouchListener {
    private static final String logTag = FloatWindow.class.toString();

    protected View contentView;

    protected WindowManager.LayoutParams layoutParams;

    protected WindowManager windowManager;

    /**
     * Screen bounds used to keep a dragged window fully visible.
     */
    Size screenSize;

    /**
     * Press coordinates and the window offset at press time; each move is computed from these
     * rather than from the previous move.
     */
    int downRawX, downRawY, upRawX, upRawY, downLayoutX, downLayoutY;

    public FloatWindow(Context context) {
        screenSize = DeviceUtils.getScreenSize(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // Application overlays need the draw-over-other-apps permission to be added.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        layoutParams.format = PixelFormat.RGBA_8888;
        // NOT_TOUCH_MODAL passes touches outside the window to windows behind it, and
        // NOT_FOCUSABLE keeps key input away from it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    public abstract void onFloatClick();

    public void dismiss() {
        if (null != windowManager && contentView != null) {
            windowManager.removeView(contentView);
            windowManager = null;
            contentView = null;
        }
    }

    public void hide() {
        if (null != contentView) {
            contentView.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (null != contentView) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Size is in dp and gravity is optional. The window is re-laid out only when the pixel size or
     * the gravity really changes; for example, Size(70, 92) at density 2 becomes 140x184 px.
     */
    protected void updateLayout(Context context, Size size, Integer gravity) {
        boolean change = false;
        if (null != size) {
            int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.getWidth(), context.getResources().getDisplayMetrics());
            int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.getHeight(), context.getResources().getDisplayMetrics());
            if (w != layoutParams.width || h != layoutParams.height) {
                layoutParams.width = w;
                layoutParams.height = h;
                change = true;
            }
        }
        if (null != gravity && layoutParams.gravity != gravity) {
            layoutParams.gravity = gravity;
            change = true;
        }
        if (change) {
            windowManager.updateViewLayout(contentView, layoutParams);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                downLayoutX = layoutParams.x;
                downLayoutY = layoutParams.y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: press at rawX 500 with x 40, then move to rawX 450, so moveX is -50 and
                // x becomes 90, which moves the window 50 px further from the right edge.
                int moveX = (int) event.getRawX() - downRawX;
                int moveY = (int) event.getRawY() - downRawY;
                // Gravity is END, so x is measured from the right edge
                layoutParams.x = downLayoutX - moveX;
                layoutParams.y = downLayoutY + moveY;
                // Clamping keeps the whole window on screen: on a 1080 px wide screen a 140 px
                // wide window can have x up to 940.
                if (layoutParams.x < 0) {
                    layoutParams.x = 0;
                }
                if (layoutParams.y < 0) {
                    layoutParams.y = 0;
                }
                if (layoutParams.x + layoutParams.width > screenSize.getWidth()) {
                    layoutParams.x = screenSize.getWidth() - layoutParams.width;
                }
                if (layoutParams.y + layoutParams.height > screenSize.getHeight()) {
                    layoutParams.y = screenSize.getHeight() - layoutParams.height;
                }
                windowManager.updateViewLayout(contentView, layoutParams);
                break;
            case MotionEvent.ACTION_UP:
                upRawX = (int) event.getRawX();
                upRawY = (int) event.getRawY();
                // Only horizontal travel is tested: a release less than 6 px to either side of the
                // press counts as a tap, whatever the vertical travel.
                if (Math.abs(downRawX - upRawX) < 6) {
                    Log.d(logTag, "float win click");
                    onFloatClick();
                }
                break;
        }
        // Consuming every event keeps the content view's own touch and click handling from
        // running, so taps reach subclasses only through onFloatClick.
        return true;
    }

    /**
     * Does nothing by default; subclasses that show status text override it.
     */
    public void setStatusText(String message) {
    }
}
