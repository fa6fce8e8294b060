/*
 * Drives one pomodoro timer screen. The start and stop buttons create and abort a Pomodoro kept in
 * the static currentPomodoro, and a Handler-posted runnable polls its elapsed seconds about once a
 * second. That runnable updates the progress bar and the time-left text and moves from work to
 * break. Alarm broadcasts through two PendingIntents, plus a status notification, mark the end of
 * each phase, and a dim wake lock can keep the screen on. Durations and switches live in static
 * fields refreshed from the default shared preferences, while a Bookkeeper supplies the daily,
 * weekly and total counts used for statistics, levels and the choice of break length.
 */
package net.torvivex.pomodroido;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import net.torvivex.pomodroido.game.PomodoroLevel;
import net.torvivex.pomodroido.runnable.DecendingTickingSoundPlayer;
import net.torvivex.pomodroido.runnable.TickingSoundPlayer;

public class PomodoroActivity extends ListActivity {
	private static final String TAG = "PomodoroActivity";

	public static final int NOTIFICATION_ID = 1;
	/**
	 * Request code of the end-pomodoro PendingIntent; the end-break PendingIntent uses ALARM_ID +
	 * 1 so the two never resolve to the same system record.
	 */
	protected static final int ALARM_ID = 129545;
	protected PendingIntent _endPomodoroPendingIntent;
	protected PendingIntent _endBreakPendingIntent;
	private Bookkeeper _bookkeeper;
	private TextSwitcher _dailyTipView;
	private Button _startButton;
	private Button _stopButton;
	private TextView _timeLeft;
	private ProgressBar _progressBar;
	private TextView _taskReminder;
	private ProgressBar _levelProgressView;
	private TextView _levelTextView;
	private TextView _nextLevelTextView;
	private PomodoroLevel _level;

	/**
	 * Created during construction on the main thread, so it posts _updateTimeTask to the main
	 * looper and the runnable can touch views directly.
	 */
	private Handler _progressHandler = new Handler();
	private TickingSoundPlayer _activeSoundPlayer;
	private static String[] _pomodoroTips;
	/**
	 * Static and public, so it outlives this activity instance. onCreate replaces it from the
	 * saved bundle when one is passed, and stays null until the first start or restore.
	 */
	public static Pomodoro currentPomodoro;
	
	/**
	 * These values are defaults only until loadPreferences overwrites them; being static, every
	 * instance of the activity shares them.
	 */
	private static int DURATION_POMODORO = 1500; // duration in seconds
	private static int INTERVAL_LONG_BREAK = 4; // intervals between long breaks
	private static int DURATION_SHORT_BREAK = 300; // duration in seconds between pomodoro
	private static int DURATION_LONG_BREAK = 900; // duration in seconds between pomodoro
	private static boolean TICKING_TIMER = false; // use ticking sound
	private static boolean ALWAYS_ASK_TASKNAME = false; // ask for the task on every start
	private static boolean KEEP_SCREEN_ON = false; // keep the screen on while running
	
	/**
	 * Passed to DecendingTickingSoundPlayer when the ticking preference is off.
	 */
	private static final long TICKING_TIMER_DECAY = 200; // in milliseconds
	
	/**
	 * System services are fetched lazily and cached here by the helpers below, so the first
	 * context that asks supplies the instance.
	 */
	private static NotificationManager notificationManager = null;
	private static PowerManager powerManager = null;
	private static AlarmManager alarmManager = null;
	
	private PowerManager.WakeLock _screenOn;
	private SharedPreferences.OnSharedPreferenceChangeListener _preferenceListener;
	private static final String TASKER_START_INTENT = "net.torvivex.pomodroido.intent.STARTED";
	private static final String TASKER_STOP_INTENT = "net.torvivex.pomodroido.intent.ENDED";
	
	// helper method to get the interface controllers
	protected static NotificationManager getNotificationManager(Context ctx) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	protected static PowerManager getPowerManager(Context ctx) {
		if (powerManager == null) {
			powerManager = (PowerManager) ctx
					.getSystemService(Context.POWER_SERVICE);
		}
		return powerManager;
	}
	protected static AlarmManager getAlarmManager(Context ctx) {
		if (alarmManager == null) {
			alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE); 
		}
		return alarmManager;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Created before any restore because Pomodoro.restore and new Pomodoro both take it to
		// read and write pomodoro records.
		_bookkeeper = new Bookkeeper(this);
		
