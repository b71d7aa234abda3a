package com.TorvoRix.music;

import android.os.AsyncTask;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback { void onDeleted(boolean success); }
	public FileDeleteTask(Callback callback) { throw new UnsupportedOperationException(); }
	@Override protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException(); }
}
