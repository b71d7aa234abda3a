package com.TorvoRix.music;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running is set; the caller posts runnable
 * once and clears running (and removes the callbacks) to stop.
 */
public class BlinkTimer {

	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable runnable;

	public BlinkTimer(final Runnable task) {
		this.runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
