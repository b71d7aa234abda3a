package com.TorvoRix.music;

public class MetadataFetchTask extends LoadTask<String> {
	public interface Callback { void onResult(ShoutcastInfo info); void onStatus(String message, int statusCode); }
	public MetadataFetchTask(Listener listener) { super(listener); }
	@Override protected Object doInBackground(String... uris) { throw new UnsupportedOperationException(); }
}
