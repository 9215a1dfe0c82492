/*
 * Handles two broadcasts using the alarm time that uie_Alert stores under "alarmTimeLong" in the
 * "AlarmTimePref" preferences, where 0 means no timer is pending. When the alarm action arrives
 * and a time is stored, it wakes the screen and brings PlayerApp to the front. After boot it sets
 * the AlarmManager alarm again from the stored time, moving that time forward to at least one
 * minute after boot. It only reads the stored time and never clears it.
 */
package components.uie_Alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import dalvavan.player.android.PlayerApp;

/**
 * Catch ACTION_NOTIFY_ALARM_TRIGGERED and start PlayerApp in foreground;
 * re-register a pending alarm after boot.
 */
public class UieAlertAlarmReceiver extends BroadcastReceiver {

    /**
     * Must match the action uie_Alert puts in its PendingIntent. It also forms the start of the
     * wake lock tag.
     */
    public static final String ACTION_NOTIFY_ALARM_TRIGGERED =
            "dalvavan.player.android.ACTION_NOTIFY_ALARM_TRIGGERED";
    /**
     * Wake lock timeout in milliseconds: 120000 ms is 2 minutes.
     */
    private static final long WAKELOCKTIME = 120000; // WakeLockTime 2 minutes
    /**
     * Smallest delay, in milliseconds, between boot and the rebuilt alarm.
     */
    private static final long BOOTWAIT = 60000; // wait 1 minute after boot

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing happens unless a positive time is stored, so a broadcast that arrives after
        // uie_Alert has written 0 (timer stopped or already fired) leaves the app alone.
        if (intent.getAction().equals(ACTION_NOTIFY_ALARM_TRIGGERED)) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AlarmTimePref", Context.MODE_PRIVATE);
            long dataFromPrefLong = preferences.getLong("alarmTimeLong", 0);
            if (dataFromPrefLong > 0) {
                PowerManager pm = (PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
                PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        ACTION_NOTIFY_ALARM_TRIGGERED + " WAKELOCK");
                // The wake lock is taken when a due alarm brings the app back and never released
                // by hand; the timeout frees it after 2 minutes and ON_AFTER_RELEASE keeps the
                // screen on a little longer.
                mWakeLock.acquire(WAKELOCKTIME);

                Intent startIntent = new Intent(context,
                        PlayerApp.class);
                // NEW_TASK is needed because the start comes from a receiver context rather than
                // an activity; SINGLE_TOP and REORDER_TO_FRONT bring a running PlayerApp forward
                // instead of stacking a new one.
                startIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                startIntent
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startIntent
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startIntent
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent
                        .addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

                context.startActivity(startIntent);
            }
            }

        // Alarms set through AlarmManager do not survive a reboot, so the stored time is the only
        // record left to rebuild from.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AlarmTimePref", Context.MODE_PRIVATE);
            long dataFromPrefLong = preferences.getLong("alarmTimeLong", 0);
            if (dataFromPrefLong > 0) {
            	// Example: a time stored for 30 seconds from now, or one already past, becomes now
            	// plus 60000 ms; a time five minutes ahead is kept as it is.
            	if (dataFromPrefLong < System.currentTimeMillis() + BOOTWAIT )
            	{
            		dataFromPrefLong = System.currentTimeMillis() + BOOTWAIT;
            	}
                 
                AlarmManager alarms = (AlarmManager) context
                        .getSystemService(android.content.Context.ALARM_SERVICE);

                Intent intentToFire = new Intent(ACTION_NOTIFY_ALARM_TRIGGERED);
                // Uses the same action, request code 0 and flags as uie_Alert, so this
                // PendingIntent matches uie_Alert's and its stop command can cancel the alarm set
                // here.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                        0, intentToFire, 0);
                alarms.set(AlarmManager.RTC_WAKEUP, dataFromPrefLong,
                        alarmIntent); 
            }
        }

    }

}
