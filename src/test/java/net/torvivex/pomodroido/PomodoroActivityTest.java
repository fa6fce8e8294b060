/*
 * Drives PomodoroActivity through Robolectric: starting, stopping and completing pomodoros, the
 * break dialogs, the task reminder, the back key, recreating the activity, the menu, live settings
 * changes and the changelog dialog. Each test reads its results from what the activity leaves
 * behind: the views, the pomodoros table, the shadow alarm and notification managers, the app's
 * broadcasts, and the dialogs and toasts. setUp clears the static state that the activity and
 * UpdateNotifications keep between tests and writes the default preferences, and stopTicking ends
 * any ticking-sound thread after each test. Completing a pomodoro needs real waiting, so the
 * durations are cut to one second, the thread sleeps past them and the main looper is then idled.
 */
package net.torvivex.pomodroido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import net.torvivex.pomodroido.database.PomodroidoOpenHelper;
import net.torvivex.pomodroido.runnable.TickingSoundPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * What PomodoroActivity does, run as Robolectric launches it. The main screen test prints the
 * screen, so that it doubles as the app's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PomodoroActivityTest {
	/**
	 * The text colors that assertButtons expects on whichever of Start and Stop is enabled or
	 * disabled.
	 */
	private static final int ENABLED_COLOR = 0xFF1B5E20;
	private static final int DISABLED_COLOR = 0xFF757575;

	/**
	 * The Robolectric application, shared by the preferences, the database helpers and the shadow
	 * broadcast list.
	 */
	private Application _app;

	@Before
	public void setUp() throws Exception {
		_app = RuntimeEnvironment.getApplication();
		// reset runs before any activity is set up, so no pomodoro or manager from an earlier test
		// is still in the static fields.
		reset();
		// the code's own defaults, as the settings screen stores them
		PreferenceManager.getDefaultSharedPreferences(_app).edit()
				.putString("pomodoroDuration", "1500").putString("breakDuration", "300")
				.putString("longBreakInterval", "4").putString("breakFourthDuration", "900")
				.putBoolean("tickingTimer", false).putBoolean("alwaysAskTaskname", false)
				.putBoolean("keepScreenOn", false).commit();
		// Every media source reports a 500 ms duration with no preparation delay to the shadow
		// MediaPlayer, so the ticking sound can be prepared and played without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	// A ticking thread left running would play on into the next test
	@After
	public void stopTicking() throws InterruptedException {
		// Thread.getAllStackTraces lists the live threads, so any TickingSoundPlayer still running
		// is found without holding a reference to it.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof TickingSoundPlayer) {
				((TickingSoundPlayer) thread).stopSound();
				// join blocks until the thread has ended after stopSound, so the test does not
				// finish while the thread is still winding down.
				thread.join();
			}
	}

	// The activity and the changelog keep their state in static fields, which outlive a test
	static void reset() throws Exception {
		// The running pomodoro lives in a static field, and clearing it makes the next activity
		// start with no pomodoro.
		PomodoroActivity.currentPomodoro = null;
		// The three cached system-service fields are set to null by reflection, so no manager from
		// a previous test's application remains.
		for (String name : new String[] { "notificationManager", "powerManager", "alarmManager" })
			setStatic(PomodoroActivity.class, name, null);
		// UpdateNotifications keeps its preferences object in a static field, which is cleared for
		// the same reason.
		setStatic(UpdateNotifications.class, "_sharedPrefs", null);
	}

	/**
	 * Sets a private static field by its name. getDeclaredField finds only fields declared on that
	 * class itself, and Field.set takes a null target for a static field.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void mainScreenShowsStatisticsLevelAndTip() {
		// One completed pomodoro is recorded before the activity starts, so the statistics and the
		// level show it.
		completedPomodoros(1);
		PomodoroActivity activity = Robolectric.setupActivity(PomodoroActivity.class);

		// The tip is read from the TextSwitcher's visible child, because the switcher itself holds
		// no text.
		String tip = ((TextView) ((TextSwitcher) activity.findViewById(R.id.dailyTip)).getCurrentView()).getText().toString();
		String[] screen = { text(activity, R.id.stats), text(activity, R.id.pomodoroLevel),
				text(activity, R.id.pomodoroNextLevel), tip, text(activity, R.id.pomodoro_timeLeft) };
		// Printed so that the test run shows the screen as text. The assertions below check the
		// same array.
		System.out.println("Pomodroido\n" + String.join("\n", screen) + "\n[Start] enabled: "
				+ button(activity, R.id.start).isEnabled() + "  [Stop] enabled: " + button(activity, R.id.stop).isEnabled());

		assertEquals("1 today \u00a01 this week", screen[0]);
		assertEquals("Level: Apprentice (1)", screen[1]);
		// With 1 completed pomodoro the level is 1, and level 2 begins at 6 (see PomodoroTest), so
		// 6 - 1 = 5 remain.
		assertEquals("Pomodoros until next level: 5", screen[2]);
		assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.pomodoroTips)).contains(tip));
		assertEquals("Waiting for a new pomodoro", screen[4]);
		ProgressBar level = (ProgressBar) activity.findViewById(R.id.levelProgress);
		// The level bar's max of 6 is the count at which the next level begins, and its progress
		// of 1 is the count so far.
		assertEquals(6, level.getMax());
		assertEquals(1, level.getProgress());
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.pomodoro_progress);
		// The progress bar covers the pomodoro plus the short break, 1500 + 300 = 1800 seconds.
		// Its secondary progress marks where the pomodoro part ends, at 1500.
		assertEquals(1800, progress.getMax());
		assertEquals(1500, progress.getSecondaryProgress());
		assertButtons(activity, false);
	}

	@Test
	public void startRunsAPomodoro() throws Exception {
		List<android.media.MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer the code creates is collected here, so that the ticking player can be
		// checked from the test thread.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		PomodoroActivity activity = Robolectric.setupActivity(PomodoroActivity.class);

		button(activity, R.id.start).performClick();
		// idle runs the main-looper work that the click posted, before anything is read.
		idle();

		// One row, still running, with no task reminder.
		assertEquals(Arrays.asList("running/null"), rows());
		assertButtons(activity, true);
		assertEquals("Time left: 25:00", text(activity, R.id.pomodoro_timeLeft));
		ScheduledAlarm alarm = shadowOf(PomodoroActivity.getAlarmManager(activity)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The end alarm is due 1500 s after the start, the default duration, and it is of type
		// RTC_WAKEUP.
		assertEquals(PomodoroActivity.currentPomodoro.getStartTimeMillis() + 1500000, alarm.triggerAtTime);
		// The alarm's PendingIntent carries the alarm type as an int extra. The 0 here is only the
		// fallback for a missing extra.
		assertEquals(PomodoroAlarm.TYPE_END_POMODORO, shadowOf(alarm.operation).getSavedIntent().getIntExtra(PomodoroAlarm.ALARM_NAME, 0));
		Notification notification = notification(activity);
		assertEquals("Running pomodoro", shadowOf(notification).getContentTitle());
		assertEquals(R.drawable.new_status_icon, notification.icon);
		assertTrue(shadowOf(notification).isOngoing());
		assertTrue(broadcasts().contains("net.torvivex.pomodroido.intent.STARTED"));

		// the ticking sound plays in its own thread until the pomodoro stops
		waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
		button(activity, R.id.stop).performClick();
		// END is the shadow state after release, so Stop has both ended the ticking thread's
		// playback and released the player.
		waitFor(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
	}

	@Test
	public void startFollowsTheRunSettings() throws Exception {
		// All three run settings are switched on before the activity is created.
		PreferenceManager.getDefaultSharedPreferences(_app).edit().putBoolean("tickingTimer", true)
				.putBoolean("alwaysAskTaskname", true).putBoolean("keepScreenOn", true).commit();
		List<android.media.MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		PomodoroActivity activity = Robolectric.setupActivity(PomodoroActivity.class);

		button(activity, R.id.start).performClick();

		// With alwaysAskTaskname set, Start at once asks for the task.
		assertEquals("What are you working on?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// With keepScreenOn set, a wake lock is held while the pomodoro runs.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
		// With tickingTimer set, the ticking player loops.
		assertTrue(players.get(0).isLooping());
	}

	@Test
	public void stopAbortsThePomodoro() {
		PomodoroActivity activity = Robolectric.setupActivity(PomodoroActivity.class);
		// A reminder set before Start is stored with the row when the pomodoro is aborted.
		setTaskReminder(activity, "Write the report");
		button(activity, R.id.start).performClick();
		idle();

		button(activity, R.id.stop).performClick();
		idle();

		assertEquals(Arrays.asList("aborted/Write the report"), rows());
		// Stop cancels the end alarm, so no alarm is left scheduled.
		assertTrue(shadowOf(PomodoroActivity.getAlarmManager(activity)).getScheduledAlarms().isEmpty());
		assertNull(notification(activity));
		assertTrue(broadcasts().contains("net.torvivex.pomodroido.intent.ENDED"));
		assertButtons(activity, false);
		assertEquals("Waiting for a new pomodoro", text(activity, R.id.pomodoro_timeLeft));
		// The progress bar goes back to 0 once no pomodoro runs.
		assertEquals(0, ((ProgressBar) activity.findViewById(R.id.pomodoro_progress)).getProgress());
	}

	@Test
	public void completedPomodoroOffersABreakThatRunsOut() throws Exception {
		// completePomodoro leaves a one-second pomodoro over, with the break dialog open.
		PomodoroActivity activity = completePomodoro();

		assertEquals(Arrays.asList("completed/Write the report"), rows());
		assertTrue(broadcasts().contains("net.torvivex.pomodroido.intent.ENDED"));
		// The completed row already counts before any choice is made in the break dialog.
		assertEquals("1 today \u00a01 this week", text(activity, R.id.stats));
		assertEquals("Pomodoros until next level: 5", text(activity, R.id.pomodoroNextLevel));
		AlertDialog breakDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Break time", shadowOf(breakDialog).getTitle());

		// Void it, then No, brings the break dialog back
		click(breakDialog, AlertDialog.BUTTON_NEGATIVE);
		// Void opens a confirmation dialog. No on it shows the break dialog again rather than
		// leaving no dialog.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(confirm).getTitle());
		click(confirm, AlertDialog.BUTTON_NEGATIVE);
		breakDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Break time", shadowOf(breakDialog).getTitle());
		assertTrue(breakDialog.isShowing());

		// Starting the break shows its single second as 0:01, in minutes and seconds.
		click(breakDialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Break time left: 0:01", text(activity, R.id.pomodoro_timeLeft));
		// the pomodoro's own alarm is still set for its end; the break alarm comes after it
		List<ScheduledAlarm> alarms = shadowOf(PomodoroActivity.getAlarmManager(activity)).getScheduledAlarms();
		// Two alarms are scheduled: index 0 is the pomodoro's and index 1 the break's.
		assertEquals(2, alarms.size());
		ScheduledAlarm alarm = alarms.get(1);
		assertEquals(PomodoroAlarm.TYPE_END_BREAK, shadowOf(alarm.operation).getSavedIntent().getIntExtra(PomodoroAlarm.ALARM_NAME, 0));
		// The 100 ms tolerance only holds if getStartTimeMillis now gives the break's start, since
		// the pomodoro itself began more than two seconds earlier.
		assertEquals(PomodoroActivity.currentPomodoro.getStartTimeMillis() + 1000, alarm.triggerAtTime, 100);
		Notification notification = notification(activity);
		assertEquals(R.drawable.new_status_icon_break, notification.icon);
		assertTrue(shadowOf(notification).isOngoing());

		// Sleeping 2.1 s of real time lets the one-second break pass. Idling the looper for a
		// further second then runs the tick that ends it.
		Thread.sleep(2100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Pomodoro.STATE_FINISHED, PomodoroActivity.currentPomodoro.getState());
		assertButtons(activity, false);
		assertEquals("Waiting for a new pomodoro", text(activity, R.id.pomodoro_timeLeft));
	}

	@Test
	public void skippedBreakResetsTheControls() throws Exception {
		PomodoroActivity activity = completePomodoro();

		// The neutral button skips the break. The pomodoro goes straight to finished and its
		// ongoing notification is removed.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);

		assertEquals(Pomodoro.STATE_FINISHED, PomodoroActivity.currentPomodoro.getState());
		assertButtons(activity, false);
		assertNull(notification(activity));
		// Skipping the break leaves the row recorded as completed.
		assertEquals(Arrays.asList("completed/Write the report"), rows());
	}

	@Test
	public void voidedPomodoroIsRecordedAborted() throws Exception {
		PomodoroActivity activity = completePomodoro();

		// Void, then Yes on the confirmation.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		// The row is rewritten as aborted, so the stats line falls back to 0.
		assertEquals(Arrays.asList("aborted/Write the report"), rows());
		assertEquals("0 today \u00a00 this week", text(activity, R.id.stats));
		assertButtons(activity, false);
		assertNull(notification(activity));
	}

	@Test
	public void taskReminderIsSetAndCleared() {
		PomodoroActivity activity = Robolectric.setupActivity(PomodoroActivity.class);

		setTaskReminder(activity, "Write the report");
		assertEquals("Task reminder:\nWrite the report", text(activity, R.id.taskReminder));

		// Clicking the reminder view reopens the dialog, filled with the current task.
		activity.findViewById(R.id.taskReminder).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What are you working on?", shadowOf(dialog).getTitle());
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals("Write the report", edit.getText().toString());
		edit.setText("");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// An empty task clears the whole reminder text, including its label, rather than leaving
		// the label alone.
		assertEquals("", text(activity, R.id.taskReminder));
	}

	@Test
	public void taskReminderAnnouncesAstridOnce() {
		PackageInfo astrid = new PackageInfo();
		astrid.packageName = "com.timsu.astrid";
		ProviderInfo provider = new ProviderInfo();
		provider.packageName = astrid.packageName;
		provider.name = "com.todoroo.astrid.provider.Astrid3ContentProvider";
		provider.authority = "com.todoroo.astrid";
		astrid.providers = new ProviderInfo[] { provider };
		// A package with one content provider is registered with the shadow package manager before
		// the activity starts.
		shadowOf(_app.getPackageManager()).installPackage(astrid);
		PomodoroActivity activity = Robolectric.setupActivity(PomodoroActivity.class);

		activity.findViewById(R.id.taskReminder).performClick();
		// The first click shows a separate dialog headed Coming soon, followed by the task dialog.
		Dialog comingSoon = ShadowDialog.getLatestDialog();
		assertEquals("Coming soon", ((TextView) comingSoon.findViewById(R.id.header)).getText().toString());
		assertEquals("What are you working on?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		activity.findViewById(R.id.taskReminder).performClick();
		// On the second click the latest dialog is the task AlertDialog itself, so the Coming soon
		// dialog was not shown again.
		assertTrue(ShadowDialog.getLatestDialog() == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backKeyAsksWhileRunning() {
		PomodoroActivity activity = Robolectric.setupActivity(PomodoroActivity.class);
		button(activity, R.id.start).performClick();
		idle();

		pressBack(activity);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel current pomodoro?", shadowOf(question).getTitle());
		// No keeps the pomodoro running and the activity open.
		click(question, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(PomodoroActivity.currentPomodoro.isRunning());
		assertFalse(activity.isFinishing());

		pressBack(activity);
		// Yes aborts the pomodoro and finishes the activity.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("aborted/null"), rows());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyClosesWhenIdle() {
		PomodoroActivity activity = Robolectric.setupActivity(PomodoroActivity.class);

		pressBack(activity);

		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreatedActivityRestoresTheRunningPomodoro() {
		ActivityController<PomodoroActivity> first = Robolectric.buildActivity(PomodoroActivity.class).setup();
		button(first.get(), R.id.start).performClick();
		idle();
		Pomodoro running = PomodoroActivity.currentPomodoro;
		Bundle state = new Bundle();
		// The state is saved while the pomodoro is still running, before destroy aborts it.
		first.saveInstanceState(state);

		// a destroyed activity does not leave a running pomodoro behind
		first.pause().stop().destroy();
		assertEquals(Arrays.asList("aborted/null"), rows());

		// The new activity, built from the saved bundle, brings back a running pomodoro with the
		// original start time.
		PomodoroActivity second = Robolectric.buildActivity(PomodoroActivity.class).setup(state).get();
		assertTrue(PomodoroActivity.currentPomodoro.isRunning());
		assertEquals(running.getStartTimeMillis(), PomodoroActivity.currentPomodoro.getStartTimeMillis());
		assertButtons(second, true);
		assertEquals("Time left: 25:00", text(second, R.id.pomodoro_timeLeft));
	}

	@Test
	public void everyFourthPomodoroHasALongBreak() {
		// After three completed pomodoros the next one is the fourth, so it gets the
		// breakFourthDuration of 900 s.
		completedPomodoros(3);
		PomodoroActivity activity = Robolectric.setupActivity(PomodoroActivity.class);
		// The progress max reflects the long break before Start: 1500 + 900 = 2400.
		assertEquals(1500 + 900, ((ProgressBar) activity.findViewById(R.id.pomodoro_progress)).getMax());

		button(activity, R.id.start).performClick();

		assertEquals(900, PomodoroActivity.currentPomodoro.getBreakDuration());
		assertEquals("After this pomodoro, there is a longer break", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuOpensSettingsAndDonation() {
		PomodoroActivity activity = Robolectric.setupActivity(PomodoroActivity.class);
		// RoboMenu is an empty menu that onCreateOptionsMenu fills.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Preferences", menu.findItem(R.id.MenuPreferences).getTitle().toString());
		assertEquals("Donate", menu.findItem(R.id.MenuDonate).getTitle().toString());

		shadowOf(activity).clickMenuItem(R.id.MenuPreferences);
		// getNextStartedActivity removes the intent it returns from the queue, so the next call
		// gets the donation intent.
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.MenuDonate);
		Intent donate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertEquals("market://search?q=pname:net.torvivex.pomodroido", donate.getDataString());
	}

	@Test
	public void settingsTakeEffectAtOnce() {
		PomodoroActivity activity = Robolectric.setupActivity(PomodoroActivity.class);
		// The settings screen runs in the same application as the activity, so a preference it
		// writes reaches the activity's listener at once.
		PreferencesActivity settings = Robolectric.setupActivity(PreferencesActivity.class);
		// Every key the code reads must exist in the preferences resource.
		for (String key : new String[] { "pomodoroDuration", "breakDuration", "longBreakInterval", "breakFourthDuration",
				"tickingTimer", "alwaysAskTaskname", "keepScreenOn", "notificationSound", "notificationVibrate" })
			assertNotNull(key, settings.findPreference(key));

		((ListPreference) settings.findPreference("pomodoroDuration")).setValue("1800");
		((ListPreference) settings.findPreference("breakDuration")).setValue("600");

		// The changed values show up without restarting the activity: 1800 + 600 = 2400.
		assertEquals(1800 + 600, ((ProgressBar) activity.findViewById(R.id.pomodoro_progress)).getMax());
		button(activity, R.id.start).performClick();
		assertEquals(1800, PomodoroActivity.currentPomodoro.getPomodoroDuration());
		assertEquals(600, PomodoroActivity.currentPomodoro.getBreakDuration());
	}

	@Test
	public void changelogShowsOncePerVersion() {
		// The first launch after reset shows the changelog.
		Robolectric.setupActivity(PomodoroActivity.class);
		Dialog changes = ShadowDialog.getLatestDialog();
		assertTrue(changes.isShowing());
		assertEquals("Recent changes", ((TextView) changes.findViewById(R.id.header)).getText().toString());
		assertTrue(((TextView) changes.findViewById(R.id.text)).getText().toString().startsWith("Version 1.2.2"));

		changes.findViewById(R.id.dismiss).performClick();
		assertFalse(changes.isShowing());

		Robolectric.setupActivity(PomodoroActivity.class);
		// A second launch shows no new dialog, so the latest one is still the dismissed changelog.
		assertTrue(ShadowDialog.getLatestDialog() == changes);
	}

	/* Helpers */

	private PomodoroActivity completePomodoro() throws InterruptedException {
		// One-second durations keep the real wait in a test short.
		PreferenceManager.getDefaultSharedPreferences(_app).edit()
				.putString("pomodoroDuration", "1").putString("breakDuration", "1").commit();
		PomodoroActivity activity = Robolectric.setupActivity(PomodoroActivity.class);
		setTaskReminder(activity, "Write the report");
		button(activity, R.id.start).performClick();
		idle();
		// the pomodoro is over on the first tick after its whole second has passed
		Thread.sleep(2100);
		// After the sleep, idling the looper for one more second runs the tick that ends the
		// pomodoro and opens the break dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	/**
	 * Records count completed pomodoros of 1500 s each straight through Bookkeeper, before any
	 * activity reads them.
	 */
	private void completedPomodoros(int count) {
		Bookkeeper bookkeeper = new Bookkeeper(_app);
		for (int i = 0; i < count; i++)
			bookkeeper.stopPomodoro(bookkeeper.startPomodoro(1500), true);
		bookkeeper.release();
	}

	/**
	 * Opens the task dialog by clicking the reminder view, types the task into the dialog's
	 * EditText and confirms.
	 */
	private void setTaskReminder(PomodoroActivity activity, String task) {
		activity.findViewById(R.id.taskReminder).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(task);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private static void pressBack(PomodoroActivity activity) {
		// A real key press is a down and an up event, and both are sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/**
	 * Each click is followed by an idle, so that whatever the click posted has run before the
	 * caller checks.
	 */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 50 times, 100 ms apart, about five seconds in all. It then asserts once more, so
	 * a timeout fails the test.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Start must be enabled exactly when no pomodoro runs and Stop exactly when one does, and each
	 * must show the matching color.
	 */
	private static void assertButtons(PomodoroActivity activity, boolean running) {
		Button start = button(activity, R.id.start);
		Button stop = button(activity, R.id.stop);
		assertEquals(!running, start.isEnabled());
		assertEquals(running, stop.isEnabled());
		assertEquals(running ? DISABLED_COLOR : ENABLED_COLOR, start.getCurrentTextColor());
		assertEquals(running ? ENABLED_COLOR : DISABLED_COLOR, stop.getCurrentTextColor());
	}

	private static Button button(PomodoroActivity activity, int id) {
		return (Button) activity.findViewById(id);
	}

	private static String text(PomodoroActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Notification notification(PomodoroActivity activity) {
		// Returns null when no notification with the activity's id is showing.
		return shadowOf(PomodoroActivity.getNotificationManager(activity)).getNotification(PomodoroActivity.NOTIFICATION_ID);
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		// Every broadcast sent in the application during this test, in order.
		for (Intent intent : shadowOf(_app).getBroadcastIntents())
			actions.add(intent.getAction());
		return actions;
	}

	// each recorded pomodoro as state/task_reminder
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		// A fresh helper opens the same database file that the app writes to.
		SQLiteDatabase db = new PomodroidoOpenHelper(_app).getReadableDatabase();
		Cursor cursor = db.rawQuery("select state, task_reminder from pomodoros order by _id", null);
		while (cursor.moveToNext())
			rows.add(cursor.getString(0) + "/" + cursor.getString(1));
		cursor.close();
		db.close();
		return rows;
	}
}
