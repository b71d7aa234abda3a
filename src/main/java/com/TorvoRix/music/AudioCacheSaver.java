package com.TorvoRix.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under FILENAME into that app file, in the
 * foreground while it works, then reports SAVED, CANCELLED (nothing registered under the name any
 * more) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() { super("AudioCacheSaver"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this, R.string.status_saving_cache));
		final String file = intent.getStringExtra("com.TorvoRix.music.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getRegisteredMap(file);
		String result = "CANCELLED";
		if (map != null) {
			try {
				writeFile(this, file, map);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		stopForeground(true);
		final Intent broadcast = new Intent("com.TorvoRix.music.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.TorvoRix.music.extra.FILENAME", file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Writes the map into the app file through a temporary file, so a failed write leaves the old
	 * file whole.
	 */
	static void writeFile(Context context, String file, AudioCacheMap map) throws IOException {
		final File temporary = context.getFileStreamPath(file + ".tmp");
		try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
			map.write(output);
		}
		if (!temporary.renameTo(context.getFileStreamPath(file))) {
			throw new IOException("Unable to replace " + file);
		}
	}

	/**
	 * @return The notification shown while a cache service works in the foreground
	 */
	static Notification foregroundNotification(Context context, int text) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(text))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}
}
