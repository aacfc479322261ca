package com.brilavan.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Mirrors whether the web layer has a settings screen open; set only through
     * PplanNavigationPlugin and cleared on the next back press.
     */
    private boolean settingsOpen = false;
    private boolean overlayOpen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate().
        registerPlugin(PplanNotificationsPlugin.class);
        registerPlugin(PplanNavigationPlugin.class);
        super.onCreate(savedInstanceState);
    }

    public void setSettingsOpen(boolean open) {
        this.settingsOpen = open;
    }

    public void setOverlayOpen(boolean open) {
        this.overlayOpen = open;
    }

    @Override
    public void onBackPressed() {
        // While either flag is set, the web app handles the back press and the activity never
        // finishes here; both flags reset, so a second press without a new call falls through to
        // the default.
        if (settingsOpen || overlayOpen) {
            // Reset native state before handing the back press to the web layer.
            settingsOpen = false;
            overlayOpen = false;
            // Notify the web app of the back press with a DOM event.
            if (getBridge() != null && getBridge().getWebView() != null) {
                // Posted to the WebView's thread because evaluateJavascript must run on the thread
                // that owns the WebView.
                getBridge().getWebView().post(() ->
                        getBridge().getWebView().evaluateJavascript(
                                "window.dispatchEvent(new Event('pplan-native-back'))", null
                        )
                );
            }
        } else {
            super.onBackPressed();
        }
    }
}
