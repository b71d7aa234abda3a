package com.TorvoRix.music;

import android.os.AsyncTask;

/**
 * AsyncTask whose result, whether it ran to the end or was cancelled, goes to its Listener on the
 * main thread.
 */
public abstract class LoadTask<P> extends AsyncTask<P, Void, Object> {

	/**
	 * Receives the task's result on the main thread.
	 */
	public interface Listener {
		void onPostExecute(Object result);
		void onCancelled(Object result);
	}

	private final Listener listener;

	protected LoadTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onPostExecute(result);
	}

	@Override
	protected void onCancelled(Object result) {
		listener.onCancelled(result);
	}
}
