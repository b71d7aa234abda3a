package com.TorvoRix.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * For SET_DOWNLOADED, marks KEY as downloaded at PATH in the cache map of the app file
 * AUDIO_CACHE_FILENAME (the registered map, else the file's) and saves it, in the foreground while
 * it works. Reports SAVED, CANCELLED (the downloaded file is gone) or ERROR with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() { super("AudioCacheUpdater"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this, R.string.status_updating_cache));
		if ("com.TorvoRix.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			final String file = intent.getStringExtra("com.TorvoRix.music.extra.AUDIO_CACHE_FILENAME");
			final String key = intent.getStringExtra("com.TorvoRix.music.extra.KEY");
			final String path = intent.getStringExtra("com.TorvoRix.music.extra.PATH");
			String result = "CANCELLED";
			if (new File(path).exists()) {
				try {
					AudioCacheMap map = AudioCacheService.getRegisteredMap(file);
					if (map == null) {
						map = new AudioCacheMap(null);
						if (getFileStreamPath(file).exists()) {
							map = AudioCacheLoader.readFile(this, file);
						}
					}
					map.setFilePath(key, path);
					map.setAvailable(key, true);
					map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
					AudioCacheSaver.writeFile(this, file, map);
					result = "SAVED";
				} catch (IOException | IllegalArgumentException e) {
					result = "ERROR";
				}
			}
			final Intent broadcast = new Intent("com.TorvoRix.music.AudioCacheUpdater.broadcast." + result);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.TorvoRix.music.extra.KEY", key);
			broadcast.putExtra("com.TorvoRix.music.extra.PATH", path);
			broadcast.putExtra("com.TorvoRix.music.extra.AUTOPLAY", intent.getBooleanExtra("com.TorvoRix.music.extra.AUTOPLAY", false));
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.TorvoRix.music.extra.AUTOPLAY_INTENT");
			broadcast.putExtra("com.TorvoRix.music.extra.AUTOPLAY_INTENT", autoplayIntent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
		stopForeground(true);
	}
}
