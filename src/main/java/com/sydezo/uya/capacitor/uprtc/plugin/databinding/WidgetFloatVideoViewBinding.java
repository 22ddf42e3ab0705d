/*
 * Implements ViewBinding for the floating video call window with a RelativeLayout root; getRoot
 * returns the private rootView field unchanged.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.databinding;

import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

/** 悬浮视频通话小窗 ViewBinding。根节点为 RelativeLayout。 */
public final class WidgetFloatVideoViewBinding implements ViewBinding {
  private RelativeLayout rootView;

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }
}
