/*
 * A Capacitor bridge activity that sets its own no-action-bar theme and layout and adds the
 * plugins found in the app's assets. It then builds the bridge and passes its launching intent to
 * onNewIntent.
 */
package com.sydezo.uya.capacitor.uprtc.plugin;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Logger;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.PluginManager;
import com.getcapacitor.android.R;

public class SelectTargetActivity extends BridgeActivity {

    @Override
    protected void load() {
        Logger.debug("Starting BridgeActivity");
        this.bridge = this.bridgeBuilder.addPlugins(this.initialPlugins).setConfig(this.config).create();
        this.keepRunning = this.bridge.shouldKeepRunning();
        this.onNewIntent(this.getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state must reach the builder before load() calls create().
        this.bridgeBuilder.setInstanceState(savedInstanceState);

        getApplication().setTheme(R.style.AppTheme_NoActionBar);
        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.bridge_layout_main);

        PluginManager pluginManager = new PluginManager(this.getAssets());

        // If plugin discovery fails, the error is only logged and the bridge is still built from
        // the plugins already added.
        try {
            this.bridgeBuilder.addPlugins(pluginManager.loadPluginClasses());
        } catch (PluginLoadException e) {
            Logger.error("Error loading plugins.", e);
        }
        this.load();
    }
}
