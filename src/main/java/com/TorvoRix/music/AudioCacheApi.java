/*
 * Declares the offline audio cache's operations on per-track records, keyed by string: progress,
 * state, availability, file path, downloading and deleting.
 */
package com.TorvoRix.music;

import android.app.PendingIntent;

public interface AudioCacheApi {
	/**
	 * Receives the key and the new cache state when a record changes.
	 */
	interface StatusListener { void onStatusChanged(String file, CacheItem.CacheState state); }
	void setItemProgress(String key, int progress);
	void setItemStatus(String key, CacheItem.CacheState state);
	void setItemAvailable(String key, boolean available);
	boolean download(String url);
	boolean deleteItem(String item);
	CacheItem getItem(String key);
	boolean isSaved(String item);
	String getFilePath(String key);
	boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
