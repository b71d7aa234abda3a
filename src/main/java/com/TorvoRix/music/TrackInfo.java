package com.TorvoRix.music;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as read by StreamInfoTask or AssetInfoTask.
 */
public class TrackInfo {
	public String artist, album, year;

	/**
	 * The artist, album and year tags of the retriever's data source; each is null when missing.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		final TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
