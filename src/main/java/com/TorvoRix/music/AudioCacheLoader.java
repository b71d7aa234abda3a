package com.TorvoRix.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads the cache map kept in the app file FILENAME and registers it under that name with
 * AudioCacheService, then reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	/** Set when the service is stopped, so a load still running is not registered */
	private volatile boolean cancelled;

	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("com.TorvoRix.music.extra.FILENAME");
		String result = "FILE_NOT_FOUND";
		if (getFileStreamPath(file).exists()) {
			try {
				final AudioCacheMap map = readFile(this, file);
				result = "CANCELLED";
				if (!cancelled) {
					AudioCacheService.registerMap(file, map);
					result = "LOADED";
				}
			} catch (IOException | IllegalArgumentException e) {
				// unreadable, or a state this app does not know
				result = "ERROR";
			}
		}
		final Intent broadcast = new Intent("com.TorvoRix.music.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.TorvoRix.music.extra.FILENAME", file);
		broadcast.putExtra("com.TorvoRix.music.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.TorvoRix.music.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Reads the cache map kept in the app file.
	 */
	static AudioCacheMap readFile(Context context, String file) throws IOException {
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(file)))) {
			return AudioCacheMap.read(input);
		}
	}
}
