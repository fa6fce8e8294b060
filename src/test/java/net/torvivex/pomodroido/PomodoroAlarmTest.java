/*
 * Sends PomodoroAlarm's broadcast directly, with an alarm type extra, and reads back the
 * notification it leaves under PomodoroActivity.NOTIFICATION_ID. The end of a pomodoro brings a
 * break notification, and the end of a break brings a finished one. Each takes its sound and
 * vibration from the preferences or falls back to the defaults. A type other than these leaves no
 * notification. The alarm also holds a screen wake lock, which is released eight seconds later on
 * the main looper's clock, so the wake-lock checks move that clock forward with idleFor.
 */
package net.torvivex.pomodroido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The notifications that the alarms of a pomodoro and of a break bring.
 */
@RunWith(RobolectricTestRunner.class)
public class PomodoroAlarmTest {
	private Application _app;

	@Before
	public void setUp() throws Exception {
		_app = RuntimeEnvironment.getApplication();
		// The same reset as the activity tests, so no cached manager or pomodoro carries over from
		// another test.
		PomodoroActivityTest.reset();
	}

	@Test
	public void endOfPomodoroAlarmAnnouncesTheBreak() {
		Notification notification = fire(PomodoroAlarm.TYPE_END_POMODORO);

		assertEquals("Break time", shadowOf(notification).getContentTitle());
		assertEquals(R.drawable.hourglass, notification.icon);
		// With no notificationSound preference set, the system default notification sound is used
		// and vibration stays off.
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
		assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
		// FLAG_AUTO_CANCEL removes the notification once it is tapped.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		// the screen is woken for eight seconds
		PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screen.isHeld());
		// The lock is still held at 7.9 s and gone at 8.0 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
		assertTrue(screen.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(screen.isHeld());
	}

	@Test
	public void closeAlarmsEachReleaseTheirOwnWakeLock() {
		fire(PomodoroAlarm.TYPE_END_POMODORO);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// The second alarm fires 4 s after the first. At 8 s the first lock is released while the
		// second, only 4 s into its own 8, is still held. Each release therefore hits the lock its
		// own alarm took, not the latest one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		fire(PomodoroAlarm.TYPE_END_BREAK);
		PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertFalse(first.isHeld());
		assertTrue(second.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertFalse(second.isHeld());
	}

	@Test
	public void endOfBreakAlarmUsesTheChosenSoundAndVibration() {
		PreferenceManager.getDefaultSharedPreferences(_app).edit()
				.putString("notificationSound", "content://media/internal/audio/media/7")
				.putBoolean("notificationVibrate", true).commit();

		Notification notification = fire(PomodoroAlarm.TYPE_END_BREAK);

		assertEquals("Pomodoro finished", shadowOf(notification).getContentTitle());
		assertEquals(R.drawable.tick, notification.icon);
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), notification.sound);
		assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
	}

	@Test
	public void otherAlarmTypesShowNothing() {
		// A type other than the two alarm constants.
		assertNull(fire(3));
	}

	// The alarm's broadcast, as the alarm manager hands it to the receiver
	private Notification fire(int type) {
		// The explicit Intent names the receiver class, so the broadcast reaches PomodoroAlarm
		// just as the alarm's would.
		_app.sendBroadcast(new Intent(_app, PomodoroAlarm.class).putExtra(PomodoroAlarm.ALARM_NAME, type));
		// The receiver runs on the main looper, so it must be idled before the notification is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(PomodoroActivity.getNotificationManager(_app)).getNotification(PomodoroActivity.NOTIFICATION_ID);
	}
}
