/*
 * Robolectric tests that start MainActivity from its launcher intent and then drive the Capacitor
 * bridge as the web layer does: they post JSON messages to the "androidBridge" JavaScript
 * interface and read the last JavaScript run on the WebView as the reply. startFromLauncher runs
 * before each test and fills the fields that the helpers and tests share. Reminder tests schedule
 * through the plugin, fire the recorded alarm by sending its PendingIntent, then inspect the
 * notification that was posted.
 */
package com.brilavan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private Intent launch;
    private MainActivity activity;
    private Bridge bridge;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startFromLauncher() {
        // Gives the shadow WebView a current provider package before the activity and its bridge
        // are built.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        app = RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start and resume, so the bridge and its
        // plugins exist when getBridge is read.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        bridge = activity.getBridge();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** Calls a plugin as the web layer does and returns the answer that reaches the WebView. */
    private String call(String pluginId, String method, String options) throws InterruptedException {
        // The message always uses callbackId "1", and options is spliced in as raw text, so
        // callers must pass valid JSON.
        WebView webView = bridge.getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        // Waiting for a no-op task queued through bridge.execute lets the call posted just before
        // it be handled first; idling the main looper then flushes the reply to the WebView.
        CountDownLatch latch = new CountDownLatch(1);
        bridge.execute(latch::countDown);
        latch.await();
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * The title is inserted as raw JSON, so callers pass a quoted string or the literal null; the
     * body is always "Body " plus the id.
     */
    private String schedule(int id, String title, long triggerAt) throws InterruptedException {
        return call("PplanNotifications", "schedule", "{\"id\":" + id + ",\"title\":" + title
            + ",\"body\":\"Body " + id + "\",\"triggerAt\":" + triggerAt + "}");
    }

    /**
     * Sending the alarm's PendingIntent delivers the broadcast, and idling the main looper lets
     * the receiver post its notification before the test reads it.
     */
    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launcherStartsBridgeWithBothPluginsOnLocalServer() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(bridge.getPlugin("PplanNotifications"));
        assertNotNull(bridge.getPlugin("PplanNavigation"));
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void backPressGoesToWebLayerOnceWhileAScreenIsOpen() throws Exception {
        // With either screen flag set, back is handed to the web layer as a pplan-native-back
        // event and the activity keeps running.
        for (String method : new String[] {"setSettingsOpen", "setOverlayOpen"}) {
            assertTrue(call("PplanNavigation", method, "{\"open\":true}").contains("\"success\":true"));
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            ShadowLooper.idleMainLooper();
            assertEquals("window.dispatchEvent(new Event('pplan-native-back'))",
                shadowOf(bridge.getWebView()).getLastEvaluatedJavascript());
        }
        // After setSettingsOpen is called without an open option, the test expects a back press to
        // finish the activity.
        call("PplanNavigation", "setSettingsOpen", "{}");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exactReminderFiresNotificationThatOpensTheApp() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The reminder is set one minute ahead; at - 1000 is one second earlier than that.
        long at = System.currentTimeMillis() + 60_000;
        // Scheduling id 7 twice checks replacement: only one alarm remains, and it carries the
        // later time and the new title.
        schedule(7, "\"Old\"", at - 1000);
        assertTrue(schedule(7, "\"Buy milk\"", at).contains("\"success\":true"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());
        // A window length of 0 marks the exact alarm chosen when exact alarms are allowed.
        assertEquals(0, alarm.getWindowLengthMs());
        fire(alarm);
        Notification shown = notifications.getNotification(7);
        assertEquals("Buy milk", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body 7", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PplanNotificationReceiver.CHANNEL_ID, shown.getChannelId());
        assertEquals(R.drawable.ic_stat_pplan, shown.getSmallIcon().getResId());
        assertEquals(1, notifications.getNotificationChannels().size());
        assertEquals(MainActivity.class.getName(),
            shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void inexactReminderWithoutTitleShowsAppName() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // The JSON null title makes the shown notification fall back to the app name, "Pplan".
        schedule(3, "null", System.currentTimeMillis() + 60_000);
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // With exact alarms refused, the shadow records a window of -1 for the inexact alarm.
        assertEquals(-1, alarm.getWindowLengthMs());
        fire(alarm);
        assertEquals("Pplan", notifications.getNotification(3).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelRemovesOnlyThatReminderAndItsNotification() throws Exception {
        long at = System.currentTimeMillis() + 60_000;
        schedule(1, "\"One\"", at);
        schedule(2, "\"Two\"", at);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) fire(alarm);
        assertEquals(2, notifications.size());
        assertTrue(call("PplanNotifications", "cancel", "{\"id\":1}").contains("\"success\":true"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Each alarm's request code carries its reminder id, so the remaining alarm has code 2
        // once id 1 is cancelled.
        assertEquals(2, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
        assertEquals(1, notifications.size());
        assertNotNull(notifications.getNotification(2));
    }

    @Test
    public void callsWithoutIdAndOtherBroadcastsDoNothing() throws Exception {
        // Calls that lack an id are rejected with success false and leave no alarm behind.
        assertTrue(call("PplanNotifications", "schedule", "{\"triggerAt\":1}").contains("\"success\":false"));
        assertTrue(call("PplanNotifications", "cancel", "{}").contains("\"success\":false"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A broadcast with another action posts nothing, even when it carries a notification_id
        // extra.
        new PplanNotificationReceiver().onReceive(app, new Intent("other").putExtra("notification_id", 5));
        assertEquals(0, notifications.size());
    }
}
