/*
 * Player component behind the script interface "uie_Alert", which offers an event switch, an SMS
 * connection name and a one-shot timer that can be started and stopped. Starting the timer stores
 * its absolute trigger time under "alarmTimeLong". It also posts a Handler callback on the UI
 * thread for delivery inside the running process, and sets an RTC_WAKEUP AlarmManager alarm that
 * UieAlertAlarmReceiver handles. When the callback runs, onTimerAlarm clears the stored time,
 * takes a short wake lock and fires script event 1. The constructor re-arms any stored time, so a
 * pending timer outlives the component being recreated.
 */
package components.uie_Alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import dalvavan.player.Player;
import dalvavan.player.android.PlayerApp;

public class uie_Alert extends Component {

    /**
     * Used only to build the wake lock tag in onTimerAlarm.
     */
    public static final String ACTION_NOTIFY_ON_TIMER_ALARM = "dalvavan.player.android.ACTION_NOTIFY_ON_TIMER_ALARM";
    private static final long WAKELOCKTIME = 6000; // WakeLockTime 6 seconds;

    /**
     *
     * @uieproperty int interfaceId
     */
    private static final int InterfaceId = 0;

    /**
     * The index of a name in this array is the id getInterfaceId returns; entry 0 is the one
     * call() dispatches as InterfaceId.
     */
    private static final String[] InterfaceName =
        {
            "uie_Alert"
        };

    private String _midlet;
    /**
     * Source of the preferences, system services and UI thread that every timer path uses.
     */
    private PlayerApp _activity;

    private static final String SMS_CONNECTION_PREFIX = "sms://:";

    private static final int DEFAULT_PORT = 50000;
    private static final int MIN_PORT = 0;
    private static final int MAX_PORT = 0xffff;
    /**
     * 0xffff - 0 + 1 = 65536 possible port numbers.
     */
    private static final int PORT_RANGE = MAX_PORT - MIN_PORT + 1;
    private static final int MAX_RETRIES = 10;

    /**
     * List of restricted ports.
     */
    private static final int[] RESTRICTED_PORTS =
    {
        0x0AF5, // 2805
        0x0B6B, // 2923
        0x0B84, // 2948
        0x0B85, // 2949
        0x157E, // 5502
        0x157F, // 5503
        0x1584, // 5508
        0x1587, // 5511
        0x1588, // 5512
        0x23F0, // 9200
        0x23F1, // 9201
        0x23F2, // 9202
        0x23F3, // 9203
        0x23F7, // 9207
        0xC34C, // 49996
        0xC34F, // 49999
    };

    /**
     * new Handler() binds to the Looper of the thread that creates it, so registerTimerAlarm
     * builds the handler through here to make postAlarm run on the main thread.
     */
    protected void runOnUIThread(Runnable r)
    {
    	_activity.runOnUiThread(r);
    }

    private String _smsConnectionName = "";
    private boolean _enableEvents;
    private AlarmManager alarms;
    /**
     * Null until the first future timer is set; it is created on the UI thread and set back to
     * null in release().
     */
    private Handler handler = null;

    private PendingIntent alarmIntent;
    private Toast toast;

