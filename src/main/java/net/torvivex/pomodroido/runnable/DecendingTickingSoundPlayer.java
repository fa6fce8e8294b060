/*
 * Plays the ticking sound at full volume for four delays, then fades it out on its own thread,
 * ending early on stopSound or interruption.
 */
package net.torvivex.pomodroido.runnable;

import android.content.Context;
import android.util.Log;

public class DecendingTickingSoundPlayer extends TickingSoundPlayer {
	
	private final long _delay;
	
	public DecendingTickingSoundPlayer(Context ctx, long delay) {
		super(ctx);
		_delay = delay;
	}
	
	@Override
	public void run() {
		Log.i(TAG, "Starting (descending) ticking sound");
		_prepareSound();
		_mediaPlayer.start();
		try {
			Thread.sleep(_delay*4);
			// Volume drops by 0.05 per step; with a delay of 100 ms the fade takes about two
			// seconds after a 400 ms start.
			for (float i = 1; i>0 ; i = i-0.05f) {
				_mediaPlayer.setVolume(i, i);
				Thread.sleep(_delay);
				if (_stop) {
					break;
				}
			}
		} catch (InterruptedException e) {
			// if interrupted, nothing is done, it will break out of the loop
		}
		_mediaPlayer.release();
		Log.i(TAG, "Released media player, ending thread");
	}
	
}