		setContentView(R.layout.pomodoro);
		_dailyTipView = (TextSwitcher)findViewById(R.id.dailyTip);
		_levelTextView = (TextView)findViewById(R.id.pomodoroLevel);
		_nextLevelTextView = (TextView)findViewById(R.id.pomodoroNextLevel);
		_levelProgressView = (ProgressBar)findViewById(R.id.levelProgress);
		_progressBar = (ProgressBar) findViewById(R.id.pomodoro_progress);
		_timeLeft = (TextView) findViewById(R.id.pomodoro_timeLeft);
		_startButton = (Button) findViewById(R.id.start);
		_stopButton = (Button) findViewById(R.id.stop);
		_taskReminder = (TextView) findViewById(R.id.taskReminder);
		
		_startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPomodoro();
			}
		});

		_stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPomodoro();
			}
		});
		
		setupTaskReminderUI();
		
    	/**
    	 * Preference listener so we always keep our local copy of preferences up to date.
    	 */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Kept in a field because SharedPreferences holds change listeners only weakly; a local
    	// listener could be collected and stop firing.
    	_preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// update values
				loadPreferences(prefs);

				// only reset the progress bar when no pomodoro or break is in progress
				if (currentPomodoro == null || currentPomodoro.getState() <= Pomodoro.STATE_IDLE || currentPomodoro.getState() >= Pomodoro.STATE_FINISHED) {
					// The condition treats every state strictly between STATE_IDLE and
					// STATE_FINISHED as an active session, so it depends on those constants being
					// ordered that way. Resetting during a session would change the bar's maximum
					// under a running count.
					resetProgressBar();
				}
			}
		};
		// register listener with system
    	prefs.registerOnSharedPreferenceChangeListener(_preferenceListener);

    	// ensure that the volume keys always affect the pomodorido volume
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
    	// prepare animation objects
		Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		// Both slide animations are shortened to 500 ms for the tip switcher.
		in.setDuration(500);
		out.setDuration(500);
		
		_dailyTipView.setInAnimation(in);
		_dailyTipView.setOutAnimation(out);
		
		// Stored statically for refreshTip, which picks from this array at random.
		_pomodoroTips = getResources().getStringArray(R.array.pomodoroTips);
		
		// Setup pending intent for when were notified that a pomodoro has elapsed.
		Intent intent = new Intent(this, PomodoroAlarm.class);
		intent.putExtra(PomodoroAlarm.ALARM_NAME, PomodoroAlarm.TYPE_END_POMODORO);
        // The receiver reads the ALARM_NAME extra to tell which phase ended; flags 0 returns an
        // existing matching PendingIntent rather than replacing it.
        _endPomodoroPendingIntent = PendingIntent.getBroadcast(this, ALARM_ID, intent, 0);
        // A copy carries alarm type 2, so the first PendingIntent keeps alarm type 1 even where
        // the host holds on to the Intent object instead of copying it.
        intent = new Intent(intent).putExtra(PomodoroAlarm.ALARM_NAME, PomodoroAlarm.TYPE_END_BREAK);
        // PendingIntent matching ignores extras, so with the same request code the system would
        // hand back the first PendingIntent with its end-pomodoro extra; the distinct code keeps
        // the two apart.
        _endBreakPendingIntent = PendingIntent.getBroadcast(this, ALARM_ID + 1, intent, 0);
        
		// A non-null bundle means the activity is being recreated, so the session saved in
		// onSaveInstanceState is rebuilt and the buttons follow its state.
		if (icicle != null) {
			// attempt to restore pomodoro session if one was running
			Log.i(TAG, "Restoring previous session: "+ icicle.keySet().toString());
			// restore previous pomodoro
			currentPomodoro = Pomodoro.restore(_bookkeeper, icicle);
			
			if (currentPomodoro.isRunning() || currentPomodoro.isBreak()) {
				// when a pomodoro was already running, change button state
				_startButton.setEnabled(false);
				_startButton.setTextAppearance(this, R.style.button_disabled);
				_stopButton.setEnabled(true);
				_stopButton.setTextAppearance(this, R.style.button_enabled);
			}
		}
		
		// Acquired only when KEEP_SCREEN_ON is set, in onResume and startPomodoro, and released in
		// onPause and stopPomodoro, each guarded by isHeld.
		_screenOn = getPowerManager(this).newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK,
				"KEEP_SCREENON");
		
		// load preferences & update subsequent data
		loadPreferences(prefs);
		// Runs after loadPreferences so the statistics, and then resetProgressBar's use of
		// DURATION_POMODORO and INTERVAL_LONG_BREAK, see the stored preferences rather than the
		// defaults.
		updateStatistics();
		resetProgressBar();
		refreshTip();
		UpdateNotifications.checkAndShow(this);
	}
	
	/**
	 * Chooses the click handler for the task reminder field. If a particular installed package
	 * exposes the named content provider, a click also shows a changelog notice keyed by a fixed
	 * id. Otherwise, including when the package is missing, only the plain reminder dialog is
	 * attached.
	 */
	protected void setupTaskReminderUI() {
		// some code to find out if we have a task manager installed on board
		// to change the behavior of the reminder field to suggest astrid
		// integration...
		try {
			// check if we have Astrid 3
			final PackageInfo astridInfo = getPackageManager().getPackageInfo("com.timsu.astrid", PackageManager.GET_PROVIDERS);
			for (ProviderInfo pi : astridInfo.providers)
				if (pi.name.equals("com.todoroo.astrid.provider.Astrid3ContentProvider")) {
					// found Astrid provider? Show a proposal/teaser
					Log.i(TAG, "Astrid version 3");
					_taskReminder.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							askTaskReminder();
							// Show a "Coming soon" changelog to let users know
							UpdateNotifications.showChangelog(PomodoroActivity.this, "comingsoon_astrid_1", "Coming soon", getResources().getString(R.string.comingsoon_astrid));
						}
					});
					// Returning here keeps the default listener below from replacing the one just
					// set.
					return;
				}
		} catch(PackageManager.NameNotFoundException e) {
			// not found
			Log.w(TAG, "Astrid not found");
		}
		
		// attach default reminder dialog
		_taskReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askTaskReminder();
			}
		});
		
	}
	
	/**
	 * Shows a text dialog prefilled with the current reminder. Confirming with text shows it in
	 * bold under a label at size 20; confirming empty clears the field and drops back to size 15.
	 */
	protected void askTaskReminder() {
		final EditText editText = new EditText(this);
		editText.setText(getTaskReminderText());
		editText.selectAll();
		
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_taskReminder_title)
			.setView(editText)
			.setPositiveButton("Go, go, go!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (editText.length() > 0) {
						// set text; append task reminder label
						_taskReminder.setTextSize(20);
						// The <br/> becomes a newline in the displayed text, which is what
						// getTaskReminderText strips. Entering "Write report" displays "Task
						// reminder:\nWrite report", and reading it back yields "Write report".
						_taskReminder.setText(Html.fromHtml("Task reminder:<br/><b>"+ editText.getText().toString() +"</b>"));
					} else {
						// remove task reminder
						_taskReminder.setTextSize(15);
						_taskReminder.setText(null);
					}
				}
			}).create();
		
		// Asks the dialog's window to force the soft keyboard open as soon as the edit box gains
		// focus.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Returns the bare task name, or null when the field is empty; stopPomodoro and the timer hand
	 * this value to abort and finish.
	 */
	protected String getTaskReminderText() {
		// remove task reminder label
		String currentTaskText = _taskReminder.getText().toString();
		// Drops the fixed 15-character label prefix that askTaskReminder adds before the task
		// name.
		if (currentTaskText.length() > 0) currentTaskText = currentTaskText.substring("Task reminder:\n".length());
		return (currentTaskText.length() > 0) ? currentTaskText : null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (currentPomodoro != null) {
			Log.i(TAG, "Resuming current pomodoro");
			// Restarts the tick chain stopped in onPause; if the session is idle or finished, the
			// runnable's default branch ends it straight away.
			_progressHandler.post(_updateTimeTask);
			if (KEEP_SCREEN_ON && 
				(currentPomodoro.isRunning() || currentPomodoro.isBreak())) {
				_screenOn.acquire();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// on pause, stop receiving the timer updates
		_progressHandler.removeCallbacks(_updateTimeTask);
		// Releasing a reference-counted wake lock that is not held throws, hence the isHeld guard.
		if (_screenOn.isHeld()) _screenOn.release();
	}
	@Override
	protected void onStop() {
		super.onStop();
		_bookkeeper.release();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops only a session for which isRunning holds; a session reported only by isBreak is
		// left as it is here.
		if (currentPomodoro != null && currentPomodoro.isRunning()) stopPomodoro();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "Saving instance data");
		super.onSaveInstanceState(outState);
		
		if (currentPomodoro != null) {
			Log.i(TAG, "Saving pomodoro into instance data");
			// Pomodoro.restore in onCreate reads back whatever save writes into this bundle.
			currentPomodoro.save(outState);
		}
	}

	/**
	 * Duration preferences are stored as strings and parsed with Integer.valueOf, so a non-numeric
	 * value throws NumberFormatException. Each current value is the default, so a missing key
	 * keeps the previous setting.
	 */
	protected void loadPreferences(SharedPreferences prefs) {
		DURATION_POMODORO = Integer.valueOf(prefs.getString("pomodoroDuration", String.valueOf(DURATION_POMODORO)));
		DURATION_SHORT_BREAK = Integer.valueOf(prefs.getString("breakDuration", String.valueOf(DURATION_SHORT_BREAK)));
		INTERVAL_LONG_BREAK = Integer.valueOf(prefs.getString("longBreakInterval", String.valueOf(INTERVAL_LONG_BREAK)));
		DURATION_LONG_BREAK = Integer.valueOf(prefs.getString("breakFourthDuration", String.valueOf(DURATION_LONG_BREAK)));
		
		TICKING_TIMER = prefs.getBoolean("tickingTimer", TICKING_TIMER);
		ALWAYS_ASK_TASKNAME = prefs.getBoolean("alwaysAskTaskname", ALWAYS_ASK_TASKNAME);
		KEEP_SCREEN_ON = prefs.getBoolean("keepScreenOn", KEEP_SCREEN_ON);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    	case R.id.MenuPreferences:
		      this.startActivity(new Intent(this, PreferencesActivity.class));
	    	  return true;
	    	case R.id.MenuDonate:
				// Opens a view intent on a market search URI for this app's package name.
				Uri packageURI = Uri.parse("market://search?q=pname:net.torvivex.pomodroido");
				Intent installIntent = new Intent(Intent.ACTION_VIEW, packageURI);
				this.startActivity(installIntent);
				return true;
	      default:
	        return false;
	    }
	}

	protected void resetProgressBar() {
		// The bar spans a whole cycle of work plus the next break, with the secondary progress
		// marking the work part. With defaults and no long break due, the max is 1500 + 300 = 1800
		// and the secondary progress is 1500.
		_progressBar.setMax(DURATION_POMODORO + getNextBreakLength());
		_progressBar.setSecondaryProgress(0);
		_progressBar.setSecondaryProgress(DURATION_POMODORO);
	}
	
	protected void updateStatistics() {
		((TextView)findViewById(R.id.stats)).setText(Html.fromHtml("<b>"+ getPomodorosToday() +"</b> <small><font color=#ffaaaa>today</font></small> &nbsp;<b>"+ getPomodorosThisWeek() +"</b> <small><font color=#ffaaaa>this week</font></small>"));
		
		// update level data
		int pomodorosDone = getPomodorosTotal(); 
		// The level's start and end points are pomodoro counts. With start 10, end 20 and 13 done,
		// the bar max is 10, progress is 3 and the label reads 7 until the next level.
		_level = PomodoroLevel.calculate(pomodorosDone);
		
		_levelTextView.setText(Html.fromHtml(_level.toString()));
		_nextLevelTextView.setText("Pomodoros until next level: "+ (_level.getLevelEndPoint() - pomodorosDone));
		_levelProgressView.setMax(_level.getLevelEndPoint() - _level.getLevelStartPoint());
		_levelProgressView.setSecondaryProgress(_levelProgressView.getMax());
		_levelProgressView.setProgress(pomodorosDone - _level.getLevelStartPoint());
	}
	
	/**
	 * Refresh the tip view with another tip, different from the one currently shown.
	 */
	protected void refreshTip() {
		String nextTip;
		// repeat while our tip is the same
		do {
			// Picks a random index in [0, length), repeating until the tip differs from the one on
			// screen.
			nextTip = _pomodoroTips[(int)(Math.random() * _pomodoroTips.length)];
		} while (nextTip.contentEquals(((TextView)_dailyTipView.getCurrentView()).getText()));
		_dailyTipView.setText(nextTip);
	}
	
	/**
	 * Get next break length in seconds
	 */
	protected int getNextBreakLength() {
		// With an interval of 4, a count of 3 gives 3 % 4 == 3, so the long break is chosen, while
		// counts 0, 1 and 2 give short breaks. The pomodoro started after every fourth-minus-one
		// completion today is followed by the long break.
		return (getPomodorosToday() % INTERVAL_LONG_BREAK == INTERVAL_LONG_BREAK - 1) ? DURATION_LONG_BREAK : DURATION_SHORT_BREAK;
	}
	
	/**
	 * Start the pomodoro. From this point, we're working..
	 */
	protected void startPomodoro() {
		getNotificationManager(this).cancel(NOTIFICATION_ID); // cancel previous notification
		
		// Durations are copied in as ints, so preference changes during this session do not alter
		// it.
		currentPomodoro = new Pomodoro(_bookkeeper, DURATION_POMODORO, getNextBreakLength());
		currentPomodoro.start();
		
		// fire intent so plugins like Tasker could do cool things..
		sendBroadcast(new Intent(TASKER_START_INTENT));

		// The long-break toast shows only when the coming break is longer than a short one.
		if (currentPomodoro.getBreakDuration() > DURATION_SHORT_BREAK) Toast.makeText(this, "After this pomodoro, there is a longer break", Toast.LENGTH_LONG).show();
		
		_startButton.setEnabled(false);
		_startButton.setTextAppearance(this, R.style.button_disabled);
		_stopButton.setEnabled(true);
		_stopButton.setTextAppearance(this, R.style.button_enabled);
		
		// Removing first keeps a single chain of updates running if one was already scheduled.
		_progressHandler.removeCallbacks(_updateTimeTask);
		_progressHandler.post(_updateTimeTask);
		
		// Durations are in seconds, so they are scaled to milliseconds and added to the start time
		// for the wall-clock alarm.
		getAlarmManager(this).set(
				AlarmManager.RTC_WAKEUP,
				currentPomodoro.getStartTimeMillis() + currentPomodoro.getPomodoroDuration() * 1000,
				_endPomodoroPendingIntent);
		
		PomodoroAlarm.showNotification(this, getClass(), "Running pomodoro", "You're working on a pomodoro. Focus!", R.drawable.new_status_icon, true);
		
		if (KEEP_SCREEN_ON && !_screenOn.isHeld()) _screenOn.acquire();

		if (ALWAYS_ASK_TASKNAME) askTaskReminder(); // open state task reminder
		
		// The ticking preference selects a continuous ticking player; otherwise a descending
		// player with the 200 ms decay is used.
		if (TICKING_TIMER) {
			_activeSoundPlayer = new TickingSoundPlayer(this);
		} else {
			_activeSoundPlayer = new DecendingTickingSoundPlayer(this, TICKING_TIMER_DECAY);
		}
		_activeSoundPlayer.start();

		refreshTip();
	}
	
	/**
	 * Stop the pomodoro in whatever state we may find ourselves
	 */
	protected void stopPomodoro() {
		getNotificationManager(this).cancel(NOTIFICATION_ID); // cancel previous notification
		// Both alarms are cancelled because stop may come during either the work phase or the
		// break.
		getAlarmManager(this).cancel(_endPomodoroPendingIntent);// cancel an eventual alarm
		getAlarmManager(this).cancel(_endBreakPendingIntent);// cancel an eventual alarm

		_progressHandler.removeCallbacks(_updateTimeTask);
		
		resetPomodoroControls();
		
		if (_activeSoundPlayer != null) {
			_activeSoundPlayer.stopSound();
			_activeSoundPlayer = null;
		}
		if (_screenOn.isHeld()) _screenOn.release();

		// Checked before abort, which may change the state, so the stop broadcast goes out only
		// when work was actually running.
		if (currentPomodoro.isRunning()) sendBroadcast(new Intent(TASKER_STOP_INTENT));
		
		currentPomodoro.abort(getTaskReminderText());

		refreshTip();
		updateStatistics();
		resetProgressBar();
	}
	
	protected void resetPomodoroControls() {
		_startButton.setEnabled(true);
		_startButton.setTextAppearance(this, R.style.button_enabled);
		_stopButton.setEnabled(false);
		_stopButton.setTextAppearance(this, R.style.button_disabled);
		_progressBar.setProgress(0);
		_timeLeft.setText(getText(R.string.waitingPomodoro));
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	/*
    	 * Catch the key down event on older platforms so a back press
    	 * is handled by onBackPressed().
    	 */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
    	// Confirmation is asked only while a pomodoro is running; any other state finishes the
    	// activity at once.
    	if (currentPomodoro != null && currentPomodoro.isRunning()) {
    		new AlertDialog.Builder(this)
    			.setTitle("Cancel current pomodoro?")
    			.setMessage("Going back will cancel the current pomodoro. Is this ok?")
    			.setCancelable(false)
    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					stopPomodoro();
    					finish();
    				}
    			})
    			.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.cancel();
    				}
    			})
    			.show();
    	} else {
    		finish();
    	}
    }
    
    /**
     * Updates the progress bar and the time left while a pomodoro or break is running.
     * To trigger an update, use {@link Handler#removeCallbacks(Runnable)} and {@link Handler#post(Runnable)}.
     */
    protected Runnable _updateTimeTask = new Runnable() {
    	private final static String TAG = "PomodoroTimer";
    	// These counters are fields of the runnable, overwritten on every tick.
    	private int elapsedSeconds;
    	private int timeTillMinutes;
    	private int timeTillSeconds;

		public void run() {
			// Read once per tick, so both the phase check and the progress bar use the same value.
			elapsedSeconds = currentPomodoro.getElapsedSeconds();
			switch (currentPomodoro.getState()) {
			case Pomodoro.STATE_POMODORO:
				// Strictly greater means the phase ends on the first tick after the full duration.
				// With 970 ms ticks and 1500 s that is at 1501 s, reached within about a second
				// after the duration.
				if (elapsedSeconds > currentPomodoro.getPomodoroDuration()) {
					Log.d(TAG, "Pomodoro has elapsed; let user choose for break");
    				// Records the pomodoro with the current task name. The shared postDelayed at
    				// the end still schedules one more run, which stops the chain through the
    				// default branch unless the state is still pomodoro or break.
    				currentPomodoro.finish(getTaskReminderText());
    				sendBroadcast(new Intent(TASKER_STOP_INTENT));
    				updateStatistics();
    				
					_progressBar.setProgress(currentPomodoro.getPomodoroDuration());
					_timeLeft.setText("Waiting for a break");
					
					if (_activeSoundPlayer != null) {
						_activeSoundPlayer.stopSound();
						_activeSoundPlayer = null;
					}
					
					// Built as non-cancelable so the user has to take, skip or void the break; the
					// builder is kept final so the void confirmation can show it again.
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(PomodoroActivity.this)
						.setTitle("Break time")
						.setMessage(Html.fromHtml("Well done, you may now take a break of <font color=\"#FF5A1A\"><b>"+ (currentPomodoro.getBreakDuration() / 60) +" minutes</b></font>, skip it, or void the last pomodoro in case you got distracted."))
						.setCancelable(false)
						.setPositiveButton("Take break", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// take a break
				    			currentPomodoro.startBreak();
				    			
				    			// set an alarm to end this break on time
				    			getAlarmManager(PomodoroActivity.this).set(
				    					AlarmManager.RTC_WAKEUP,
				    					System.currentTimeMillis() + currentPomodoro.getBreakDuration() * 1000,
				    					_endBreakPendingIntent);
				    			
				    			getNotificationManager(PomodoroActivity.this).cancel(PomodoroActivity.NOTIFICATION_ID); // cancel previous notification
				    			
				    			PomodoroAlarm.showNotification(PomodoroActivity.this, PomodoroActivity.this.getClass(), "On your pomodroido break", "Well done, you deserve your break", R.drawable.new_status_icon_break, true);
				    			
				    			// Restarts the tick chain, which may have ended in the default
				    			// branch while the dialog waited.
				    			_progressHandler.post(_updateTimeTask);
							}
						})
						.setNeutralButton("Skip it", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// skip the break
				    			currentPomodoro.stopBreak(true);
								// The bar and buttons return to idle at once because no tick
								// follows a skipped break.
								resetProgressBar();
								resetPomodoroControls();

				    			getNotificationManager(PomodoroActivity.this).cancel(PomodoroActivity.NOTIFICATION_ID); // cancel previous notification
			
							}
						});
					// Voiding goes through a second confirmation; answering No shows the break
					// dialog again, so a choice is still forced.
					alertDialog.setNegativeButton("Void it", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// confirm
							new AlertDialog.Builder(PomodoroActivity.this)
								.setTitle("Are you sure?")
								.setMessage("This is irreversible and voids the last pomodoro")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// remove previous pomodoro
										currentPomodoro.rollback();
										// Statistics are refreshed after rollback because the
										// stored count has changed.
										resetProgressBar();
										resetPomodoroControls();
										updateStatistics();
						    			getNotificationManager(PomodoroActivity.this).cancel(PomodoroActivity.NOTIFICATION_ID); // cancel previous notification
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// show alert again
										alertDialog.show();
									}
								}).show();
						}
					});
					alertDialog.show();
				} else {					
					_progressBar.setProgress(elapsedSeconds);
					// With 1500 s and 1234 s elapsed, 266 s remain, shown as "Time left: 4:26".
					int timeTillBreak = currentPomodoro.getPomodoroDuration() - currentPomodoro.getElapsedSeconds();
					timeTillMinutes = timeTillBreak / 60;
					timeTillSeconds = timeTillBreak % 60;
					_timeLeft.setText(String.format("Time left: %d:%02d", timeTillMinutes, timeTillSeconds));
				}
				break;
			case Pomodoro.STATE_BREAK:
				// update time info
				if (elapsedSeconds > currentPomodoro.getBreakDuration()) {
					// When the break runs out, the session is finished with no task name and the
					// screen returns to idle. The return skips rescheduling, which ends the chain.
					Log.d(TAG, "Break has expired. Resetting the whole thing.");
					// break has expired
					currentPomodoro.finish(null);
					resetProgressBar();
					resetPomodoroControls();
					return; // don't update anymore
				}
				// The bar continues past the work part: 60 s into a 300 s break after 1500 s of
				// work shows 1560 of 1800.
				_progressBar.setProgress(currentPomodoro.getPomodoroDuration() + elapsedSeconds);
				int timeTillEnd = currentPomodoro.getBreakDuration() - currentPomodoro.getElapsedSeconds();
				timeTillMinutes = timeTillEnd / 60;
				timeTillSeconds = timeTillEnd % 60;
				_timeLeft.setText(String.format("Break time left: %d:%02d", timeTillMinutes, timeTillSeconds));
				break;
			default:
				Log.d(TAG, "In state finished or idle. Unregistering the handlers.");
				// Idle, finished and any unknown state end the chain here without rescheduling.
				_progressHandler.removeCallbacks(this);
				// stop anim as we're finished
				return;
			}
			
			// schedule the next update, just under a second from now
			_progressHandler.postDelayed(this, 970);
		}
    };

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * How many total pomodoros are logged in the DB
	 */
	protected  int getPomodorosTotal() {
		// These counters delegate to the Bookkeeper and feed the statistics line, the level bar
		// and getNextBreakLength.
		return _bookkeeper.getPomodorosTotal();
	}

	/**
	 * How many pomodoros were completed this week
	 */
	protected  int getPomodorosThisWeek() {
		return _bookkeeper.getPomodorosThisWeek();
	}
	
	/**
	 * How many pomodoros were done today
	 */
	protected  int getPomodorosToday() {
		return _bookkeeper.getPomodorosToday();
	}

}
