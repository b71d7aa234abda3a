package com.TorvoRix.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the descriptor the screen opened, and closes it. Its
 * result is a TrackInfo, or null when the track cannot be read.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor> {

	public AssetInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		final AssetFileDescriptor file = files[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				file.close();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}
}
