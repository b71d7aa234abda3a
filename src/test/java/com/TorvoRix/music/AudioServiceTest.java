/*
 * Exercises the audio service through the real screen under Robolectric. Before each test, setUp
 * registers shadow durations for the four tracks, takes the service from the harness and opens the
 * screen until the service holds a four-track playlist that the manager is neither saving nor
 * expanding. Tests then act on views, menu items or intents, wait on service state with
 * harness.until, and advance the main looper with elapse so that playback time passes. The
 * harness, service, controller and activity fields are shared by the helpers; restart and some
 * tests replace controller and activity together, and tearDown destroys whichever screen is still
 * alive.
 */
package com.TorvoRix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The player service, driven from the screen's player bar, rows and menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // every row on the screen
public class AudioServiceTest {
	/**
	 * Registered in setUp with a 4000 ms duration; tests that make the remote track fail attach an
	 * exception to this same source.
	 */
	private static final DataSource REMOTE = DataSource.toDataSource(AppHarness.BASE_URL + "/remote_track.wav");
	private AppHarness harness;
	private AudioService service;
	private ActivityController<Audio586599> controller;
	/**
	 * Read by tearDown to decide whether controller still needs destroying, so it must always
	 * match controller.
	 */
	private Audio586599 activity;

	@Before
	public void setUp() throws IOException {
		// Asset tracks reach the player as descriptors into the app's package; name them by offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// These durations are what the player bar shows: 65000 ms for track_2 formats as "1:05",
		// and track_1's 3000 ms is why endOfTrackAdvancesByRepeatMode waits 3100 ms. They are
		// registered before the screen opens so the first playback already finds them.
		ShadowMediaPlayer.addMediaInfo(asset("track_1.wav"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.addMediaInfo(asset("track_2.wav"), new ShadowMediaPlayer.MediaInfo(65000, 0));
		ShadowMediaPlayer.addMediaInfo(REMOTE, new ShadowMediaPlayer.MediaInfo(4000, 0));
		// The 5000 ms here matches the 5100 ms that the repeat tests wait after playing row 3.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHarness.BASE_URL + "/live"),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		harness = new AppHarness();
		service = harness.service(AudioService.class);
		open();
	}

	@After
	public void tearDown() {
		// playIntentOfAnotherPlaylistLoadsItFirst leaves the screen destroyed, and running the
		// lifecycle again on a destroyed activity is skipped.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		harness.close();
	}

	/**
	 * The descriptor is opened only to build a source from its descriptor, start offset and
	 * length, and it is closed on return. With the transform set in setUp, the key depends only on
	 * the offset, so each call for the same asset yields the same key.
	 */
	private static DataSource asset(final String name) throws IOException {
		try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/" + name)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	private void launch() {
		// setup() runs create, start and resume; visible() attaches the views so that findViewById
		// and clicks reach them.
		controller = Robolectric.buildActivity(Audio586599.class).setup().visible();
		activity = controller.get();
	}

	private void open() {
		launch();
		// Waiting for all four tracks and for the manager to finish keeps a test from acting on a
		// playlist that is about to be replaced.
		harness.until(() -> service.getPlaylist() != null && service.getPlaylist().size() == 4
				&& !Audio586599_PlaylistManager.isSavingOrExpanding(activity));
	}

	private void restart() {
		controller.pause().stop().destroy();
		open();
	}

	private String text(final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(final int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void click(final int id) {
		activity.findViewById(id).performClick();
	}

	private void tapRow(final int row) {
		final RecyclerView list = activity.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, which
		// would fail here; the tall screen qualifier lets every row be bound.
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
	}

	private void play(final int row) {
		tapRow(row);
		// Checking the row as well as isPlaying stops the wait from ending on the previous track's
		// playing state.
		harness.until(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(row));
	}

	private static void elapse(final long millis) {
		// idleFor moves the main looper's clock forward and runs every task due in that window,
		// which is how playback progress, blinking and track ends happen here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void tappingRowPlaysIt() {
		play(1);
		assertEquals("Second Tone", text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		// After 2000 ms the label reads "0:02"; the seek bar's progress is in milliseconds, so it
		// is checked against 2000 within 100.
		elapse(2000);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 100);
	}

	@Test
	public void barButtonsPauseResumeStepAndStop() {
		play(1);
		elapse(1000);
		click(R.id.pause);
		harness.until(service::isPaused);
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// While paused, the current-time label blinks: hidden after 500 ms, shown again after
		// another 500.
		elapse(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		elapse(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		click(R.id.play);
		harness.until(service::isPlaying);
		assertEquals(1000, service.getCurrentPosition(), 100); // resumed where it paused
		click(R.id.next);
		// Matching the title as well keeps the wait from ending while the previous track still
		// reports playing.
		harness.until(() -> service.isPlaying() && "Remote Tone".equals(text(R.id.track_title)));
		click(R.id.prev);
		harness.until(() -> service.isPlaying() && "Second Tone".equals(text(R.id.track_title)));
		shadowOf(activity).clickMenuItem(R.id.stop);
		harness.until(() -> service.isStopped() && View.VISIBLE == visibility(R.id.play));
		// Nothing plays: next and previous only move the selection.
		click(R.id.next);
		// The selection stayed on row 1 when stopped, so two steps forward reach row 3 and one
		// step back reaches row 2.
		click(R.id.next);
		harness.until(() -> service.getPlaylist().isCurrentIndex(3));
		click(R.id.prev);
		harness.until(() -> service.getPlaylist().isCurrentIndex(2));
		assertTrue(service.isStopped());
		// A restarted screen has no playlist until the manager brings it back.
		controller.pause().stop().destroy();
		launch();
		// launch, unlike open, does not wait for the playlist, so the click arrives before it is
		// restored.
		click(R.id.next);
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rebuiltListKeepsThePlayingRow() {
		play(1);
		final Playlist before = service.getPlaylist();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The identity check ends the wait only once refresh has installed a new Playlist object,
		// not on the one already held.
		harness.until(() -> service.getPlaylist() != before && !Audio586599_PlaylistManager.isSavingOrExpanding(activity));
		assertTrue(service.getPlaylist().isCurrentIndex(1));
		final RecyclerView list = activity.findViewById(R.id.recycler);
		final TextView title = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_title);
		// The current row's title is drawn bold in the rebuilt list.
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		// After the rebuild, next still steps forward from row 1 to the remote row.
		click(R.id.next);
		harness.until(() -> service.isPlaying() && "Remote Tone".equals(text(R.id.track_title)));
	}

	@Test
	public void cachedCopyPlaysOfflineAndResumesWhereItWasLeft() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A 50000-byte body is what the cache downloads once the add-to-cache item is chosen.
		harness.serve("/remote_track.wav", 200, "audio/wav", new byte[50000]);
		final AudioCacheService cache = harness.service(AudioCacheService.class);
		final String url = AppHarness.BASE_URL + "/remote_track.wav";
		AudioCacheTest.menu(activity, R.string.audio_context_menu_add_to_cache);
		harness.until(() -> cache.getItem(url).cached);
		// From here the remote source throws, so playback can succeed only from the cached file,
		// registered next with 60000 ms; isStreaming being false confirms that the file was used.
		ShadowMediaPlayer.addException(REMOTE, new IOException("server down"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioCacheTest.menu(activity, R.string.audio_context_menu_listen);
		harness.until(service::isPlaying);
		assertFalse(service.isStreaming());
		// The screen goes through a full stop and restart, and the cache item must report PLAYING
		// again once it returns.
		controller.pause().stop().restart().resume().visible();
		harness.until(() -> cache.getItem(url).state == CacheItem.CacheState.PLAYING);
		elapse(3000);
		// The row's menu offers Pause only while it plays, and Stop while it plays or is paused.
		AudioCacheTest.menu(activity, R.string.audio_context_menu_pause);
		harness.until(service::isPaused);
		final int paused = service.getCurrentPosition();
		assertTrue(paused >= 3000);
		assertFalse(AudioCacheTest.menu(activity, R.string.audio_context_menu_stop).contains("Pause"));
		harness.until(service::isStopped);
		assertFalse(AudioCacheTest.menu(activity, R.string.audio_context_menu_listen).contains("Stop"));
		harness.until(service::isPlaying);
		// Listening after a stop resumes at the paused position, within 100 ms.
		assertEquals(paused, service.getCurrentPosition(), 100);
		// Left for another track, then reset from the menu: it starts at 0.
		play(0);
		AudioCacheTest.menu(activity, R.string.audio_context_menu_play_from_beginning);
		elapse(20); // the rows' redraw
		AudioCacheTest.menu(activity, R.string.audio_context_menu_listen);
		// The cached track is row 2, and the reset sends it back to 0 ms despite the earlier
		// resume point.
		harness.until(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(2));
		assertEquals(0, service.getCurrentPosition(), 100);
	}

	@Test
	public void draggingSeekBarSeeks() {
		play(1);
		final SeekBar bar = activity.findViewById(R.id.seekbar);
		final long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A down and an up at the bar's centre; since progress tracks the 65000 ms duration,
			// this lands near 32500 ms, and the wait threshold of 20000 leaves room for the bar's
			// padding.
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
		}
		harness.until(() -> service.getCurrentPosition() > 20000);
		assertEquals(bar.getProgress(), service.getCurrentPosition(), 100);
		// The label is formatted from the same progress value that the seek used.
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatModesFollowIndicatorsAndMenuAndSurviveRestart() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		// Starting from off, the repeat indicator cycles to one track, then all tracks, then off
		// again over three clicks, each announced by a toast.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		// restart destroys and reopens the screen; both modes and the one-track indicator icon
		// must survive it.
		restart();
		final ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void endOfTrackAdvancesByRepeatMode() {
		play(0);
		// 3100 ms passes the end of track_1's 3000 ms, so playback moves on to row 1.
		elapse(3100);
		assertTrue(service.isPlaying() && service.getPlaylist().isCurrentIndex(1));
		// ONE replays the track.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		// 65100 ms passes the end of track_2's 65000 ms; repeating one track restarts it, so the
		// position is back under a second.
		elapse(65100);
		assertTrue(service.isPlaying() && service.getPlaylist().isCurrentIndex(1));
		assertTrue(service.getCurrentPosition() < 1000);
		// ALL wraps from the last track to the first.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		play(3);
		elapse(5100);
		assertTrue(service.isPlaying() && service.getPlaylist().isCurrentIndex(0));
		// OFF stops at the end.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		play(3);
		elapse(5100);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// Shuffled, the next track is the one after it in the shuffle order.
		play(0);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on); // a new order, from the current track on
		// The current track leads the shuffle order, so its entry at index 1 is the track that
		// plays next.
		final int following = service.getPlaylist().shuffleOrder.get(1);
		elapse(3100);
		assertTrue(service.getPlaylist().isCurrentIndex(following));
	}

	@Test
	public void notificationWhilePlayingOpensScreen() throws PendingIntent.CanceledException {
		play(1);
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Second Tone", shadowOf(notification).getContentText().toString());
		// Sending the content intent starts the screen; the started intent is then used to build
		// the new screen, as a tap on the notification would.
		notification.contentIntent.send();
		final Intent intent = shadowOf(harness.app).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("fromNotification", false));
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio586599.class, intent).setup().visible();
		activity = controller.get();
		harness.until(() -> "Second Tone".equals(text(R.id.track_title)) && View.VISIBLE == visibility(R.id.pause));
		click(R.id.pause);
		harness.until(service::isPaused);
		// Pausing takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void unplayableTrackBroadcastsError() throws IOException {
		// Loading the remote source now throws, so tapping its row leaves the service stopped and
		// shows the failure in the title.
		ShadowMediaPlayer.addException(REMOTE, new IOException("unreachable"));
		tapRow(2);
		harness.until(() -> "Unable to play Remote Tone".equals(text(R.id.track_title)));
		assertTrue(service.isStopped());
		// A track failing while it plays.
		final ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(65000, 0);
		failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// Registered under the same key as setUp's track_2 info, this makes the track raise an
		// error 1000 ms into playback.
		ShadowMediaPlayer.addMediaInfo(asset("track_2.wav"), failing);
		play(1);
		elapse(1000);
		harness.until(() -> "Unable to play Second Tone".equals(text(R.id.track_title)));
		assertFalse(service.isPlaying());
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void playIntentOfAnotherPlaylistLoadsItFirst() {
		// The screen saved its playlist; the service now holds none.
		controller.pause().stop().destroy();
		// With no playlist in the service, the intent's pending load intent is the only way the
		// tracks can arrive.
		service.setPlaylist(null);
		final Intent play = new Intent(service.getPlayAction(), null, harness.app, AudioService.class)
				.putExtra("com.TorvoRix.music.extra.TRACK_INDEX", 1)
				.putExtra("com.TorvoRix.music.extra.PLAYLIST_ID", "Audio586599/playlist_1025476_872899_586599")
				.putExtra("com.TorvoRix.music.extra.PLAYLIST_MANAGER_PREFIX", Audio586599_PlaylistManager.getActionPrefix())
				.putExtra("com.TorvoRix.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(harness.app, 1,
						Audio586599_PlaylistManager.createLoadIntent(harness.app, "Audio586599_playlist.json"), 0));
		// Starting the service loads the saved file through the manager, then plays track index 1,
		// which is "Second Tone".
		harness.app.startService(play);
		harness.until(service::isPlaying);
		assertEquals(4, service.getPlaylist().size());
		assertEquals("Second Tone", service.getNowPlayingText());
	}
}
