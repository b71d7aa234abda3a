/*
 * Tests the Playlist model, AudioItem and Audio586599_PlaylistManager. A local broadcast receiver,
 * registered before each test, records every manager broadcast as a short token: the action's last
 * segment, plus ":" and the status when one is attached. Tests compare the space-joined tokens
 * against expected sequences. Screen tests build activities through screen(), which clears the
 * tokens and records each controller so that stop() can destroy any screen still alive. Manager
 * tests call onStartCommand directly through run, which polls until a new broadcast arrives. save
 * and saved write and read the JSON file in the app's files directory.
 */
package com.TorvoRix.music;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The playlist, its saved file and Audio586599_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * ACTION prefixes both the manager's actions ("action.") and its broadcasts ("broadcast.");
	 * EXTRA prefixes its extras.
	 */
	private static final String ACTION = "com.TorvoRix.music.Audio586599.PlaylistManager.",
		EXTRA = "com.TorvoRix.music.PlaylistManager.extra.", FILE = "Audio586599_playlist.json";
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final File file = new File(app.getFilesDir(), FILE);
	private final List<String> events = new ArrayList<>();
	private final List<ActivityController<Audio586599>> screens = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			final String status = intent.getStringExtra(EXTRA + "STATUS");
			// The extra 10 characters skip "broadcast.", so the NOT_LOADED broadcast with status
			// NOT_FOUND becomes "PLAYLIST_NOT_LOADED:NOT_FOUND".
			events.add(intent.getAction().substring(ACTION.length() + 10) + (status != null ? ":" + status : ""));
		}
	};

	@Before public void listen() {
		// Clears the statically held playlist so that no earlier test's list is saved or shown.
		Audio586599_PlaylistManager.setCurrentPlaylist(null);
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(ACTION + "broadcast." + name);
		}
		// A filter must list every category an intent carries, so this lets broadcasts carrying
		// the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** LocalBroadcastManager outlives a test: its receivers must go, the screens' too. */
	@After public void stop() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ActivityController<Audio586599> screen : screens) {
			if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
		}
	}

	private ActivityController<Audio586599> screen() {
		// Events are cleared before the build, so only the new screen's broadcasts are recorded.
		events.clear();
		final ActivityController<Audio586599> screen = Robolectric.buildActivity(Audio586599.class).setup();
		screens.add(screen);
		return screen;
	}

	/** The manager broadcasts received so far, then forgets them. */
	private String events() {
		final String text = String.join(" ", events);
		events.clear();
		return text;
	}

	private Intent intent(final String action, final String filename) {
		final Intent intent = new Intent(ACTION + "action." + action, null, app, Audio586599_PlaylistManager.class);
		return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
	}

	/** Hands the intent to the manager and waits for its broadcast. */
	private void run(final Audio586599_PlaylistManager manager, final Intent intent) throws InterruptedException {
		// Only broadcasts that arrive after this count mark the command as done.
		final int count = events.size();
		manager.onStartCommand(intent, 0, 1);
		// The loop sleeps in real time as well as idling the main looper, so work off the main
		// thread can finish and its broadcasts can be delivered. It stops at the first new event,
		// or silently after 10 s.
		for (long end = System.currentTimeMillis() + 10000; events.size() == count && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Playlist threeTracks() {
		// Items in order: an asset, a remote file and a live source, titled A, B and C.
		return new Playlist.PlaylistBuilder("list/1", "here").addItems(
			new String[] {"a.wav", AppHarness.BASE_URL + "/remote_track.wav", AppHarness.BASE_URL + "/live"},
			new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"asset", "file", "live"}).build();
	}

	private JSONObject saved() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
	}

	private void save(final Object text) throws Exception {
		Files.write(file.toPath(), text.toString().getBytes(UTF_8));
	}

	private static TextView rowTitle(final RecyclerView list, final int position) {
		// The screens are never made visible, so the list is measured and laid out at 480 by 1600
		// here to bind the rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title);
	}

	private String start(final AppHarness harness, final ActivityController<Audio586599> screen, final String title) {
		// PLAYLIST_SAVED is the last broadcast of a screen's start-up, so the events returned
		// cover the whole start.
		harness.until(() -> events.contains("PLAYLIST_SAVED"));
		assertEquals(title, rowTitle(screen.get().findViewById(R.id.recycler), 0).getText().toString());
		return events();
	}

	@Test public void savedPlaylistComesBackThroughTheManager() throws Exception {
		try (AppHarness harness = new AppHarness()) {
			ActivityController<Audio586599> screen = screen();
			// With no file yet, the manager reports NOT_FOUND, then expands and saves the list.
			assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED", start(harness, screen, "First Tone"));
			// One click sets the repeat mode to one track; destroying the screen then saves again.
			screen.get().findViewById(R.id.indicator_repeat).performClick();
			screen.pause().stop().destroy();
			harness.until(() -> events.contains("PLAYLIST_SAVED"));

			// The file's title shows; its modes give way to those chosen on the screen.
			final JSONObject json = saved().put("repeatMode", "ALL_TRACKS").put("shuffleMode", "SHUFFLE");
			json.getJSONArray("items").getJSONObject(0).put("title", "Changed Tone");
			save(json);
			screen = screen();
			// Only the load and the save are reported this time: the file is fresh, so it is not
			// expanded again.
			assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", start(harness, screen, "Changed Tone"));
			final Playlist shown = Audio586599_PlaylistManager.getCurrentPlaylist();
			// The file asked for ALL_TRACKS and SHUFFLE, but the screen's one-track, sequential
			// modes win and are written back.
			assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL), Arrays.asList(shown.repeatMode, shown.shuffleMode));
			assertEquals("ONE_TRACK", saved().getString("repeatMode"));

			screen.pause().stop();
			harness.until(() -> events.contains("PLAYLIST_SAVED"));
			events.clear();
			// Stopping and restarting without destroying also reloads the saved file.
			screen.restart().resume();
			assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", start(harness, screen, "Changed Tone"));

			// A file older than a day is expanded afresh.
			screen.pause().stop().destroy();
			harness.until(() -> events.contains("PLAYLIST_SAVED"));
			// One minute past a day old, so the next start reports STALE and expands afresh.
			save(saved().put("timestamp", System.currentTimeMillis() - DAY - 60000L));
			screen = screen();
			assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_EXPANDED PLAYLIST_SAVED", start(harness, screen, "First Tone"));
		}
	}

	@Test public void rowsMarkClickAndMenuThenRefreshReexpands() {
		try (AppHarness harness = new AppHarness()) {
			final ActivityController<Audio586599> screen = screen();
			start(harness, screen, "First Tone");
			final Audio586599 activity = screen.get();
			final RecyclerView list = activity.findViewById(R.id.recycler);
			// Row 0 is the current track, so only it is bold.
			assertEquals(Arrays.asList(Typeface.BOLD, Typeface.NORMAL), Arrays.asList(rowTitle(list, 0).getTypeface().getStyle(), rowTitle(list, 1).getTypeface().getStyle()));
			final View row = (View) rowTitle(list, 1).getParent();
			assertEquals("A longer tone shipped with the app", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
			row.performLongClick();
			final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Second Tone", shadowOf(menu).getTitle().toString());
			assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
			menu.dismiss();
			row.performClick();
			// Clicking row 1 starts the service with that track index.
			assertEquals(1, shadowOf(harness.app).getNextStartedService().getIntExtra("com.TorvoRix.music.extra.TRACK_INDEX", -1));

			final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
			shadowOf(activity).clickMenuItem(R.id.refresh);
			// The refresh item's action view stays expanded while the work runs, and collapses
			// once the save is reported.
			assertTrue(refresh.isActionViewExpanded());
			harness.until(() -> events.contains("PLAYLIST_SAVED"));
			assertFalse(refresh.isActionViewExpanded());
			assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", events());
		}
	}

	@Test public void managerIntentsReportErrorsAndStoredStatus() throws Exception {
		final Audio586599_PlaylistManager manager = Robolectric.buildService(Audio586599_PlaylistManager.class).create().get();
		// A LOAD without a filename reports ERROR_LOADING, and a SAVE with no current playlist,
		// cleared in listen, reports ERROR_SAVING.
		run(manager, intent("LOAD", null));
		run(manager, intent("SAVE", FILE));
		assertEquals("ERROR:ERROR_LOADING ERROR:ERROR_SAVING", events());
		// CANCEL is sent without waiting for a broadcast; the LOAD that follows then reports
		// CANCELLED_LOADING.
		manager.onStartCommand(intent("CANCEL", null), 0, 2);
		run(manager, intent("LOAD", FILE));
		assertEquals("ERROR:CANCELLED_LOADING", events());

		for (PlaylistStatus status : PlaylistStatus.values()) {
			// commit writes each status synchronously, so the status checks that follow read it at
			// once. LOADING and EXPANDING count as loading, while SAVING and EXPANDING count as
			// saving or expanding.
			app.getSharedPreferences("com.TorvoRix.music.Audio586599.PlaylistManager", 0).edit().putString("STATUS", status.name()).commit();
			assertEquals(status, Audio586599_PlaylistManager.readStatus(app));
			assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, Audio586599_PlaylistManager.isLoading(app));
			assertEquals(status == PlaylistStatus.EXPANDING, Audio586599_PlaylistManager.isExpanding(app));
			assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, Audio586599_PlaylistManager.isSavingOrExpanding(app));
		}
	}

	@Test public void fileRoundTripsAndAgesOut() throws Exception {
		final Audio586599_PlaylistManager manager = Robolectric.buildService(Audio586599_PlaylistManager.class).create().get();
		final Playlist list = threeTracks();
		list.title = "Mix";
		list.revision = 7;
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(2);
		// Shuffling after setting index 2 makes that track lead the order; the artist is set to
		// check that item fields survive the file.
		list.shuffle();
		list.getItem(1).artist = "Ann";
		Audio586599_PlaylistManager.setCurrentPlaylist(list);
		run(manager, intent("SAVE", FILE));
		run(manager, intent("LOAD", FILE));
		assertEquals("PLAYLIST_SAVED PLAYLIST_LOADED", events());
		final Playlist back = Audio586599_PlaylistManager.getCurrentPlaylist();
		// A new object comes back, but every compared field matches, including the asset folder
		// "audio" that threeTracks never set.
		assertNotSame(list, back);
		assertEquals(Arrays.asList(list.id, "Mix", "here", "audio", list.items, list.shuffleOrder, 7, 2, list.repeatMode, list.shuffleMode),
			Arrays.asList(back.id, back.title, back.path, back.assetFolder, back.items, back.shuffleOrder, back.revision, back.getCurrentIndex(), back.repeatMode, back.shuffleMode));

		// Older than the default day, or from the future, is stale; a max age of 0 takes any age.
		save(saved().put("timestamp", System.currentTimeMillis() - DAY - 60000L));
		run(manager, intent("LOAD", FILE));
		// createLoadIntent loads the same stale file, consistent with it taking a max age of 0.
		run(manager, Audio586599_PlaylistManager.createLoadIntent(app, FILE));
		save(saved().put("timestamp", System.currentTimeMillis() + 60000L));
		run(manager, intent("LOAD", FILE));
		// One minute short of a day old, so the file is still fresh and loads.
		save(saved().put("timestamp", System.currentTimeMillis() - DAY + 60000L));
		run(manager, intent("LOAD", FILE));
		assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_LOADED PLAYLIST_NOT_LOADED:STALE PLAYLIST_LOADED", events());

		// A bad file fails to load; a missing one is not found.
		save("{\"items\":");
		// Truncated JSON reports ERROR_LOADING, and the deleted file reports NOT_FOUND.
		run(manager, intent("LOAD", FILE));
		assertTrue(file.delete());
		run(manager, intent("LOAD", FILE));
		assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING PLAYLIST_NOT_LOADED:NOT_FOUND", events());
	}

	@Test public void advanceFollowsRepeatAndShuffleModes() {
		final Playlist list = threeTracks();
		// From index 0: ending or skipping gives B, then C. Past the last track with repeat off,
		// next gives null and the index stays at 2. One-track repeat replays C, all-tracks repeat
		// wraps to A, and previous from A wraps back to C.
		assertEquals("B", list.next(Playlist.AdvanceReason.TRACK_ENDED).title);
		assertEquals("C", list.next(Playlist.AdvanceReason.MANUAL).title);
		assertNull(list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertTrue(list.isCurrentIndex(2));
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals("C", list.next(Playlist.AdvanceReason.TRACK_ENDED).title);
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals("A", list.next(Playlist.AdvanceReason.TRACK_ENDED).title);
		assertEquals("C", list.previous().title);
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(0);
		assertNull(list.previous());

		// Shuffled, the current track leads the order and each other track follows once.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(1);
		list.shuffle();
		final List<Integer> played = new ArrayList<>(Arrays.asList(1));
		while (list.next(Playlist.AdvanceReason.TRACK_ENDED) != null) played.add(list.getCurrentIndex());
		assertEquals(list.shuffleOrder, played);
		assertEquals(3, new TreeSet<>(played).size());
	}

	@Test public void trackTypesDecideAssetCacheAndShare() {
		final Playlist list = threeTracks();
		final AudioItem asset = list.getItem(0), file = list.getItem(1), live = list.getItem(2);
		// Per item: is it an asset, can it be cached, does it have a shareable URI. The asset is
		// none of the last two, the remote file is both, and the live source only has a shareable
		// URI.
		assertEquals(Arrays.asList(true, false, false, false, true, true, false, false, true),
			Arrays.asList(asset.isAsset(), asset.isCacheable(), asset.hasShareableUri(), file.isAsset(), file.isCacheable(),
				file.hasShareableUri(), live.isAsset(), live.isCacheable(), live.hasShareableUri()));

		final Parcel parcel = Parcel.obtain();
		file.album = "Alb";
		// The album is set first so the parcel round trip is checked on one more field; the copy
		// must be equal and hash the same.
		parcel.writeParcelable(file, 0);
		parcel.setDataPosition(0);
		final AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertEquals(Arrays.asList(file, file.hashCode()), Arrays.asList(copy, copy.hashCode()));
		copy.title = "other";
		assertFalse(file.equals(copy));
		copy.uri = "HTTP://localhost:18586/Remote_Track.wav/";
		// The copy differs in title and in URI case and trailing slash, yet still counts as the
		// same track, while equals already fails.
		assertTrue(AudioItem.isSameTrack(file, copy));
		// A different source, or the empty item, is never the same track.
		assertFalse(AudioItem.isSameTrack(file, live) || AudioItem.isSameTrack(file, AudioItem.empty()));
	}
}