    /**
     * Recovers the timer saved by an earlier instance before any script call arrives.
     */
    public uie_Alert(Object details) {
        super(details);
        Player theplayer = (Player) details;
        _midlet = theplayer.getPlayerApp().getClass().getName();

        _activity = (PlayerApp) this.uieInternal_getPlayer().getPlayerApp();

        SharedPreferences preferences = _activity.getSharedPreferences(
                "AlarmTimePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long dataFromPrefLong = preferences.getLong("alarmTimeLong", 0);

        System.err.println("uie_Alert: Retrieved alarmTime:"
                + String.valueOf(dataFromPrefLong));
        if (dataFromPrefLong > 0) {
            // Example: a stored time 30 seconds ahead, or already past, is re-armed 5000 ms from
            // now; a time 10 minutes ahead is kept. The 60000 ms window is the same as the
            // receiver's boot wait.
            if (dataFromPrefLong < System.currentTimeMillis() + 60000)
            {
                this.registerTimerAlarm(System.currentTimeMillis() + 5000);
            }
            else
            {
                this.registerTimerAlarm(dataFromPrefLong);
            }
        }
    }

    /**
     * Removes only the in-process callback; the AlarmManager alarm and the stored time stay, so
     * the receiver can still bring the app back.
     */
    @Override
    public void release() {

        if (handler != null){
            handler.removeCallbacks(postAlarm);
            handler = null;
        }
        closeMessageConnection();
        super.release();
    }

    /**
     * Only interface 0 is known; any other id raises a script exception.
     */
    @Override
    public void call(int interfaceId, int methodId, CallContext callContext) {
        switch (interfaceId) {
        case InterfaceId: {
            call_uie_Alert(methodId, callContext);
            break;
        }

        default:
            callContext.signalUJMLException();
            break;
        }
    }

    /**
     * Method ids: 0 enableEvents(boolean), 1 getSmsConnectionName(), 2 start timer(int), 3 stop
     * timer.
     */
    private void call_uie_Alert(int methodId, CallContext callContext) {
        switch (methodId) {
        case 0: { // enableEvents
            Object[] parameters = { TYPE_BOOLEAN };
            if (callContext.getParameters(parameters)) {
                _enableEvents = ((Boolean) parameters[0]).booleanValue();
                // true opens the message connection and false closes it; the flag is kept in
                // _enableEvents either way.
                if (_enableEvents) {
                    openMessageConnection();
                } else {
                    closeMessageConnection();
                }
            }
            break;
        }

        case 1: { // SMS connection name
            String result = getSmsConnectionName();
            callContext.setReturnValue(result);
            break;
        }

        case 2: { // Start timer
            Object[] parameters = { TYPE_INTEGER };
            if (callContext.getParameters(parameters)) {
                // registerTimerAlarm reads its argument as an absolute wall-clock time in
                // milliseconds, so this integer is taken as seconds since the epoch; for example,
                // 90 becomes 90000.
                long triggerinterval = ((Integer) parameters[0]); // in seconds
                this.registerTimerAlarm(1000 * triggerinterval); // in milliseconds
            }
            break;
        }

        case 3: { // Stop timer
            // 0 clears the saved time and the pending handler callback; the AlarmManager alarm
            // is cancelled as well.
            this.registerTimerAlarm(0);
            ((AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(
                    _activity, 0, new Intent(UieAlertAlarmReceiver.ACTION_NOTIFY_ALARM_TRIGGERED), 0));
            break;
        }

        default:
            callContext.signalUJMLException();
        }
    }

    @Override
    public int getInterfaceId(String name) {
        for (int i = 0; i < InterfaceName.length; i++) {
            if (InterfaceName[i].compareTo(name) == 0) {
                return i;
            }
        }
        return -1;
    }

    private String getJadProperty(String name)
    {
    	Object[] obParam = { name, null };
    	getServices().extra(21, obParam);
    	return (String)obParam[1];
    }



    /**
     * Takes an absolute wall-clock time in milliseconds, with 0 meaning stop. The stored time and
     * any pending callback are cleared first, so each call replaces the previous timer instead of
     * adding a second one.
     */
    private void registerTimerAlarm(long triggerinterval) {

        long systemtime = System.currentTimeMillis();

        SharedPreferences preferences = _activity.getSharedPreferences(
                "AlarmTimePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing before anything else means a stop, or a failure later in this method, leaves 0
        // stored, and the receiver then ignores the broadcast.
        editor.putLong("alarmTimeLong", 0);
        editor.commit();
        System.err.println("uie_Alert: Cleared alarmTime");


        if (handler != null)
        {
            try {
                handler.removeCallbacks(postAlarm);
                System.err.println("uie_Alert: Cleared postAlarm Handler");
            } catch (Exception e) {
                System.err.println("uie_Alert:Ex1: " + e.toString());
            }
        }

        if (triggerinterval != 0) {

            // Only a future time posts the callback; example: trigger = now + 90000 gives
            // postDelay 90000. A past time gets no callback and is left to the AlarmManager alarm.
            if (triggerinterval > systemtime) {

                final long postDelay = triggerinterval - systemtime;
                // The first timer creates the handler asynchronously on the UI thread, so its post
                // happens later; later timers post straight onto the existing handler.
                if (handler == null)
                {
                    runOnUIThread(new Runnable() {
                    public void run() {
                      handler =  new Handler();
                      System.err.println("uie_Alert: Creating postAlarm Handler - Delay:"
                            + String.valueOf(postDelay));
                      handler.postDelayed(postAlarm, postDelay);
                    }

                  });
                }
                else
                {
                    System.err.println("uie_Alert: Creating postAlarm Handler 2 - Delay:"
                            + String.valueOf(postDelay));
                    handler.postDelayed(postAlarm, postDelay);
                }
            }


            alarms = (AlarmManager) _activity
                    .getSystemService(android.content.Context.ALARM_SERVICE);

            Intent intentToFire = new Intent(UieAlertAlarmReceiver.ACTION_NOTIFY_ALARM_TRIGGERED);
            // Same action, request code 0 and flags on every call, so set() replaces the earlier
            // alarm for this PendingIntent instead of queueing another.
            alarmIntent = PendingIntent.getBroadcast(_activity, 0, intentToFire,
                    0);

            alarms.set(AlarmManager.RTC_WAKEUP, triggerinterval, alarmIntent);

            System.err.println("uie_Alert: Set ACTION_NOTIFY_ALARM_TRIGGERED:"
                    + String.valueOf(triggerinterval));


            preferences = _activity.getSharedPreferences(
                   "AlarmTimePref", Context.MODE_PRIVATE);
            editor = preferences.edit();
            // Saved so that the constructor and UieAlertAlarmReceiver can restore or act on the
            // timer after a restart or reboot.
            editor.putLong("alarmTimeLong", triggerinterval);
            editor.commit();
            // Read back only for the log line that follows.
            long dataFromPrefLong = preferences.getLong("alarmTimeLong", 0);

            System.err.println("uie_Alert: Saved alarmTime:"
                    + String.valueOf(dataFromPrefLong));
        }
    }

    private String getSmsConnectionName() {
        return _smsConnectionName;
    }

    private boolean isRestrictedPort(int port) {
        for (int i = 0; i < RESTRICTED_PORTS.length; i++) {
            if (RESTRICTED_PORTS[i] == port) {
                return true;
            }
        }
        return false;
    }

    private void openMessageConnection() {
    }

    private void closeMessageConnection() {
    }

    private void showError(String message, Throwable t) {

        onError(message + " [" + t.getClass().toString() + "]" + t.getMessage());
    }

    private void onMessageReceived(String message) {

        Object[] parms = { message };
        getServices().fireEvent(InterfaceId, 0, parms);
    }

    /**
     * A stored 0 means the timer was stopped or has already fired, so no event is sent; clearing
     * the value before firing keeps one timer from raising event 1 twice.
     */
    private void onTimerAlarm() {

        SharedPreferences preferences = _activity.getSharedPreferences(
                "AlarmTimePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long dataFromPrefLong = preferences.getLong("alarmTimeLong", 0);
        System.err
                .println("uie_Alert: Retrieved alarmTime:" + String.valueOf(dataFromPrefLong));
        if (dataFromPrefLong != 0)
        {
            editor.putLong("alarmTimeLong", 0);
            editor.commit();
            System.err.println("uie_Alert: onTimerAlarm fired");
            PowerManager pm = (PowerManager) _activity
                    .getSystemService(android.content.Context.POWER_SERVICE);
            PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    ACTION_NOTIFY_ON_TIMER_ALARM + " WAKELOCK");
            // Not released by hand; the 6000 ms timeout frees it.
            mWakeLock.acquire(WAKELOCKTIME); // 6 sec
            getServices().fireEvent(InterfaceId, 1, null);
        }
        }


    /**
     * A single shared instance, so removeCallbacks in registerTimerAlarm and release() can find
     * and remove a pending post.
     */
    private Runnable postAlarm = new Runnable() {
		public void run() {
			System.err.println("uie_Alert: TimerHandlerTask()");
			onTimerAlarm();
		}
	};


    private void onError(String message) {
        Object[] parms = { message };
        getServices().fireEvent(InterfaceId, 2, parms);
    }
}
