package com.TorvoRix.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * IntentService that copies a track into the shared storage folder for a sound type, registers the
 * copy with MediaStore as that kind of sound and makes it the default, reporting RINGTONE_SET or
 * ERROR (with ERROR_MESSAGE) as a local broadcast. A failure changes no default.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.TorvoRix.music.SetRingtoneService.";

	/** A remote track's download reports to nobody and is never cancelled. */
	private static final Downloader.ProgressListener NO_PROGRESS = new Downloader.ProgressListener() {
		@Override public void setTotalBytes(long totalBytes) { }
		@Override public int getChunkSize() { return 64 * 1024; }
		@Override public boolean onProgress(long progressBytes) { return false; }
	};

	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
		Intent result;
		try {
			final Uri uri = copyAndRegister(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET");
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = new Intent(PREFIX + "ERROR");
			result.putExtra("com.TorvoRix.music.extra.ERROR_MESSAGE", e.toString());
		}
		// The screen listens in the DEFAULT category.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the track into the public folder of its type (Ringtones, Notifications or Alarms) as a
	 * MediaStore entry marked as that kind of sound, and returns the entry's uri.
	 */
	private Uri copyAndRegister(AudioItem item, String folder, int type) throws IOException {
		final String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: directory = Environment.DIRECTORY_RINGTONES; break;
			case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; break;
			case RingtoneManager.TYPE_ALARM: directory = Environment.DIRECTORY_ALARMS; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		final String name = Uri.parse(item.uri).getLastPathSegment();
		final ContentResolver resolver = getContentResolver();
		final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final ContentValues values = new ContentValues();
		if (Build.VERSION.SDK_INT >= 29) {
			// MediaStore makes the file in the folder itself.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			final String path = new File(dir, name).getAbsolutePath();
			// An earlier copy under this name is replaced, not listed twice.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
			values.put(MediaStore.MediaColumns.DATA, path);
		}
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
			MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		try (InputStream in = openTrack(item, folder)) {
			final Uri uri = resolver.insert(table, values);
			if (uri == null) {
				throw new IOException("MediaStore did not take " + name);
			}
			try (OutputStream out = resolver.openOutputStream(uri)) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} catch (IOException e) {
				// An entry without its sound is not left behind.
				resolver.delete(uri, null, null);
				throw e;
			}
			return uri;
		}
	}

	/**
	 * Opens an asset track from the playlist's asset folder, or downloads a remote one first.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Example: folder "audio" and uri "a.wav" give the asset "audio/a.wav".
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		final File download = File.createTempFile("ringtone", null, getCacheDir());
		try {
			Downloader.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), NO_PROGRESS);
			return new FileInputStream(download);
		} finally {
			// An open stream still reads the file after it is deleted.
			download.delete();
		}
	}
}
