package com.TorvoRix.music;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline cache's records, one {@link CacheItem} per track URL, with the tracks' files in
 * {@link #getDirectory()}. AudioCacheLoader reads it from an app file and AudioCacheSaver writes it
 * back. Its methods are synchronized, since the saver writes it on its own thread.
 */
public class AudioCacheMap {
	/** Told whether a file the map no longer points to was deleted */
	public interface OnDeleteListener { void onDelete(String file, String path, boolean success); }

	/** A map with no records, standing for no map at all */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/** Told of every change of a record, with the record's state */
	public AudioCacheApi.StatusListener statusListener;
	public OnDeleteListener deleteListener;
	/** The records by track URL */
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(OnDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads a map written by {@link #write(DataOutputStream)}.
	 */
	static AudioCacheMap read(DataInputStream input) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		for (int count = input.readInt(); count > 0; count--) {
			final String key = input.readUTF();
			final CacheItem item = new CacheItem();
			item.cached = input.readBoolean();
			item.state = CacheItem.CacheState.valueOf(input.readUTF());
			item.filename = input.readUTF();
			item.progress = input.readInt();
			map.items.put(key, item);
		}
		return map;
	}

	synchronized void write(DataOutputStream output) throws IOException {
		output.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			output.writeUTF(entry.getKey());
			output.writeBoolean(entry.getValue().cached);
			output.writeUTF(entry.getValue().state.name());
			output.writeUTF(entry.getValue().filename);
			output.writeInt(entry.getValue().progress);
		}
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * @return The record of the track, or an empty one when the map has none
	 */
	public synchronized CacheItem getItem(String key) {
		final CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/**
	 * @return Whether the track has a file of its own in the cache folder, downloaded or on its way
	 */
	public synchronized boolean isSaved(String key) {
		return getItem(key).filename.length() > 0;
	}

	/**
	 * @return The path of the track's file in the cache folder, empty when it has none
	 */
	public synchronized String getFilePath(String key) {
		final String filename = getItem(key).filename;
		return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
	}

	/**
	 * Records the track's file, by its name in the cache folder. A file it had before under another
	 * name is deleted, and the delete listener told.
	 */
	public synchronized void setFilePath(final String key, String path) {
		final String previous = getFilePath(key);
		record(key).filename = new File(path).getName();
		if (previous.length() > 0 && !previous.equals(getFilePath(key)) && new File(previous).exists()) {
			new FileDeleteTask(success -> {
				if (deleteListener != null) {
					deleteListener.onDelete(key, previous, success);
				}
			}).execute(previous);
		}
		changed(key);
	}

	/**
	 * @return A path in the cache folder for the track's file: a hash of the URL, then its file name
	 */
	public String createFilePath(String key) {
		return new File(getDirectory(),
				Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
	}

	/**
	 * @return The cache folder, in the app's files on the external storage
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.TorvoRix.music/files/audio_cache").getPath();
	}

	public synchronized void setStatus(String key, CacheItem.CacheState state) {
		record(key).state = state;
		changed(key);
	}

	public synchronized void setAvailable(String key, boolean available) {
		record(key).cached = available;
		changed(key);
	}

	/**
	 * Stores the playback position of the track.
	 */
	public synchronized void setProgress(String key, int progress) {
		record(key).progress = progress;
		changed(key);
	}

	/**
	 * Takes over the records of the other map, whose records win over this map's own.
	 */
	public void mergeFrom(AudioCacheMap other) {
		final Map<String, CacheItem> others;
		synchronized (other) {
			others = new HashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				items.put(entry.getKey(), entry.getValue());
				changed(entry.getKey());
			}
		}
	}

	/**
	 * @return The record of the track, made when the map has none
	 */
	private CacheItem record(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key) {
		if (statusListener != null) {
			statusListener.onStatusChanged(key, items.get(key).state);
		}
	}
}
