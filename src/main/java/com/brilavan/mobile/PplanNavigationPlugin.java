/*
 * Lets the web layer set MainActivity's settings and overlay flags, which its back handler checks
 * before passing a back press to the page.
 */
package com.brilavan.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PplanNavigation")
public class PplanNavigationPlugin extends Plugin {

    @PluginMethod
    public void setSettingsOpen(PluginCall call) {
        // A missing open key reads as false, and the call resolves even when the host activity is
        // not MainActivity.
        boolean open = call.getBoolean("open", false);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setSettingsOpen(open);
        }
        call.resolve();
    }

    @PluginMethod
    public void setOverlayOpen(PluginCall call) {
        boolean open = call.getBoolean("open", false);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setOverlayOpen(open);
        }
        call.resolve();
    }
}
