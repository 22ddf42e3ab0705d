/*
 * Checks that the select-target screen builds its own Capacitor bridge, loads a page into its
 * WebView, and registers only the plugins Capacitor provides itself.
 */
package com.sydezo.uya.capacitor.uprtc.plugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;
import com.sydezo.yoxin.mobile.start.RecordingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SelectTargetActivityTest {
  @Test
  public void opensABridgeWithThePluginsTheAssetsList() throws Exception {
    PackageInfo webView = new PackageInfo();
    // Robolectric is told which package and version to report as the system WebView, so setup code
    // that looks up the current WebView package finds one.
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    SelectTargetActivity screen = Robolectric.buildActivity(SelectTargetActivity.class).setup().get();
    Bridge bridge = screen.getBridge();
    // A non-null last URL shows the bridge loaded its page into the shadow WebView during setup().
    assertNotNull(shadowOf(bridge.getWebView()).getLastLoadedUrl());
    // assets/capacitor.plugins.json lists none: Capacitor's own plugins, none of the app's.
    assertNotNull(bridge.getPlugin("WebView"));
    assertNull(bridge.getPlugin("UPRTC"));
  }
}
