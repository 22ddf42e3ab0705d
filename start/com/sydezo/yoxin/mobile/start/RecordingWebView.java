package com.sydezo.yoxin.mobile.start;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The host's WebView: keeps every script the app evaluates, in order, as the page would run them. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  static final List<String> scripts = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    synchronized (scripts) {
      scripts.add(script);
    }
  }
}
