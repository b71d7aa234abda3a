package com.TorvoRix.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.TorvoRix.music.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 12, 18 and 19: the offline cache from the screen, AudioCacheService's intents, the map, and the downloads. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	static final String P = "com.TorvoRix.music.", URL = AppHarness.BASE_URL + "/remote_track.wav";
	final List<Intent> seen = new CopyOnWriteArrayList<>();

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Records the cache's broadcasts (and the downloader's PROGRESS, CANCELLED, ERROR) from now on. */
	void record(final Context context) {
		final IntentFilter filter = new IntentFilter();
		for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR".split(" ")) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		for (String action : "PROGRESS CANCELLED ERROR".split(" ")) {
			filter.addAction(P + "FileDownloader.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) {
				seen.add(intent);
			}
		}, filter);
	}

	/** The recorded broadcasts as "AudioCache.DOWNLOADED", "FileDownloader.PROGRESS"... */
	List<String> names() {
		final List<String> names = new ArrayList<>();
		for (Intent intent : seen) {
			names.add(intent.getAction().substring(P.length()).replace("broadcast.", ""));
		}
		return names;
	}

	static void cacheIntent(final AppHarness harness, final String action, final String url) {
		harness.app.startService(new Intent(P + "AudioCache.action." + action, null, harness.app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", url));
	}

	@Test
	public void downloadAndDeleteIntentsWorkWithoutTheScreen() throws Exception {
		try (AppHarness harness = new AppHarness()) {
			final byte[] audio = new byte[300000];
			Arrays.fill(audio, (byte) 7);
			harness.serve("/remote_track.wav", 200, "audio/wav", audio)
					.serve("/page.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes())
					.serve("/gone.wav", 404, "text/plain", new byte[0]);
			final AudioCacheService service = harness.service(AudioCacheService.class);
			record(harness.app);

			cacheIntent(harness, "DOWNLOAD", URL);
			harness.until(() -> names().contains("AudioCache.DOWNLOADED"));
			assertEquals(Arrays.asList("AudioCache.DOWNLOADING", "FileDownloader.PROGRESS", "AudioCache.DOWNLOADED"), names());
			final File file = new File(service.getFilePath(URL));
			assertEquals(service.cacheMap.getDirectory(), file.getParent());
			assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
			assertTrue(service.getItem(URL).cached);
			assertEquals(CacheState.DOWNLOADED, service.getItem(URL).state);

			cacheIntent(harness, "DOWNLOAD", URL);
			harness.until(() -> names().contains("AudioCache.ALREADY_IN_CACHE"));
			cacheIntent(harness, "DELETE", URL);
			harness.until(() -> names().contains("AudioCache.DELETED"));
			assertFalse(file.exists());
			assertFalse(service.getItem(URL).cached);

			// An HTML page and an HTTP error end as ERROR with their message, leaving no file.
			for (String page : new String[] {"/page.wav text/html", "/gone.wav 404"}) {
				final String url = AppHarness.BASE_URL + page.split(" ")[0];
				seen.clear();
				cacheIntent(harness, "DOWNLOAD", url);
				harness.until(() -> service.getItem(url).state == CacheState.ERROR && names().contains("AudioCache.ERROR"));
				final Intent error = seen.get(names().indexOf("AudioCache.ERROR"));
				assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(page.split(" ")[1]));
				assertFalse(new File(service.getFilePath(url)).exists());
			}
		}
	}

	@Test
	public void mapRulesAndItsFiles() throws Exception {
		try (AppHarness harness = new AppHarness()) {
			final List<String> changes = new ArrayList<>();
			final AudioCacheMap map = new AudioCacheMap(null);
			map.statusListener = (key, state) -> changes.add(key + " " + state);
			assertEquals(CacheState.NONE, map.getState(URL));
			assertFalse(map.contains(URL) || map.isSaved(URL));
			assertEquals("", map.getFilePath(URL));
			map.setStatus(URL, CacheState.QUEUED);
			map.setFilePath(URL, map.createFilePath(URL));
			assertTrue(map.contains(URL) && map.isSaved(URL));
			assertEquals(new File(map.getDirectory(), map.getItem(URL).filename).getPath(), map.getFilePath(URL));
			assertEquals(Arrays.asList(URL + " QUEUED", URL + " QUEUED"), changes);

			// Merged records win over the map's own; the others stay.
			final AudioCacheMap other = new AudioCacheMap(null);
			other.setStatus(URL, CacheState.ERROR);
			other.setProgress("b", 5);
			map.setProgress("c", 6);
			map.mergeFrom(other);
			assertEquals(CacheState.ERROR, map.getState(URL));
			assertEquals(5, map.getItem("b").progress);
			assertEquals(6, map.getItem("c").progress);

			// A new file for a record deletes its old one and tells the delete listener.
			final File old = new File(map.getDirectory(), "old.wav");
			old.getParentFile().mkdirs();
			old.createNewFile();
			final List<String> deleted = new ArrayList<>();
			map.deleteListener = (key, path, success) -> deleted.add(key + " " + path + " " + success);
			map.setFilePath("c", old.getPath());
			map.setFilePath("c", map.createFilePath("c"));
			harness.until(() -> !deleted.isEmpty());
			assertEquals(Arrays.asList("c " + old.getPath() + " true"), deleted);
			assertFalse(old.exists());

			// The updater marks a download in another cache file; the loader reads it back.
			final IntentFilter filter = new IntentFilter(P + "AudioCacheUpdater.broadcast.SAVED");
			filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction(P + "AudioCacheSaver.broadcast.CANCELLED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
				@Override public void onReceive(Context c, Intent intent) {
					seen.add(intent);
				}
			}, filter);
			final File track = new File(map.getDirectory(), "track.wav");
			track.createNewFile();
			harness.app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, harness.app, AudioCacheUpdater.class)
					.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(P + "extra.KEY", URL)
					.putExtra(P + "extra.PATH", track.getPath()).putExtra(P + "extra.AUTOPLAY", true));
			harness.until(() -> !seen.isEmpty());
			assertEquals(URL, seen.get(0).getStringExtra(P + "extra.KEY"));
			assertTrue(seen.get(0).getBooleanExtra(P + "extra.AUTOPLAY", false));
			for (String file : new String[] {"other.dat", "missing.dat"}) {
				harness.app.startService(new Intent(harness.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", file));
			}
			harness.until(() -> seen.size() == 2 && AudioCacheService.getRegisteredMap("other.dat") != null);
			assertEquals("missing.dat", seen.get(1).getStringExtra(P + "extra.FILENAME"));
			final CacheItem item = AudioCacheService.getRegisteredMap("other.dat").getItem(URL);
			assertTrue(item.cached);
			assertEquals(CacheState.DOWNLOADED, item.state);
			assertEquals(track.getName(), item.filename);
			// A saver asked for a file nobody registers any more has nothing to save.
			AudioCacheService.registerMap("other.dat", null);
			harness.app.startService(new Intent(harness.app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "other.dat"));
			harness.until(() -> seen.size() == 3);
			assertEquals(P + "AudioCacheSaver.broadcast.CANCELLED", seen.get(2).getAction());
		}
	}

	@Test
	public void downloaderReportsEachChunkAndStopsWhenAsked() throws Exception {
		try (AppHarness harness = new AppHarness()) {
			harness.serve("/big.wav", 200, "audio/wav", new byte[100000]);
			final File file = new File(harness.app.getFilesDir(), "big.wav");
			final long[] total = {0};
			final List<Long> progress = new ArrayList<>();
			for (boolean stop : new boolean[] {false, true}) {
				progress.clear();
				Downloader.download(AppHarness.BASE_URL + "/big.wav", file, "audio/*", Arrays.asList("text/html"),
						new Downloader.ProgressListener() {
							@Override public void setTotalBytes(long totalBytes) {
								total[0] = totalBytes;
							}
							@Override public int getChunkSize() {
								return 16384;
							}
							@Override public boolean onProgress(long progressBytes) {
								progress.add(progressBytes);
								return stop;
							}
						});
				assertEquals(100000, total[0]);
				assertEquals(stop, !file.exists());
				// Once per chunk (reads are at most 8 KB), then at the end; a stop ends it at once.
				assertEquals(stop ? 1 : 100000L, stop ? progress.size() : (long) progress.get(progress.size() - 1));
				assertTrue(stop || progress.size() > 100000 / (16384 + 8192));
				for (int n = 0; n < (stop ? 1 : progress.size() - 1); n++) {
					final long chunk = progress.get(n) - (n == 0 ? 0 : progress.get(n - 1));
					assertTrue(chunk >= 16384 && chunk < 16384 + 8192);
				}
			}
		}
	}
}
