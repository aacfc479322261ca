/*
 * Schedules, shows and cancels reminder notifications through AlarmManager. schedule packs the id,
 * title and body into a broadcast PendingIntent keyed by the id. When the alarm fires, onReceive
 * unpacks them and calls showNotification, which posts under that same id. cancel rebuilds a
 * matching PendingIntent to drop the alarm, then removes any posted notification with that id. The
 * channel is created lazily before each schedule or show.
 */
package com.brilavan.mobile;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class PplanNotificationReceiver extends BroadcastReceiver {
    /**
     * Id of the one channel used for every reminder, both when scheduling and when showing.
     */
    public static final String CHANNEL_ID = "pplan-reminders-v3";

    private static final String ACTION_FIRE = "com.brilavan.mobile.NOTIFICATION_FIRE";
    private static final String EXTRA_ID = "notification_id";
    private static final String EXTRA_TITLE = "notification_title";
    private static final String EXTRA_BODY = "notification_body";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored, and a missing id extra yields 0.
        if (!ACTION_FIRE.equals(intent.getAction())) return;
        showNotification(
            context,
            intent.getIntExtra(EXTRA_ID, 0),
            intent.getStringExtra(EXTRA_TITLE),
            intent.getStringExtra(EXTRA_BODY)
        );
    }

    static void schedule(Context context, int id, String title, String body, long triggerAt) {
        createChannel(context);
        Intent fireIntent = new Intent(context, PplanNotificationReceiver.class)
            .setAction(ACTION_FIRE)
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_BODY, body);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            id,
            fireIntent,
            pendingFlags()
        );
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Clears any alarm already set for this id, so that rescheduling leaves exactly one alarm.
        alarmManager.cancel(pendingIntent);
        // Exact timing is used only on API 31 and later when the app may schedule exact alarms;
        // otherwise the system may defer delivery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    static void cancel(Context context, int id) {
        // Extras are left out because PendingIntent matching ignores them; the action plus the id
        // as request code are enough to find the alarm set by schedule.
        Intent fireIntent = new Intent(context, PplanNotificationReceiver.class).setAction(ACTION_FIRE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            id,
            fireIntent,
            pendingFlags()
        );
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        NotificationManagerCompat.from(context).cancel(id);
    }

    static void showNotification(Context context, int id, String title, String body) {
        createChannel(context);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Tapping opens the app's launch activity when one exists; otherwise the notification has
        // no tap action.
        PendingIntent contentIntent = launchIntent == null
            ? null
            : PendingIntent.getActivity(context, id, launchIntent, pendingFlags());
        // The small icon is looked up by resource name at run time.
        int icon = context.getResources().getIdentifier(
            "ic_stat_pplan",
            "drawable",
            context.getPackageName()
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title == null ? "Pplan" : title)
            .setContentText(body == null ? "" : body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL);
        if (contentIntent != null) builder.setContentIntent(contentIntent);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    private static int pendingFlags() {
        // FLAG_UPDATE_CURRENT makes a reschedule for the same id replace the stored extras, so a
        // new title or body is shown.
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Returns early when the channel already exists, so its settings stay as they were at
        // first creation.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Pplan 提醒",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Pplan 待办事项提醒");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }
}
