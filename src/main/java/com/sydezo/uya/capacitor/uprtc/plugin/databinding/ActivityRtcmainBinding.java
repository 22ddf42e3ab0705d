/*
 * Exposes a FrameLayout as this binding's root, and getRoot returns whatever the rootView field
 * currently holds.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.databinding;

import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding for activity_rtcmain.xml.
 */
public final class ActivityRtcmainBinding implements ViewBinding {
    private FrameLayout rootView;

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }
}
