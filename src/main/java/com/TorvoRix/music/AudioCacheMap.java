package com.TorvoRix.music;

public class AudioCacheMap {
	public interface OnDeleteListener { void onDelete(String file, String path, boolean success); }
	public static final AudioCacheMap EMPTY = null;
	public AudioCacheApi.StatusListener statusListener;
	public OnDeleteListener deleteListener;
	public AudioCacheMap(OnDeleteListener deleteListener) { throw new UnsupportedOperationException(); }
	public boolean contains(String key) { throw new UnsupportedOperationException(); }
	public CacheItem getItem(String key) { throw new UnsupportedOperationException(); }
	public CacheItem.CacheState getState(String key) { throw new UnsupportedOperationException(); }
	public boolean isSaved(String key) { throw new UnsupportedOperationException(); }
	public String getFilePath(String key) { throw new UnsupportedOperationException(); }
	public void setFilePath(String key, String path) { throw new UnsupportedOperationException(); }
	public String createFilePath(String key) { throw new UnsupportedOperationException(); }
	public String getDirectory() { throw new UnsupportedOperationException(); }
	public void setStatus(String key, CacheItem.CacheState state) { throw new UnsupportedOperationException(); }
	public void setAvailable(String key, boolean available) { throw new UnsupportedOperationException(); }
	public void setProgress(String key, int progress) { throw new UnsupportedOperationException(); }
	public void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
}
