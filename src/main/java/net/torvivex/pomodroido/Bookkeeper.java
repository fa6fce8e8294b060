package net.torvivex.pomodroido;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import net.torvivex.pomodroido.database.PomodroidoOpenHelper;

/**
 * Records pomodoros as rows in the "pomodoros" table and counts the completed ones. One database
 * handle is opened lazily and kept until release().
 */
public class Bookkeeper {

	/* Constants */
	private static final String STATE_ABORTED = "aborted";
	private static final String STATE_RUNNING = "running";
	private static final String STATE_COMPLETED = "completed";

	/* Properties */

	protected Context _context;
	protected SQLiteDatabase _db;

	/* Constructor */

	public Bookkeeper(Context context) {
		_context = context;
	}

	/* Database access */

	// Returns the database, opens one if there isn't one currently
	private SQLiteDatabase getDatabase() {
		// This also reopens the handle after release() or any other close, so callers never have
		// to open it themselves.
		if (_db == null || !_db.isOpen())
			_db = new PomodroidoOpenHelper(_context).getWritableDatabase();
		return _db;
	}
	
	// Call this release the database when this class is not used anymore
	public void release() {
		if (_db != null) {
			_db.close();
			_db = null;
		}
	}

	/* Pomodoro start/stop */

	// Creates a pomodoro for a given duration
	public long startPomodoro(long duration) {
		ContentValues values = new ContentValues();
		values.put("state", STATE_RUNNING);
		values.put("duration", duration);
		// Returns the new row ID, or -1 if the insert fails. Every new row starts in the running
		// state.
		return getDatabase().insert("pomodoros", null, values);
	}

	// Stops a given pomodoro, given its ID and whether it was completed
	public void stopPomodoro(long pomodoroId, boolean success) {
		stopPomodoro(pomodoroId, success, null);
	}

	// Stops a given pomodoro, given its ID, whether it was completed, and a reminder describing what it was spent on
	public void stopPomodoro(long pomodoroId, boolean success, String taskReminder) {
		ContentValues values = new ContentValues();
		values.put("state", success ? STATE_COMPLETED : STATE_ABORTED);
		// A null reminder leaves any stored reminder as it is rather than clearing it.
		if (taskReminder != null)
			values.put("task_reminder", taskReminder);
		// An ID that matches no row updates nothing and raises no error.
		getDatabase().update("pomodoros", values, "_id = ?",
				new String[] { String.valueOf(pomodoroId) });
	}
	
	/* Statistics */

	/**
	 * Returns the total number of pomodoros the user has completed
	 * 
	 * @return Number of pomodoros
	 */
	public int getPomodorosTotal() {
		SQLiteStatement dbJournalCountQuery = getDatabase()
				.compileStatement(
						"select count(*) " + "from pomodoros "
								+ "where state = '" + STATE_COMPLETED + "'");
		// count(*) always yields exactly one row, so simpleQueryForLong always has a value to
		// read.
		int count = (int) dbJournalCountQuery.simpleQueryForLong();
		dbJournalCountQuery.close();
		return count;
	}

	/**
	 * Returns the number of completed pomodoros in the current week
	 * 
	 * @return Number of pomodoros in the week
	 */
	public int getPomodorosThisWeek() {
		// Dates are compared in local time; the week runs Monday to Sunday. 'weekday 0' moves
		// forward to the next Sunday, or stays on today if it is Sunday. Example: on Wednesday the
		// 10th, the upper bound is Sunday the 14th (included) and the lower bound is the 7th
		// (excluded), so the 8th through the 14th are counted.
		SQLiteStatement dbJournalCountQuery = getDatabase()
				.compileStatement(
						"select count(*) " +
						"from pomodoros " +
						"where date(timestamp, 'localtime') > date('now', 'localtime', 'weekday 0', '-7 days')" +
						" and date(timestamp, 'localtime') <= date('now', 'localtime', 'weekday 0')" + 
						" and state = '" + STATE_COMPLETED + "'");
		int count = (int) dbJournalCountQuery.simpleQueryForLong();
		dbJournalCountQuery.close();
		return count;
	}

	/**
	 * Returns the number of pomodoros the user did today.
	 * 
	 * @return Number of pomodoros
	 */
	public int getPomodorosToday() {
		SQLiteStatement dbJournalCountQuery = getDatabase()
				.compileStatement(
						"select count(*) "
								+ "from pomodoros "
								+ "where date(timestamp, 'localtime') == date('now', 'localtime')"
								+ "and state = '" + STATE_COMPLETED + "'");
		int count = (int) dbJournalCountQuery.simpleQueryForLong();
		dbJournalCountQuery.close();
		return count;
	}

}
