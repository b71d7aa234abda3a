/*
 * Drives the offline cache under Robolectric through AppHarness. Each test opens a harness, then
 * either starts the screen or sends service intents directly, and lets until pump the started
 * services and the main looper while it waits. The checks read four things: broadcasts caught by
 * record and read by names, the remote row's cache text, the context menu entries, and the files
 * on disk. The seen list is shared by all the receivers of one test instance. It must be
 * registered with record before the action whose broadcasts are checked, and some tests clear it
 * between phases.
 */
package com.TorvoRix.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.TorvoRix.music.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline cache from the screen, AudioCacheService's intents, the map, and the downloads. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * EVENTS names broadcasts as class and event, for example "AudioCache.DOWNLOADED". URL is the
	 * track that each test serves through the harness's local HTTP server.
	 */
	static final String P = "com.TorvoRix.music.", URL = AppHarness.BASE_URL + "/remote_track.wav",
			EVENTS = "FileDownloader.DOWNLOADING AudioCache.DOWNLOADED AudioCache.ALREADY_IN_CACHE AudioCache.DELETED "
					+ "AudioCache.ERROR FileDownloader.PROGRESS FileDownloader.CANCELLED FileDownloader.ERROR";
	/**
	 * Filled by the receivers that record registers and read by the conditions and asserts. JUnit
	 * makes a new test instance per method, so each test starts with an empty list.
	 */
	final List<Intent> seen = new CopyOnWriteArrayList<>();

	@Before
	public void mountStorage() {
		// Runs before each test so that code checking the external storage state finds it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Records from now on the broadcasts named as in EVENTS. */
	void record(Context context, String events) {
		final IntentFilter filter = new IntentFilter();
		for (String event : events.split(" ")) {
			// For example, "AudioCache.DOWNLOADED" becomes
			// "com.TorvoRix.music.AudioCache.broadcast.DOWNLOADED".
			filter.addAction(P + event.replace(".", ".broadcast."));
		}
		// An intent matches a filter only if the filter lists every category the intent carries.
		// The broadcasts carry DEFAULT, so without this line none of them would be recorded.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) {
				seen.add(intent);
			}
		}, filter);
	}

	/** The recorded broadcasts, named as in EVENTS. */
	List<String> names() {
		final List<String> names = new ArrayList<>();
		for (Intent intent : seen) {
			// This reverses the mapping in record: the prefix is cut and "broadcast." is dropped,
			// turning "com.TorvoRix.music.AudioCache.broadcast.DOWNLOADED" back into
			// "AudioCache.DOWNLOADED".
			names.add(intent.getAction().substring(P.length()).replace("broadcast.", ""));
		}
		return names;
	}

	/** Starts the screen; waits for its rows and for the cache service to hold the track or to have missed its files. */
	static Audio586599 start(AppHarness harness, ActivityController<Audio586599> controller) {
		final Audio586599 activity = controller.setup().visible().get();
		final RecyclerView list = activity.findViewById(R.id.recycler);
		// Because && binds tighter than ||, this reads as (nothing was found and audio_cache.dat
		// is absent) or the track is cached. The first case covers a fresh install and the second
		// a restart after caching.
		harness.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
				&& (AudioCacheService.wasNotFound(activity, "Audio586599_cache.dat")
						&& !harness.app.getFileStreamPath("audio_cache.dat").exists()
						|| harness.service(AudioCacheService.class).getItem(URL).cached));
		return activity;
	}

	/** The remote track's row, once the rows are redrawn. */
	static View row(Audio586599 activity) {
		// Runs the redraws posted in the last 20 ms first. Adapter position 2, the third of the
		// four rows, is the remote track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView;
	}

	/** The cache text that the remote track's row shows. */
	static String cacheText(Audio586599 activity) {
		final TextView text = row(activity).findViewById(R.id.row_cache);
		// A hidden text counts as empty, matching the adapter, which hides the text exactly when
		// it is empty.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	/** Long-presses the remote track's row; picks the entry given, if any, from the menu that opens. */
	static List<String> menu(Audio586599 activity, int pick) {
		assertTrue(row(activity).performLongClick());
		// Under Robolectric the row's context menu opens as an AlertDialog whose list holds the
		// entry titles.
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		final List<String> titles = new ArrayList<>();
		for (int n = 0; n < menu.getListView().getAdapter().getCount(); n++) {
			titles.add(menu.getListView().getAdapter().getItem(n).toString());
		}
		// A pick of 0 only reads the titles.
		if (pick != 0) {
			// If the picked title is not in the menu, indexOf gives -1.
			shadowOf(menu).clickOnItem(titles.indexOf(activity.getString(pick)));
		}
		menu.dismiss();
		return titles;
	}

	static List<String> cacheEntries(Audio586599 activity) {
		final List<String> titles = menu(activity, 0);
		// The first five entries come before the cache's entries, so this keeps only those the
		// cache adds.
		return titles.subList(5, titles.size());
	}

	@Test
	public void screenCachesTheTrackKeepsItAfterARestartAndRemovesIt() throws Exception {
		final byte[] audio = new byte[50000];
		// A non-zero fill, so the compare below shows that the served bytes themselves were
		// written.
		Arrays.fill(audio, (byte) 7);
		final File file;
		try (AppHarness harness = new AppHarness()) {
			harness.serve("/remote_track.wav", 200, "audio/wav", audio);
			final ActivityController<Audio586599> controller = Robolectric.buildActivity(Audio586599.class);
			final Audio586599 activity = start(harness, controller);
			final AudioCacheService service = harness.service(AudioCacheService.class);
			record(harness.app, EVENTS);
			// Before any caching the track has no state and no stored position, so the text is
			// hidden.
			assertEquals("", cacheText(activity));
			menu(activity, R.string.audio_context_menu_add_to_cache);
			// Which of the two shows depends on whether the download has already started.
			assertTrue(Arrays.asList("Queued for download", "Downloading").contains(cacheText(activity)));
			// After Track info, the three ringtone entries and Share: the cache's entries.
			assertEquals(Arrays.asList("Cancel download", "Listen", "Play from the beginning"), cacheEntries(activity));
			// Waits for the save to audio_cache.dat too, since the second phase reads the map back
			// from that file.
			harness.until(() -> service.getItem(URL).cached && harness.app.getFileStreamPath("audio_cache.dat").exists());
			assertEquals("Cached", cacheText(activity));
			assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS", "AudioCache.DOWNLOADED"), names());
			file = new File(service.getFilePath(URL));
			assertEquals(service.cacheMap.getDirectory(), file.getParent());
			assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
			assertEquals(Arrays.asList("Listen", "Play from the beginning", "Remove from cache"), cacheEntries(activity));
			// With 5000 ms stored, TimeFormatter gives "0:05", and cache_state_and_position joins
			// it to the state.
			service.setItemProgress(URL, 5000);
			assertEquals("Cached · resume at 0:05", cacheText(activity));
			menu(activity, R.string.audio_context_menu_play_from_beginning);
			// Playing from the beginning resets the position to 0. With progress at or below 0,
			// cacheText returns the state alone.
			assertEquals(0, service.getItem(URL).progress);
			assertEquals("Cached", cacheText(activity));
			// Ends the screen before the harness destroys the services and clears the statics.
			controller.pause().stop().destroy();
		}
		// A restart ends the process (the harness drops its registry) and its unsent intents; the map comes back from audio_cache.dat.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		// A fresh harness starts with an empty registry, so the service must load the map from the
		// file written in the first phase.
		try (AppHarness harness = new AppHarness()) {
			final Audio586599 activity = start(harness, Robolectric.buildActivity(Audio586599.class));
			final AudioCacheService service = harness.service(AudioCacheService.class);
			assertEquals(CacheState.DOWNLOADED, service.getItem(URL).state);
			assertEquals("Cached", cacheText(activity));
			menu(activity, R.string.audio_context_menu_remove_from_cache);
			// The file from the first phase is removed asynchronously, so the test waits for both
			// the file and the cached flag to go.
			harness.until(() -> !file.exists() && !service.getItem(URL).cached);
			assertEquals("", cacheText(activity));
			assertEquals(Arrays.asList("Download, then play", "Add to cache", "Listen", "Play from the beginning"), cacheEntries(activity));
		}
	}

	@Test
	public void screenDownloadsThenPlays() {
		try (AppHarness harness = new AppHarness()) {
			harness.serve("/remote_track.wav", 200, "audio/wav", new byte[50000]);
			// Gives the media player a 4000 ms duration for the path a map makes for URL, so that
			// playing the cached file can succeed.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(null).createFilePath(URL)),
					new ShadowMediaPlayer.MediaInfo(4000, 0));
			final Audio586599 activity = start(harness, Robolectric.buildActivity(Audio586599.class));
			menu(activity, R.string.audio_context_menu_download_and_play);
			final AudioService player = harness.service(AudioService.class);
			harness.until(() -> harness.service(AudioCacheService.class).getItem(URL).cached && player.isPlaying());
			// The player plays the downloaded file rather than streaming the URL.
			assertFalse(player.isStreaming());
		}
	}

	@Test
	public void coldStartDropsACachedFileThatIsGone() throws Exception {
		try (AppHarness harness = new AppHarness()) {
			// This saved map claims the track is downloaded and available, but no file is created
			// at its path.
			final AudioCacheMap map = new AudioCacheMap(null);
			map.setFilePath(URL, map.createFilePath(URL));
			map.setAvailable(URL, true);
			map.setStatus(URL, CacheState.DOWNLOADED);
			AudioCacheSaver.writeFile(harness.app, "audio_cache.dat", map);
			final Audio586599 activity = Robolectric.buildActivity(Audio586599.class).setup().visible().get();
			final AudioCacheService service = harness.service(AudioCacheService.class);
			final RecyclerView list = activity.findViewById(R.id.recycler);
			// The cold start must load the record and then find the file missing, which clears its
			// cached flag.
			harness.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && service.hasItem(URL)
					&& !service.getItem(URL).cached);
			assertEquals("", cacheText(activity));
		}
	}

	/** Serves the remote track's first half, and the rest once hold is counted down. */
	static AppHarness serveHeld(AppHarness harness, CountDownLatch hold) {
		return harness.serve("/remote_track.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// The header promises 100000 bytes but only half is sent before the wait. This keeps
			// the download in DOWNLOADING until the latch is counted down, or for at most 10 s.
			exchange.sendResponseHeaders(200, 100000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[50000]);
				out.flush();
				hold.await(10, TimeUnit.SECONDS);
				out.write(new byte[50000]);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void screenCancelsARunningDownload() throws Exception {
		final CountDownLatch hold = new CountDownLatch(1);
		// The harness is not opened in try-with-resources so that finally can count the latch down
		// before close, letting a held handler finish instead of waiting out its 10 s.
		final AppHarness harness = new AppHarness();
		try {
			serveHeld(harness, hold);
			final Audio586599 activity = start(harness, Robolectric.buildActivity(Audio586599.class));
			final AudioCacheService service = harness.service(AudioCacheService.class);
			record(harness.app, EVENTS);
			menu(activity, R.string.audio_context_menu_add_to_cache);
			harness.until(() -> service.getItem(URL).state == CacheState.DOWNLOADING);
			menu(activity, R.string.audio_context_menu_cancel_download);
			harness.until(() -> service.getItem(URL).state == CacheState.CANCELLED);
			// The held half is only sent after the cancel has taken effect.
			hold.countDown();
			// A request without TO_PATH is an ERROR; once it comes, the CANCEL intent was handled too.
			harness.app.startService(new Intent(harness.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", "x"));
			harness.until(() -> names().contains("FileDownloader.ERROR"));
			assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.CANCELLED", "FileDownloader.CANCELLED",
					"FileDownloader.ERROR"), names());
			// The partial file of the cancelled download is gone.
			assertFalse(new File(service.getFilePath(URL)).exists());
			// A CANCEL with no extras cancels whatever runs, and is answered with CANCELLED.
			harness.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, harness.app, FileDownloader.class));
			// Counting the third CANCELLED shows that the CANCEL with no extras was answered.
			harness.until(() -> Collections.frequency(names(), "FileDownloader.CANCELLED") == 3);
		} finally {
			hold.countDown();
			harness.close();
		}
	}

	@Test
	public void cancelEndsADownloadThatWaitsBehindAnother() throws Exception {
		final CountDownLatch hold = new CountDownLatch(1);
		final AppHarness harness = new AppHarness();
		try {
			final String second = AppHarness.BASE_URL + "/second.wav";
			// The first track is held while the second is served whole, so the second stays queued
			// behind the first.
			serveHeld(harness, hold).serve("/second.wav", 200, "audio/wav", new byte[1000]);
			final AudioCacheService service = harness.service(AudioCacheService.class);
			record(harness.app, EVENTS);
			cacheIntent(harness, "DOWNLOAD", URL, false);
			cacheIntent(harness, "DOWNLOAD", second, false);
			harness.until(() -> service.getItem(URL).state == CacheState.DOWNLOADING);
			harness.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, harness.app, FileDownloader.class)
					.putExtra(P + "extra.FROM_URI", second).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
			// Hands the CANCEL over before the first download is let go, so it arrives while the
			// second download is still waiting.
			harness.pump();
			hold.countDown();
			harness.until(() -> service.getItem(URL).cached && service.getItem(second).state == CacheState.CANCELLED);
			// A single DOWNLOADING means the cancelled second download never started.
			assertEquals(1, Collections.frequency(names(), "FileDownloader.DOWNLOADING"));
			assertTrue(names().contains("FileDownloader.CANCELLED"));
			assertFalse(new File(service.getFilePath(second)).exists());
		} finally {
			hold.countDown();
			harness.close();
		}
	}

	static void cacheIntent(AppHarness harness, String action, String url, boolean overwrite) {
		// Sends the action as "com.TorvoRix.music.AudioCache.action." plus the given name, with
		// the URL and the OVERWRITE flag as extras.
		harness.app.startService(new Intent(P + "AudioCache.action." + action, null, harness.app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.OVERWRITE", overwrite));
	}

	@Test
	public void downloadAndDeleteIntentsWorkWithoutTheScreen() throws Exception {
		try (AppHarness harness = new AppHarness()) {
			// Three answers are served: 300000 bytes of audio, an HTML page, and a 404 whose empty
			// body is sent without a length.
			harness.serve("/remote_track.wav", 200, "audio/wav", new byte[300000])
					.serve("/page.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes())
					.serve("/gone.wav", 404, "text/plain", new byte[0]);
			final AudioCacheService service = harness.service(AudioCacheService.class);
			record(harness.app, EVENTS);
			cacheIntent(harness, "DOWNLOAD", URL, false);
			harness.until(() -> names().contains("AudioCache.DOWNLOADED"));
			final File file = new File(service.getFilePath(URL));
			assertEquals(300000, file.length());
			assertTrue(service.getItem(URL).cached);
			// A second DOWNLOAD without OVERWRITE is answered with ALREADY_IN_CACHE and stops the
			// foreground.
			cacheIntent(harness, "DOWNLOAD", URL, false);
			harness.until(() -> names().contains("AudioCache.ALREADY_IN_CACHE"));
			assertTrue(shadowOf(service).isForegroundStopped());
			// Clearing here makes the contains checks below see only broadcasts from the requests
			// that follow.
			seen.clear();
			cacheIntent(harness, "DOWNLOAD", URL, true);
			harness.until(() -> names().contains("AudioCache.DOWNLOADED"));
			assertTrue(names().contains("FileDownloader.DOWNLOADING"));
			cacheIntent(harness, "DELETE", URL, false);
			harness.until(() -> names().contains("AudioCache.DELETED"));
			assertFalse(file.exists() || service.getItem(URL).cached);

			// An HTML page and an HTTP error end as ERROR with their message, leaving no file.
			for (String page : new String[] {"/page.wav text/html", "/gone.wav 404"}) {
				// For example, "/gone.wav 404" gives the URL of /gone.wav and expects "404" in the
				// error message.
				final String url = AppHarness.BASE_URL + page.split(" ")[0];
				seen.clear();
				cacheIntent(harness, "DOWNLOAD", url, false);
				harness.until(() -> service.getItem(url).state == CacheState.ERROR && names().contains("AudioCache.ERROR"));
				assertTrue(seen.get(names().indexOf("AudioCache.ERROR")).getStringExtra(P + "extra.ERROR_MESSAGE")
						.contains(page.split(" ")[1]));
				assertFalse(new File(service.getFilePath(url)).exists());
			}
			// A request with no URL downloads nothing and leaves the foreground.
			cacheIntent(harness, "DOWNLOAD", "", false);
			harness.pump();
			assertTrue(shadowOf(service).isForegroundStopped());
		}
	}

	@Test
	public void mapRulesAndItsFiles() throws Exception {
		try (AppHarness harness = new AppHarness()) {
			final List<String> changes = new ArrayList<>();
			final AudioCacheMap map = new AudioCacheMap(null);
			// Records each status change as the key and the state.
			map.statusListener = (key, state) -> changes.add(key + " " + state);
			map.setStatus(URL, CacheState.QUEUED);
			map.setFilePath(URL, map.createFilePath(URL));
			// Both calls report QUEUED: setStatus sets it, and setFilePath reports the record's
			// state again.
			assertEquals(Arrays.asList(URL + " QUEUED", URL + " QUEUED"), changes);

			// Merged records win over the map's own; the others stay.
			final AudioCacheMap other = new AudioCacheMap(null);
			other.setStatus(URL, CacheState.ERROR);
			other.setProgress("b", 5);
			map.setProgress("c", 6);
			map.mergeFrom(other);
			assertEquals(CacheState.ERROR, map.getState(URL));
			// The merged 5 and the map's own 6 are both kept, giving 11.
			assertEquals(11, map.getItem("b").progress + map.getItem("c").progress);

			// A new file for a record deletes its old one and tells the delete listener.
			final File old = new File(map.getDirectory(), "old.wav");
			old.getParentFile().mkdirs();
			old.createNewFile();
			map.deleteListener = (key, path, success) -> changes.add(key + " " + path + " " + success);
			map.setFilePath("c", old.getPath());
			map.setFilePath("c", map.createFilePath("c"));
			// The old file's deletion and its listener call happen asynchronously, so the test
			// waits for both.
			harness.until(() -> !old.exists() && changes.contains("c " + old.getPath() + " true"));

			// The updater marks a download in another cache file; the loader reads it back.
			record(harness.app, "AudioCacheUpdater.SAVED AudioCacheLoader.LOADED");
			final File track = new File(map.getDirectory(), "track.wav");
			track.createNewFile();
			harness.app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, harness.app, AudioCacheUpdater.class)
					.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(P + "extra.KEY", URL)
					.putExtra(P + "extra.PATH", track.getPath()));
			// The first recorded broadcast is the updater's SAVED.
			harness.until(() -> !seen.isEmpty());
			assertEquals(URL, seen.get(0).getStringExtra(P + "extra.KEY"));
			harness.app.startService(new Intent(harness.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other.dat"));
			harness.until(() -> seen.size() == 2);
			// The loaded map is found in the registry under its file name.
			final CacheItem item = AudioCacheService.getRegisteredMap("other.dat").getItem(URL);
			assertTrue(item.cached && item.state == CacheState.DOWNLOADED && item.filename.equals(track.getName()));
		}
	}

	@Test
	public void downloaderReportsEachChunk() throws Exception {
		try (AppHarness harness = new AppHarness()) {
			harness.serve("/big.wav", 200, "audio/wav", new byte[100000]);
			final File file = new File(harness.app.getFilesDir(), "big.wav");
			final List<Long> progress = new ArrayList<>();
			Downloader.download(AppHarness.BASE_URL + "/big.wav", file, "audio/*", Arrays.asList("text/html"),
					new Downloader.ProgressListener() {
						@Override public void setTotalBytes(long totalBytes) {
							progress.add(totalBytes);
						}
						@Override public int getChunkSize() {
							return 16384;
						}
						@Override public boolean onProgress(long progressBytes) {
							progress.add(progressBytes);
							return false;
						}
					});
			assertEquals(100000, file.length());
			// The total first, then once per chunk (a read takes at most 8 KB), then the end.
			assertEquals(Arrays.asList(100000L, 100000L), Arrays.asList(progress.get(0), progress.get(progress.size() - 1)));
			// 100000 / 24576 is 4 in integer division. Every report between the first and the last
			// covers less than 24576 bytes, so there must be more than 5 reports in all.
			assertTrue(progress.size() > 1 + 100000 / (16384 + 8192));
			for (int n = 1; n < progress.size() - 1; n++) {
				// Each chunk is the difference from the previous report; the first is measured
				// from 0. The loop skips the total at the start and the last report.
				final long chunk = progress.get(n) - (n == 1 ? 0 : progress.get(n - 1));
				assertTrue(chunk >= 16384 && chunk < 16384 + 8192);
			}
		}
	}
}
