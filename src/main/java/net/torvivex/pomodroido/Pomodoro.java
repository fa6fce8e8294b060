package net.torvivex.pomodroido;

import android.os.Bundle;

/**
 * State machine: IDLE → POMODORO → PAUSED → BREAK → FINISHED. The database is written only when
 * the pomodoro starts and when it stops, never for the break.
 */
public class Pomodoro {
	/* States */
	public static final int STATE_IDLE = 0;
	public static final int STATE_POMODORO = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_BREAK = 3;
	public static final int STATE_FINISHED = 4;

	/* Properties */

	private Bookkeeper _bookkeeper;
	private int _pomodoroId;
	private int _pomodoroDuration;
	private int _breakDuration;
	private long _startTimestamp;
	private int _state = STATE_IDLE;

	/* Constructors */

	public Pomodoro(Bookkeeper bookie, int duration, int breakDuration) {
		_bookkeeper = bookie;
		_pomodoroDuration = duration;
		_breakDuration = breakDuration;
	}

	/**
	 * Used by restore(). It skips all state checks, so whatever state the bundle holds is taken as
	 * is.
	 */
	private Pomodoro(Bookkeeper bookie, int duration, int breakDuration,
			int pomodoroId, int state, long startTime) {
		this(bookie, duration, breakDuration);
		_pomodoroId = pomodoroId;
		_state = state;
		_startTimestamp = startTime;
	}

	/* Public methods */

	// Returns the current state of the Pomodoro
	public int getState() {
		return _state;
	}

	// Starts the pomodoro. (Will be logged in the database)
	public void start() {
		if (_state != STATE_IDLE)
			throw new IllegalStateException("State must be IDLE");
		registerStarttime();
		// The row ID is narrowed to int; a failed insert stores -1.
		_pomodoroId = (int) _bookkeeper.startPomodoro(_pomodoroDuration);
		_state = STATE_POMODORO;
	}

	// Aborts the pomodoro. (Will be logged in the database)
	// An (optional) task reminder can be specified.
	public void abort(String taskReminder) {
		stop(true, taskReminder);
	}

	// Finishes the pomodoro. (Will be logged in the database)
	// An (optional) task reminder can be specified.
	public void finish(String taskReminder) {
		stop(false, taskReminder);
	}

	// Marks the current pomodoro as aborted in the database.
	public void rollback() {
		// Leaves _state unchanged and writes "aborted" from any state. The two-argument overload
		// keeps any stored reminder.
		_bookkeeper.stopPomodoro(_pomodoroId, false);
	}

	/* Protected methods */

	// Stops the running pomodoro or break, either aborted or completed
	// An (optional) task reminder can be specified.
	private void stop(boolean aborted, String taskReminder) {
		switch (_state) {
		case STATE_POMODORO:
			stopPomodoro(aborted, taskReminder);
			break;
		case STATE_BREAK:
			stopBreak(aborted);
			break;
		default:
			throw new IllegalStateException("State must be POMODORO or BREAK");
		}
	}

	// Stops the pomodoro and moves to the paused state.
	protected void stopPomodoro(boolean aborted, String taskReminder) {
		if (_state != STATE_POMODORO)
			throw new IllegalStateException("State must be POMODORO");

		_bookkeeper.stopPomodoro(_pomodoroId, !aborted, taskReminder);
		_state = STATE_PAUSED;
	}

	protected void startBreak() {
		if (_state != STATE_PAUSED)
			throw new IllegalStateException("State must be PAUSED");

		// Restarts the clock, so the elapsed getters measure the break from here on.
		registerStarttime();
		_state = STATE_BREAK;
	}

	protected void registerStarttime() {
		_startTimestamp = System.currentTimeMillis();
	}
	
	protected void stopBreak(boolean aborted) {
		// PAUSED is also accepted, so a break can be ended without ever being started.
		if (_state != STATE_BREAK && _state != STATE_PAUSED)
			throw new IllegalStateException("State must be BREAK or PAUSED");

		_state = STATE_FINISHED;
	}

	/* Methods related to the instance state */

	// Stores the Pomodoro object, together with the bundle
	public void save(Bundle outState) {
		outState.putInt("pomodoro.duration", _pomodoroDuration);
		outState.putInt("pomodoro.break", _breakDuration);
		outState.putInt("pomodoro.id", _pomodoroId);
		outState.putLong("pomodoro.starttime", _startTimestamp);
		outState.putInt("pomodoro.state", _state);
	}

	// Creates a new pomodoro based on previously saved data from a bundle
	public static Pomodoro restore(Bookkeeper bookie, Bundle bundle) {
		// Missing keys read as 0, which gives an IDLE pomodoro with zero durations and ID 0.
		return new Pomodoro(bookie, bundle.getInt("pomodoro.duration"),
				bundle.getInt("pomodoro.break"), bundle.getInt("pomodoro.id"),
				bundle.getInt("pomodoro.state"),
				bundle.getLong("pomodoro.starttime"));
	}

	/* Public getters */

	public boolean isRunning() {
		return _state == STATE_POMODORO;
	}

	public boolean isBreak() {
		return _state == STATE_BREAK;
	}

	// Total length of the pomodoro, including break time
	public int getTotalDuration() {
		return getPomodoroDuration() + getBreakDuration();
	}

	// Length of the pomodoro
	public int getPomodoroDuration() {
		return _pomodoroDuration;
	}

	// Length of the break
	public int getBreakDuration() {
		return _breakDuration;
	}

	// Seconds since UNIX epoch
	public long getStartTime() {
		// Whole seconds; for example, 1500 ms gives 1.
		return (long) Math.ceil(_startTimestamp / 1000);
	}

	public long getStartTimeMillis() {
		return _startTimestamp;
	}

	public int getElapsedSeconds() {
		return (int) ((System.currentTimeMillis() - _startTimestamp) / 1000);
	}

	public int getElapsedMillis() {
		// The int cast holds roughly 24 days of milliseconds.
		return (int) (System.currentTimeMillis() - _startTimestamp);
	}
}
