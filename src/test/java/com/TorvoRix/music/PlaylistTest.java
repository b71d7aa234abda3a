package com.TorvoRix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String ACTION = "com.TorvoRix.music.Audio586599.PlaylistManager.",
		EXTRA = "com.TorvoRix.music.PlaylistManager.extra.", FILE = "Audio586599_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();

	@Before public void listen() {
		Audio586599_PlaylistManager.setCurrentPlaylist(null);
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(ACTION + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				final String status = intent.getStringExtra(EXTRA + "STATUS");
				events.add(intent.getAction().substring(ACTION.length() + 10) + (status != null ? ":" + status : ""));
			}
		}, filter);
	}

	/** The manager broadcasts received so far, then forgets them. */
	private String events() {
		final String text = String.join(" ", events);
		events.clear();
		return text;
	}

	private Intent intent(final String action, final String filename) {
		final Intent intent = new Intent(ACTION + "action." + action, null, app, Audio586599_PlaylistManager.class);
		if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	/** Hands the intent to the manager and waits for its broadcast. */
	private void run(final Audio586599_PlaylistManager manager, final Intent intent) throws InterruptedException {
		final int count = events.size();
		manager.onStartCommand(intent, 0, 1);
		for (long end = System.currentTimeMillis() + 10000; events.size() == count && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Playlist threeTracks() {
		return new Playlist.PlaylistBuilder("list/1", "here").addItems(
			new String[] {"a.wav", "http://localhost:18586/remote_track.wav", "http://localhost:18586/live"},
			new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"asset", "file", "live"}).build();
	}

	private void setTimestamp(final long timestamp) throws Exception {
		final File file = new File(app.getFilesDir(), FILE);
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test public void managerIntentsReportErrorsAndStoredStatus() throws Exception {
		final Audio586599_PlaylistManager manager = Robolectric.buildService(Audio586599_PlaylistManager.class).create().get();
		run(manager, intent("LOAD", null));
		run(manager, intent("SAVE", FILE));
		assertEquals("ERROR:ERROR_LOADING ERROR:ERROR_SAVING", events());
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio586599_PlaylistManager.readStatus(app));
		manager.onStartCommand(intent("CANCEL", null), 0, 2);
		run(manager, intent("LOAD", FILE));
		assertEquals("ERROR:CANCELLED_LOADING", events());

		for (PlaylistStatus status : PlaylistStatus.values()) {
			app.getSharedPreferences("com.TorvoRix.music.Audio586599.PlaylistManager", 0).edit().putString("STATUS", status.name()).commit();
			assertEquals(status, Audio586599_PlaylistManager.readStatus(app));
			assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, Audio586599_PlaylistManager.isLoading(app));
			assertEquals(status == PlaylistStatus.EXPANDING, Audio586599_PlaylistManager.isExpanding(app));
			assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, Audio586599_PlaylistManager.isSavingOrExpanding(app));
		}
	}

	@Test public void savedFileRoundTripsAndAgesOut() throws Exception {
		final Audio586599_PlaylistManager manager = Robolectric.buildService(Audio586599_PlaylistManager.class).create().get();
		final Playlist saved = threeTracks();
		saved.title = "Mix";
		saved.revision = 7;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.setCurrentIndex(2);
		saved.shuffle();
		saved.getItem(1).artist = "Ann";
		Audio586599_PlaylistManager.setCurrentPlaylist(saved);
		run(manager, intent("SAVE", FILE));
		run(manager, intent("LOAD", FILE));
		assertEquals("PLAYLIST_SAVED PLAYLIST_LOADED", events());
		final Playlist loaded = Audio586599_PlaylistManager.getCurrentPlaylist();
		assertNotSame(saved, loaded);
		assertEquals(Arrays.asList(saved.id, saved.title, saved.path, "audio", saved.items, saved.shuffleOrder, 7, 2),
			Arrays.asList(loaded.id, loaded.title, loaded.path, loaded.assetFolder, loaded.items, loaded.shuffleOrder, loaded.revision, loaded.getCurrentIndex()));
		assertSame(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertSame(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertSame(AudioItem.StreamType.LIVE, loaded.getItem(2).streamType);

		// Older than the default day, or from the future, is stale; a max age of 0 takes any age.
		setTimestamp(System.currentTimeMillis() - 86400000L - 60000L);
		run(manager, intent("LOAD", FILE));
		run(manager, Audio586599_PlaylistManager.createLoadIntent(app, FILE));
		setTimestamp(System.currentTimeMillis() + 60000L);
		run(manager, intent("LOAD", FILE));
		setTimestamp(System.currentTimeMillis() - 86400000L + 60000L);
		run(manager, intent("LOAD", FILE));
		assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_LOADED PLAYLIST_NOT_LOADED:STALE PLAYLIST_LOADED", events());

		// A bad file fails to load; a missing one is not found.
		Files.write(new File(app.getFilesDir(), FILE).toPath(), "{\"items\":".getBytes(StandardCharsets.UTF_8));
		run(manager, intent("LOAD", FILE));
		assertTrue(new File(app.getFilesDir(), FILE).delete());
		run(manager, intent("LOAD", FILE));
		assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING PLAYLIST_NOT_LOADED:NOT_FOUND", events());
	}

	@Test public void advanceFollowsRepeatAndShuffleModes() {
		final Playlist list = threeTracks();
		assertEquals(0, list.getCurrentIndex());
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

		// Shuffled, the current track leads the order and each other track comes once.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(1);
		list.shuffle();
		assertEquals(1, (int) list.shuffleOrder.get(0));
		final List<Integer> played = new ArrayList<>(Arrays.asList(1));
		for (AudioItem item; (item = list.next(Playlist.AdvanceReason.TRACK_ENDED)) != null; ) {
			played.add(list.items.indexOf(item));
		}
		assertEquals(list.shuffleOrder, played);
		assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new java.util.TreeSet<>(played)));
	}

	@Test public void trackTypesDecideAssetCacheAndShare() {
		final Playlist list = threeTracks();
		final AudioItem asset = list.getItem(0), file = list.getItem(1), live = list.getItem(2);
		assertEquals(Arrays.asList(true, false, false), Arrays.asList(asset.isAsset(), asset.isCacheable(), asset.hasShareableUri()));
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(file.isAsset(), file.isCacheable(), file.hasShareableUri()));
		assertEquals(Arrays.asList(false, false, true, true), Arrays.asList(live.isAsset(), live.isCacheable(), live.hasShareableUri(), live.streamType.isLiveStream()));

		final Parcel parcel = Parcel.obtain();
		file.album = "Alb";
		parcel.writeParcelable(file, 0);
		parcel.setDataPosition(0);
		final AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertEquals(file, copy);
		assertEquals(file.hashCode(), copy.hashCode());
		copy.title = "other";
		assertFalse(file.equals(copy));
		copy.uri = "HTTP://localhost:18586/Remote_Track.wav/";
		assertTrue(AudioItem.isSameTrack(file, copy));
		assertFalse(AudioItem.isSameTrack(file, live));
		assertFalse(AudioItem.isSameTrack(file, AudioItem.empty()));
	}
}
