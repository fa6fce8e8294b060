package net.torvivex.pomodroido.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the database in which Bookkeeper records the pomodoros.
 */
public class PomodroidoOpenHelper extends SQLiteOpenHelper {
	/**
	 * The tests open their own helper on this same file to check what Bookkeeper wrote.
	 */
	private static final String DATABASE_NAME = "pomodroido.db";
	/**
	 * Raise this with any schema change; onUpgrade does nothing, so an installed database would
	 * keep its old table.
	 */
	private static final int DATABASE_VERSION = 1;

	public PomodroidoOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No insert sets the timestamp: it is the time of the start, in UTC as the statistics read it
		db.execSQL("create table pomodoros ("
				+ "_id integer primary key autoincrement, "
				+ "state text not null, "
				+ "duration integer not null, "
				+ "task_reminder text, "
				+ "timestamp datetime not null default current_timestamp)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only one version so far
	}
}
