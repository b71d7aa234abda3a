package com.TorvoRix.music;

/**
 * One record of the offline cache map: whether the track's file is in the cache folder, what is
 * happening to the track, the file's name in that folder and the stored playback position.
 */
public class CacheItem {
	/** What is happening to a track of the cache */
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR }
	/** Whether the track's file is in the cache folder */
	public boolean cached;
	public CacheState state = CacheState.NONE;
	/** The name of the track's file inside the map's directory, empty when it has none */
	public String filename = "";
	/** The stored playback position, in milliseconds */
	public int progress;

	/**
	 * @return A record for a track the cache knows nothing of
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
