package com.TorvoRix.music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by URI (a URL or a file path). Its result is a TrackInfo, or
 * null when the track cannot be read.
 */
public class StreamInfoTask extends LoadTask<String> {

	public StreamInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... uris) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that takes URLs as well as paths.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}
}
