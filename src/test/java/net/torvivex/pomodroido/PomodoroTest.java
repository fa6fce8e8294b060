/*
 * Checks Pomodoro's state transitions and PomodoroLevel's level table. A transition out of order
 * must throw IllegalStateException. Each way a pomodoro ends is checked by reading its row back
 * from the pomodoros table by _id. Levels are checked at their boundaries (0, 5, 6, 24 and 25
 * completed pomodoros), along with the HTML string a level renders to.
 */
package net.torvivex.pomodroido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.torvivex.pomodroido.database.PomodroidoOpenHelper;
import net.torvivex.pomodroido.game.PomodoroLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the pomodoro cycle rests on: Pomodoro's states and the levels.
 */
@RunWith(RobolectricTestRunner.class)
public class PomodoroTest {
	/**
	 * The two pomodoros below are the first rows written, so they get _id 1 and 2, which row()
	 * relies on.
	 */
	private final Bookkeeper _bookkeeper = new Bookkeeper(RuntimeEnvironment.getApplication());

	@Test
	public void stateMachineRecordsAndRefusesTransitions() {
		Pomodoro aborted = new Pomodoro(_bookkeeper, 1500, 300);
		// A new pomodoro can neither finish nor start a break before start.
		refuses(() -> aborted.finish(null));
		refuses(() -> aborted.startBreak());
		aborted.start();
		refuses(() -> aborted.start());
		refuses(() -> aborted.startBreak());
		// abort records the row with its task and leaves the state PAUSED.
		aborted.abort("Read");
		assertEquals(Pomodoro.STATE_PAUSED, aborted.getState());
		assertEquals("aborted/Read", row(1));

		Pomodoro completed = new Pomodoro(_bookkeeper, 1500, 300);
		completed.start();
		// finish on a running pomodoro records it as completed, with the task.
		completed.finish("Write");
		assertEquals("completed/Write", row(2));
		completed.startBreak();
		completed.finish(null);
		assertEquals(Pomodoro.STATE_FINISHED, completed.getState());
		// Once finished, neither abort nor stopBreak is allowed.
		refuses(() -> completed.abort(null));
		refuses(() -> completed.stopBreak(false));

		// a voided pomodoro is recorded aborted, keeping its task
		completed.rollback();
		assertEquals("aborted/Write", row(2));
	}

	@Test
	public void levelsGrowWithTheCubeRoot() {
		// Levels change at 6 and at 25: 5 is still level 1 and 24 is still level 2. Level 3 spans
		// 25 to 62, and level 1 starts at 0.
		assertEquals(1, PomodoroLevel.calculate(0).getLevel());
		assertEquals(1, PomodoroLevel.calculate(5).getLevel());
		assertEquals(2, PomodoroLevel.calculate(6).getLevel());
		assertEquals(2, PomodoroLevel.calculate(24).getLevel());
		PomodoroLevel third = PomodoroLevel.calculate(25);
		assertEquals(3, third.getLevel());
		assertEquals(25, third.getLevelStartPoint());
		assertEquals(62, third.getLevelEndPoint());
		assertEquals(0, PomodoroLevel.calculate(0).getLevelStartPoint());
		assertEquals("Level: <b>Amateur <font color=#aaffffff>(3)</font></b>", third.toString());
		// A level built directly with the number 12 has no name, so its string shows only the
		// number.
		PomodoroLevel unnamed = new PomodoroLevel(12);
		assertNull(unnamed.getLevelName());
		assertEquals("Level: <b>12</b>", unnamed.toString());
	}

	/**
	 * Passes only when the transition throws IllegalStateException. If nothing is thrown, fail
	 * ends the test.
	 */
	private static void refuses(Runnable transition) {
		try {
			transition.run();
			fail("transition accepted");
		} catch (IllegalStateException expected) {
		}
	}

	/**
	 * Reads one row by _id as state/task_reminder. moveToFirst's result is not checked, so the id
	 * must exist.
	 */
	private static String row(long id) {
		SQLiteDatabase db = new PomodroidoOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor cursor = db.rawQuery("select state, task_reminder from pomodoros where _id = ?", new String[] { String.valueOf(id) });
		cursor.moveToFirst();
		String row = cursor.getString(0) + "/" + cursor.getString(1);
		cursor.close();
		db.close();
		return row;
	}
}
