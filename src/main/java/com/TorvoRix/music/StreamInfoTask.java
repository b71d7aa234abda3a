package com.TorvoRix.music;

public class StreamInfoTask extends LoadTask<String> {
	public StreamInfoTask(Listener listener) { super(listener); }
	@Override protected Object doInBackground(String... uris) { throw new UnsupportedOperationException(); }
}
