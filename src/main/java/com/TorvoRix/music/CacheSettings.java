package com.TorvoRix.music;

import android.os.Environment;

/**
 * Tells whether the offline cache can work now: its folder lives on the external storage.
 */
public class CacheSettings {
	/**
	 * @return Whether the cache can be used, that is its storage is mounted, if only for reading
	 */
	static boolean isEnabled() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * @return Whether files may be downloaded into the cache, that is its storage is writable
	 */
	static boolean isDownloadingAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
