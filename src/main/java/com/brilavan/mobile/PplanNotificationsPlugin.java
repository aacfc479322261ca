package com.brilavan.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The web side calls these methods to schedule and cancel reminders, which
 * PplanNotificationReceiver shows when their alarms fire.
 */
@CapacitorPlugin(name = "PplanNotifications")
public class PplanNotificationsPlugin extends Plugin {

    @PluginMethod
    public void schedule(PluginCall call) {
        // triggerAt is in epoch milliseconds.
        Integer id = call.getInt("id");
        Long triggerAt = call.getLong("triggerAt");
        // Without an id or trigger time nothing is scheduled and the call is rejected. Title and
        // body are not checked and may be null.
        if (id == null || triggerAt == null) {
            call.reject("id and triggerAt are required");
            return;
        }
        PplanNotificationReceiver.schedule(getContext(), id, call.getString("title"), call.getString("body"), triggerAt);
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        Integer id = call.getInt("id");
        // With no id there is nothing to cancel, so the call is rejected and no alarm is touched.
        if (id == null) {
            call.reject("id is required");
            return;
        }
        PplanNotificationReceiver.cancel(getContext(), id);
        call.resolve();
    }
}
