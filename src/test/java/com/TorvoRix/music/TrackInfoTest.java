/*
 * Tests the track info dialog reached from a row's context menu, the parse of a stream's status
 * page into ShoutcastInfo, and the failure results of MetadataFetchTask, StreamInfoTask and
 * AssetInfoTask. open() stores the controller so that tearDown can pause, stop and destroy the
 * screen after every test. trackInfo() scrolls to the row, long-presses it and clicks the Track
 * info entry, and infoDialog() then waits for the support AlertDialog to show. The task tests
 * block on execute(...).get() and then idle the main looper so that callbacks posted there run
 * before the checks.
 */
package com.TorvoRix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The track info dialog from a row's context menu and its return after rotation; the 7.html parse; the tasks' error paths. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Stream address whose status page the harness serves at /7.html; the fetch failures report
	 * this address in their message.
	 */
	private static final String LIVE = AppHarness.BASE_URL + "/live";
	/**
	 * The dialog joins its lines with the platform separator, so a song title follows the stream's
	 * title after one blank line.
	 */
	private static final String NL = System.lineSeparator();
	/**
	 * For tasks that are run only for the value get() returns.
	 */
	private static final LoadTask.Listener IGNORE = new LoadTask.Listener() {
		@Override public void onPostExecute(final Object result) {}
		@Override public void onCancelled(final Object result) {}
	};

	private ActivityController<Audio586599> controller;

	/** Starts the screen and waits for the shipped playlist's four rows. */
	private Audio586599 open(final AppHarness harness) {
		controller = Robolectric.buildActivity(Audio586599.class);
		final Audio586599 activity = controller.setup().visible().get();
		final RecyclerView list = activity.findViewById(R.id.recycler);
		harness.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
		return activity;
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Long-presses the row and picks "Track info" from the context menu it opens. */
	private static void trackInfo(final Audio586599 activity, final int row) {
		final RecyclerView list = activity.findViewById(R.id.recycler);
		list.scrollToPosition(row);
		// Without a tall screen here, row 3 may start off screen; scrolling and idling lays out
		// its holder before the long-press.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		final ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int index = 0;
		// Assumes the entry exists; without it the loop runs past the last item and throws.
		while (!"Track info".equals(items.getAdapter().getItem(index).toString())) {
			index++;
		}
		shadowOf(items).performItemClick(index);
	}

	/** Waits for the info dialog and returns it. */
	private static AlertDialog infoDialog(final AppHarness harness) {
		// The progress dialog shown first is a framework dialog, so the check waits for the
		// support AlertDialog that replaces it.
		harness.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(final Dialog dialog, final int id) {
		final TextView view = dialog.findViewById(id);
		// Hidden views read as null, so assertDialog can pass null for a section it expects to be
		// hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Title, description and whether the artist, album, year and stream sections show. */
	private static void assertDialog(final Dialog dialog, final String title, final String stream, final String description) {
		assertEquals(title, text(dialog, R.id.title_text));
		for (final int id : new int[] {R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text, R.id.year_heading, R.id.year_text}) {
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
		}
		// A null stream expects both the stream heading and its text hidden.
		assertEquals(stream == null ? View.GONE : View.VISIBLE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals(stream, text(dialog, R.id.shoutcast_text));
		assertEquals(description, text(dialog, R.id.description_text));
	}

	@Test
	public void assetTrackShowsProgressThenTitleAndDescription() {
		try (AppHarness harness = new AppHarness()) {
			final Audio586599 activity = open(harness);
			trackInfo(activity, 0);
			final Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog && progress.isShowing());

			final AlertDialog dialog = infoDialog(harness);
			// The progress dialog is dismissed by the time the info dialog shows.
			assertFalse(progress.isShowing());
			assertDialog(dialog, "First Tone", null, "A short tone shipped with the app");
		}
	}

	@Test
	public void liveStreamShowsSongTitleAndShoutcastFigures() {
		try (AppHarness harness = new AppHarness()) {
			// Fields by position: 3 listeners, status 1 shown as Online, peak 9, max 100, 2
			// unique, bitrate 128; everything after the sixth comma is the song title, commas
			// included.
			harness.serve("/7.html", 200, "text/html",
					"<html><body>3,1,9,100,2,128,Band, The - Song</body></html>".getBytes(StandardCharsets.UTF_8));
			final Audio586599 activity = open(harness);
			trackInfo(activity, 3);
			assertDialog(infoDialog(harness), "Live Radio" + NL + NL + "Band, The - Song",
					"Online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 9" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps",
					"A live stream");
		}
	}

	@Test
	public void liveStreamWithServerDownShowsTitleOnlyAndIsNotFetchedAgain() {
		try (AppHarness harness = new AppHarness()) {
			final Audio586599 activity = open(harness);
			trackInfo(activity, 3);
			final AlertDialog dialog = infoDialog(harness);
			assertDialog(dialog, "Live Radio", null, "A live stream");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs the dismissal that the OK click queued.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());

			// The server is up now, but the stream's page is not asked for again straight away.
			harness.serve("/7.html", 200, "text/html", "3,1,9,100,2,128,Song".getBytes(StandardCharsets.UTF_8));
			trackInfo(activity, 3);
			// The stream section stays hidden even though the page is served now, which holds only
			// if no new fetch is made.
			assertDialog(infoDialog(harness), "Live Radio", null, "A live stream");
		}
	}

	@Test
	public void infoDialogComesBackWithItsTextAfterRotation() {
		try (AppHarness harness = new AppHarness()) {
			trackInfo(open(harness), 1);
			final AlertDialog before = infoDialog(harness);

			// The activity is rebuilt, so the info dialog is a new instance that must carry the
			// same text.
			controller.recreate();
			final AlertDialog after = infoDialog(harness);
			assertTrue(after != before);
			assertDialog(after, "Second Tone", null, "A longer tone shipped with the app");
		}
	}

	@Test
	public void statusPageParse() {
		// Seven fields with an empty last one: status 0, max listeners 32 and a song title of ""
		// once the trailing newline is dropped.
		final ShoutcastInfo info = ShoutcastInfo.parse("0,0,0,32,0,0,\n");
		assertEquals(0, info.status);
		assertEquals(32, info.maxListeners);
		assertEquals("", info.getSongTitle());
		// The HTML around the figures is stripped before parsing.
		assertEquals("Song", ShoutcastInfo.parse("<html><head></head><body>1,1,1,1,1,64,Song</body></html>").getSongTitle());

		// Null for an empty page, for only six fields with no title, for a page without figures
		// and for a figure that is not a number.
		assertNull(ShoutcastInfo.parse(""));
		assertNull(ShoutcastInfo.parse("3,1,9,100,2,128"));
		assertNull(ShoutcastInfo.parse("<html><body>Not Found</body></html>"));
		assertNull(ShoutcastInfo.parse("3,1,nine,100,2,128,Song"));
	}

	/** Runs a fetch with a Callback to its end and returns what it reported. */
	private static List<Object> fetch() throws Exception {
		final List<Object> reports = new ArrayList<>();
		new MetadataFetchTask(new MetadataFetchTask.Callback() {
			@Override public void onResult(final ShoutcastInfo info) { reports.add(info); }
			@Override public void onStatus(final String message, final int statusCode) { reports.add(message + " " + statusCode); }
		}).execute(LIVE).get();
		// get() returns when the background work ends; idling then runs the Callback calls posted
		// to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return reports;
	}

	@Test
	public void fetchAndTagErrorPaths() throws Exception {
		// No server, then a page that is no status page: no ShoutcastInfo, and the Callback hears why.
		assertNull(new MetadataFetchTask(IGNORE).execute(LIVE).get());
		assertEquals(List.of(LIVE + " -1"), fetch());
		try (AppHarness harness = new AppHarness()) {
			harness.serve("/7.html", 200, "text/html", "<html><body>Stream unavailable</body></html>".getBytes(StandardCharsets.UTF_8));
			assertEquals(List.of(LIVE + " -3"), fetch());
		}

		// Tags: a readable URL gives its artist, album and year; an unreadable source or asset gives none.
		final String remote = AppHarness.BASE_URL + "/remote_track.wav";
		// The shadow retriever looks up metadata by this source, so URL and empty headers must
		// match what the task passes.
		final DataSource source = DataSource.toDataSource(remote, new HashMap<>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		// Album was never registered, so it comes back null while artist and year are read.
		final TrackInfo tags = (TrackInfo) new StreamInfoTask(IGNORE).execute(remote).get();
		assertEquals("Artist", tags.artist);
		assertNull(tags.album);
		assertEquals("2001", tags.year);

		final String bad = AppHarness.BASE_URL + "/bad.wav";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<>()), new IllegalArgumentException());
		// The exception registered for this URL makes the task return null.
		assertNull(new StreamInfoTask(IGNORE).execute(bad).get());
		final AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track_1.wav");
		ShadowMediaMetadataRetriever.addException(
				DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), new RuntimeException());
		assertNull(new AssetInfoTask(IGNORE).execute(asset).get());
	}
}
