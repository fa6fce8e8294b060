/*
 * Plays a looping ticking sound on its own thread until another thread calls stopSound or
 * interrupts it. run prepares a fresh player, starts it, polls the stop flag, then releases the
 * player; subclasses reuse the shared fields and _prepareSound.
 */
package net.torvivex.pomodroido.runnable;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import net.torvivex.pomodroido.R;

/** 
 * Helper for playing ticking sound while timer is running
 *
 */
public class TickingSoundPlayer extends Thread {
	protected static final String TAG = "TickingSoundPlayer";
	protected final Context _ctx;
	protected MediaPlayer _mediaPlayer;
	/**
	 * Volatile so the polling thread sees a stop set from another thread.
	 */
	protected volatile boolean _stop;
	
	public TickingSoundPlayer(Context ctx) {
		super();
		_ctx = ctx;
		_stop = false;
	}

	public synchronized void stopSound() {
		Log.i(TAG, "Received stop signal");
		_stop = true;
	}
	
	protected void _prepareSound() {
		_mediaPlayer = MediaPlayer.create(_ctx, R.raw.clock_ticking_loop);
		_mediaPlayer.setLooping(true);
		_mediaPlayer.setVolume(1, 1);
	}
	
	@Override
	public void run() {
		Log.i(TAG, "Starting ticking sound");
		_prepareSound();
		_mediaPlayer.start();
		try {
			// Polling every 500 ms means a stop can take up to half a second.
			while(_stop == false) {
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			// if interrupted, nothing is done, it will break out of the loop
		}
		_mediaPlayer.release();
		Log.i(TAG, "Released media player, ending thread");
	}
}
