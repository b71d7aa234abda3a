package com.TorvoRix.music;

import android.os.AsyncTask;

public abstract class LoadTask<P> extends AsyncTask<P, Void, Object> {
	public interface Listener { void onPostExecute(Object result); void onCancelled(Object result); }
	protected LoadTask(Listener listener) { throw new UnsupportedOperationException(); }
}
