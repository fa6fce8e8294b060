/*
 * Checks Bookkeeper's three counts against rows that were recorded through Bookkeeper and then had
 * their timestamps rewritten with SQL. Six pomodoros are started. Four are stopped as completed,
 * one as not completed, and one is never stopped. Two of the completed ones are moved to noon on
 * this week's Sunday and on the Sunday before. The expected today, week and total counts follow
 * from which range each row lands in.
 */
package net.torvivex.pomodroido;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import android.database.sqlite.SQLiteDatabase;

import net.torvivex.pomodroido.database.PomodroidoOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The statistics: completed pomodoros today, in this week (Monday to Sunday) and in total.
 */
@RunWith(RobolectricTestRunner.class)
public class BookkeeperTest {

	@Test
	public void countsCompletedPomodorosOnly() {
		Bookkeeper bookkeeper = new Bookkeeper(RuntimeEnvironment.getApplication());
		bookkeeper.stopPomodoro(bookkeeper.startPomodoro(1500), true);
		bookkeeper.stopPomodoro(bookkeeper.startPomodoro(1500), true, "Write the report");
		// Stopped with false, so it is expected to stay out of every count.
		bookkeeper.stopPomodoro(bookkeeper.startPomodoro(1500), false);
		// Started but never stopped, so it is also expected to count nowhere.
		bookkeeper.startPomodoro(1500);
		// The ids that startPomodoro returns are kept so that the updates below can find these two
		// rows.
		long sunday = bookkeeper.startPomodoro(1500);
		bookkeeper.stopPomodoro(sunday, true);
		long lastSunday = bookkeeper.startPomodoro(1500);
		bookkeeper.stopPomodoro(lastSunday, true);

		// noon on this week's Sunday and on the one before, in local time
		SQLiteDatabase db = new PomodroidoOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// SQLite's 'weekday 0' keeps a local date that is already a Sunday and otherwise moves it
		// forward to the next Sunday. So '+0 days' gives this Monday-to-Sunday week's Sunday and
		// '-7 days' the Sunday before. The local noon is then turned into UTC, which is how the
		// table stores timestamps.
		db.execSQL("update pomodoros set timestamp = datetime(date('now', 'localtime', 'weekday 0', ?) || ' 12:00:00', 'utc') where _id = ?",
				new Object[] { "+0 days", sunday });
		db.execSQL("update pomodoros set timestamp = datetime(date('now', 'localtime', 'weekday 0', ?) || ' 12:00:00', 'utc') where _id = ?",
				new Object[] { "-7 days", lastSunday });
		db.close();

		// Two completed rows stay at the current time, and the row on this week's Sunday counts
		// today only when today is Sunday, giving 3 or 2. The week count is 3 because last
		// Sunday's row falls outside this week, and the total is all 4 completed rows.
		boolean todayIsSunday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
		assertEquals(todayIsSunday ? 3 : 2, bookkeeper.getPomodorosToday());
		assertEquals(3, bookkeeper.getPomodorosThisWeek());
		assertEquals(4, bookkeeper.getPomodorosTotal());
		bookkeeper.release();
	}
}
