package net.torvivex.pomodroido;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Receives alarm broadcasts. The ALARM_NAME int extra selects which notification to show.
 */
public class PomodoroAlarm extends BroadcastReceiver {

	private static final String TAG = "PomodoroAlarm";

	/* Alarm types */
	public static final int TYPE_END_POMODORO = 1;
	public static final int TYPE_END_BREAK = 2;

	/* Extra variables names */
	public static final String ALARM_NAME = "net.torvivex.pomodroido.alarmType";

	/* Static variables */
	private static PowerManager.WakeLock screenOn = null;
	/**
	 * Shared by all notifications and bound to the thread that loads this class; it only schedules
	 * the wake lock release.
	 */
	private static Handler screenOnTimeout = new Handler();

	/**
	 * Standard BroadcastReceiver onReceive method. Handles passed messages for the alarm manager
	 * 
	 * @param context  Current caller context
	 * @param intent  The passed information.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive: Firing notification");

		// A missing extra reads as 0, which falls to the default branch and only logs.
		int alarmType = intent.getIntExtra(ALARM_NAME, 0);

		switch (alarmType) {
		case TYPE_END_POMODORO:
			showEndPomodoroNotification(context);
			break;
		case TYPE_END_BREAK:
			showEndBreakNotification(context);
			break;
		default:
			Log.e(TAG, "Could not find event to give a notification for!");
		}
	}

	/**
	 * Gives the notification sound, as set by the user
	 * 
	 * @param context  Context to get the preferences from
	 * @return  A URI object to the selected sound
	 */
	protected static Uri getNotificationSound(Context context) {
		// If no sound is set, this falls back to the system default notification sound. The stored
		// value is parsed as a URI string.
		return Uri.parse(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("notificationSound",
						RingtoneManager.getDefaultUri(
								RingtoneManager.TYPE_NOTIFICATION).toString()));
	}

	/**
	 * Gives whether the phone should vibrate on notifications, as set by the user
	 * 
	 * @param context  Context to get the preferences from
	 * @return  True, if the user has enable vibration upon notification
	 */
	protected static boolean getNotificationVibrate(Context context) {
		Log.e(TAG, "Getting vibrate value: "
				+ PreferenceManager.getDefaultSharedPreferences(context)
						.getBoolean("notificationVibrate", false));
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("notificationVibrate", false);
	}

	/**
	 * Sends a notification when the break starts
	 * 
	 * @param context  Context to send the notification on
	 */
	public void showEndPomodoroNotification(Context context) {
		showNotification(context, _getPomodoroActivity(), "Break time",
				"You can take a 5 minute break now", R.drawable.hourglass);
	}

	/**
	 * Sends a notification when the break ends
	 * 
	 * @param context  Context to send the notification on
	 */
	public void showEndBreakNotification(Context context) {
		showNotification(context, _getPomodoroActivity(), "Pomodoro finished",
				"Ready to start your next one?", R.drawable.tick);
	}

	/**
	 * Gives the activity to be used for the pending intent.
	 * 
	 * @return The PomodoroActivity
	 */
	protected Class<? extends Activity> _getPomodoroActivity() {
		return PomodoroActivity.class;
	}

	public static void showNotification(Context context,
			Class<? extends Activity> activityClass, String title,
			String message, int icon) {
		showNotification(context, activityClass, title, message, icon, false);
	}

	/**
	 * Shows a notification with the given message. Unless it is continuous,
	 * it plays the notification sound, vibrates (if enabled) and briefly turns
	 * the screen on.
	 * 
	 * @param context
	 * @param message
	 */
	public static void showNotification(Context context,
			Class<? extends Activity> activityClass, String title,
			String message, int icon, boolean continousNotification) {
		Notification notification = new Notification();
		Intent notificationIntent = new Intent(context, activityClass);
		// The icon is used as the request code, so notifications with different icons get separate
		// PendingIntents and the same icon reuses one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, icon,
				notificationIntent, 0);

		notification.when = System.currentTimeMillis();
		notification.icon = icon;
		notification.tickerText = title;
		if (!continousNotification) {
			notification.sound = getNotificationSound(context);
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			if (getNotificationVibrate(context)) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
		} else {
			// Plain assignment replaces all flags. The ongoing notification cannot be swiped away
			// and plays no sound, light or vibration.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
		}
		notification.setLatestEventInfo(context, title, message,
				contentIntent);

		// A fixed notification ID, so each notification replaces the previous one
		PomodoroActivity.getNotificationManager(context).notify(
				PomodoroActivity.NOTIFICATION_ID, notification);

		if (!continousNotification) {
			/* Try to turn on the screen */
			PowerManager pm = PomodoroActivity.getPowerManager(context);
			// Bright screen plus ACQUIRE_CAUSES_WAKEUP turns the display on even when it is off.
			// The delayed release below keeps its own reference, since the next notification
			// replaces the static field.
			screenOn = pm
					.newWakeLock(
							PowerManager.SCREEN_BRIGHT_WAKE_LOCK
									| PowerManager.ACQUIRE_CAUSES_WAKEUP,
							"SCREENON");
			screenOn.acquire();
			final PowerManager.WakeLock lock = screenOn;

			// The screen is kept on for at most 8000 ms (eight seconds), then the lock is released
			// if it is still held.
			screenOnTimeout.postDelayed(new Runnable() {
				public void run() {
					if (lock != null && lock.isHeld()) {
						lock.release();
					}
				}
			}, 8000);
		}

	}

}
