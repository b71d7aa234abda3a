package com.TorvoRix.music;

public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR }
	public boolean cached;
	public CacheState state = CacheState.NONE;
	public String filename;
	public static CacheItem empty() { throw new UnsupportedOperationException(); }
}
