/*
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, while a CANCEL intent is caught earlier in onStartCommand on the main thread. Each step
 * records a PlaylistStatus in a volatile field and in shared preferences, so other components can
 * query progress through readStatus and the is… helpers. Results go out as local broadcasts whose
 * extras carry the filename, playlist id or status. A successful load or expand stores the
 * playlist in static currentPlaylist, which EXPAND and SAVE then work from.
 */
package com.TorvoRix.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio586599_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts use ACTION_PREFIX, while extra keys use the shorter EXTRA_PREFIX.
	 * Senders and receivers must build keys the same way.
	 */
	private static final String
		ACTION_PREFIX = "com.TorvoRix.music.Audio586599.PlaylistManager.",
		EXTRA_PREFIX = "com.TorvoRix.music.PlaylistManager.",
		PREFERENCES_NAME = "com.TorvoRix.music.Audio586599.PlaylistManager",
		STATUS = "STATUS";

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * The operation in progress is kept here so that CANCEL and onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * This field is static so the playlist outlives the service instance, which IntentService
	 * stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager	broadcaster;

	/**
	 * Sends an ERROR broadcast with the current status name. The filename and playlist id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(

		final String targetFilename, final String targetPlaylistId) {

		Intent intent = new Intent();

		intent.setAction(
			Audio586599_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			Audio586599_PlaylistManager.EXTRA_PREFIX + "extra.STATUS",
			status.name());

		if (targetFilename != null) {

			intent.putExtra(
				Audio586599_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME",
				targetFilename);
		}

		if (targetPlaylistId != null) {

			intent.putExtra(
				Audio586599_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID",
				targetPlaylistId);
		}

		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when the file was fully read and is not too old. With an expiry of
	 * 86400000 (one day) and a file timestamp two days back, the age is 172800000, so the result
	 * is STALE and null. An expiry of 0 disables the age check, and when an expiry is set, a
	 * timestamp in the future also counts as stale.
	 */
	private Playlist loadPlaylist(String targetFilename, long cacheExpiry) {

		Playlist playlist;

		this.playlistFile = new Playlist.PlaylistFile();

		if (this.playlistFile != null) {

			try {

				// The time is taken before loading, so the age is measured from the start of the
				// read.
				long cachedPlaylistAge = System.currentTimeMillis();

				this.playlistFile.load(this, targetFilename);

				if (!this.playlistFile.isCancelled() &&
					this.playlistFile.mode !=
						Playlist.PlaylistFile.Mode.FAILED) {

					cachedPlaylistAge = cachedPlaylistAge -
						this.playlistFile.timestamp;

					if (!(cacheExpiry > 0 &&
						(cachedPlaylistAge < 0 ||
						cachedPlaylistAge > cacheExpiry))) {

						// FRESH is set and AudioService is told before the caller sends any
						// broadcast.
						playlist = new Playlist(this.playlistFile, this);

						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						playlist = null;
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					// A cancelled or failed read leaves the status at LOADING; the caller then
					// checks for cancellation.
					playlist = null;
				}
			}
			catch (FileNotFoundException fnf) {
				playlist = null;
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				playlist = null;
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		else {
			playlist = null;
		}

		return playlist;
	}

	/**
	 * Writes the playlist to an app-private file, replacing any earlier content. The file's mode
	 * moves through WRITING, then WRITTEN or FAILED, so that cancellation and onDestroy can see
	 * its progress.
	 */
	private void savePlaylist(final Playlist playlist, final String targetFilename) {
		if (playlist == null ||
			targetFilename == null ||
			"".equals(targetFilename)) {

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(targetFilename, null);

			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		this.playlistFile = new Playlist.PlaylistFile(playlist);

		if (this.playlistFile == null) return;

		DataOutputStream output = null;

		try {

			this.playlistFile.mode = Playlist.PlaylistFile.Mode.WRITING;

			try {

				output = new DataOutputStream(
					new BufferedOutputStream(
						this.openFileOutput(targetFilename, MODE_PRIVATE)));
				this.playlistFile.write(output);
				this.playlistFile.mode = Playlist.PlaylistFile.Mode.WRITTEN;
			}
			catch (IOException ioe) {
				this.playlistFile.mode = Playlist.PlaylistFile.Mode.FAILED;
				throw ioe;
			}
			finally {
				// Flush and close run even after a failed write, and close even after a failed
				// flush; a flush or close failure is rethrown and ends as ERROR_SAVING.
				if (output != null) {

					try {
						try {
							output.flush();
						}
						finally {
							output.close();
						}
					}
					catch (IOException ioe) {
						throw ioe;
					}
				}
			}

			// SAVED and the PLAYLIST_SAVED broadcast happen only after the stream has been flushed
			// and closed without error.
			this.setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();

			intent.setAction(
				Audio586599_PlaylistManager.ACTION_PREFIX +
					"broadcast.PLAYLIST_SAVED");

			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(
				Audio586599_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME",
				targetFilename);

			this.broadcaster.sendBroadcast(intent);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(targetFilename, null);
		}
	}

	/**
	 * The field is updated even when preferences are unavailable. commit writes synchronously, so
	 * readStatus in another component sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		preferences = this.getSharedPreferences(
			Audio586599_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);

		if (preferences == null) return;

		editor = preferences.edit();

		if (editor == null) return;

		editor.putString(Audio586599_PlaylistManager.STATUS, status.name());
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
			Audio586599_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);

		if ((preferences != null) &&
			preferences.contains(Audio586599_PlaylistManager.STATUS)) {

			status = PlaylistStatus.valueOf(
				preferences.getString(
					Audio586599_PlaylistManager.STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {

		return Audio586599_PlaylistManager.ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {

		return Audio586599_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {

		Audio586599_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * The max age of 0 turns off the cache expiry check, whereas a LOAD intent without this extra
	 * defaults to one day.
	 */
	static Intent createLoadIntent(
		final Context context, final String filename) {

		Intent intent = new Intent(
			ACTION_PREFIX + "action.LOAD",
			null, context, Audio586599_PlaylistManager.class);

		intent.putExtra(
			Audio586599_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME",
			filename);

		intent.putExtra(
			Audio586599_PlaylistManager.EXTRA_PREFIX +
				"extra.MAX_AGE_MILLISECS",
				0L);

		return intent;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(final ContextWrapper context) {

		PlaylistStatus status = Audio586599_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {

		return (Audio586599_PlaylistManager.readStatus(context) ==
			PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {

		PlaylistStatus status = Audio586599_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	public Audio586599_PlaylistManager() {

		// IntentService uses this name for its worker thread.
		super("Audio586599_PlaylistManager");
	}

	@Override public void onCreate() {

		super.onCreate();

		// onCreate runs before any onHandleIntent call, so the broadcaster is ready for every
		// result.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// Cancel any file operation or expansion still in progress, unless saving
		if (this.status != PlaylistStatus.SAVING &&
			this.playlistFile != null &&
			(this.playlistFile.mode ==
				Playlist.PlaylistFile.Mode.READING ||
			this.playlistFile.mode ==
				Playlist.PlaylistFile.Mode.WRITING)) {

			this.playlistFile.mode =
				Playlist.PlaylistFile.Mode.CANCELLED;
		}

		if (this.playlistExpander != null &&
			(this.playlistExpander.loadMode ==
				Playlist.PlaylistBuilder.LoadMode.CREATE ||
			this.playlistExpander.loadMode ==
				Playlist.PlaylistBuilder.LoadMode.EXPAND)) {

			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread; intents are handled one after another in arrival order.
	 */
	@Override protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		final String action = intent.getAction();
		Playlist expandedPlaylist;

		if ((Audio586599_PlaylistManager.ACTION_PREFIX + "action.LOAD")
			.equals(action)) {

			this.setStatus(PlaylistStatus.LOADING);

			final String targetFilename = intent.getStringExtra(
				EXTRA_PREFIX + "extra.FILENAME");

			// Without the extra, a cached file older than one day (86400000 ms) is treated as
			// stale.
			final long cacheExpiry = intent.getLongExtra(
				EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);

			if (targetFilename == null || "".equals(targetFilename)) {

				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(targetFilename, null);

				return;
			}

			Playlist playlist = this.loadPlaylist(targetFilename, cacheExpiry);

			// Cancellation is checked after the load whatever its result, through the flag, the
			// file's mode and the expander.
			if (this.cancelled || (this.playlistFile != null &&
				this.playlistFile.isCancelled()) || (this.playlistExpander != null &&
				this.playlistExpander.isCancelled())) {

				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(targetFilename, null);

				return;
			}

			if (playlist != null) {

				Intent broadcast = new Intent();

				broadcast.setAction(Audio586599_PlaylistManager.ACTION_PREFIX
					+ "broadcast.PLAYLIST_LOADED");

				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast, so receivers can read it through
				// getCurrentPlaylist.
				Audio586599_PlaylistManager.currentPlaylist = playlist;

				broadcast.putExtra(
					Audio586599_PlaylistManager.EXTRA_PREFIX +
						"extra.FILENAME",
					targetFilename);

				broadcast.putExtra(
					Audio586599_PlaylistManager.EXTRA_PREFIX +
						"extra.PLAYLIST_ID",
					playlist.id);

				this.broadcaster.sendBroadcast(broadcast);
			}
			else {

				Intent broadcast = new Intent();

				broadcast.setAction(Audio586599_PlaylistManager.ACTION_PREFIX
					+ "broadcast.PLAYLIST_NOT_LOADED");

				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// The status tells receivers why loading failed: STALE, NOT_FOUND, ERROR_LOADING,
				// or still LOADING when the read failed or was cancelled without an exception.
				broadcast.putExtra(
					Audio586599_PlaylistManager.EXTRA_PREFIX + "extra.STATUS",
					this.status.name());

				broadcast.putExtra(
					Audio586599_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME",
					targetFilename);

				this.broadcaster.sendBroadcast(broadcast);
			}
		}
		else if ((Audio586599_PlaylistManager.ACTION_PREFIX + "action.EXPAND")
			.equals(action)) {

			// Expansion builds a new playlist from string-array resources and needs a current
			// playlist to start from.
			this.setStatus(PlaylistStatus.EXPANDING);

			// Remember the ID of the original playlist
			final Playlist targetPlaylist =
				Audio586599_PlaylistManager.currentPlaylist;

			String startPlaylistId = null;

			if (targetPlaylist != null) {
				startPlaylistId = targetPlaylist.id;
			}
			else {

				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);

				return;
			}

			// Read the resource ids of the expanded playlist's items
			final int filesResId = intent.getIntExtra(
				EXTRA_PREFIX + "extra.FILES_RES_ID", 0);

			final int titleResId = intent.getIntExtra(
				EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);

			final int descriptionResId = intent.getIntExtra(
				EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);

			final int trackTypesResId = intent.getIntExtra(
				EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

			final String targetFilename = intent.getStringExtra(
				EXTRA_PREFIX + "extra.FILENAME");

			// A null filename passes this test, so a requested save then fails in savePlaylist
			// with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(targetFilename) &&
				(intent.getBooleanExtra(
					EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));

			// Load the expanded playlist
			if (this.cancelled) {

				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, targetPlaylist.id);

				expandedPlaylist = null;
			}
			else {

				final Resources resources = this.getResources();

				if (resources != null) {

					// The builder starts from the original playlist's id and path.
					this.playlistExpander =
						new Playlist.PlaylistBuilder(
							targetPlaylist.id, targetPlaylist.path);

					if (this.playlistExpander != null) {

						String [] files = resources.getStringArray(
							filesResId);

						String [] titles = resources.getStringArray(
							titleResId);

						String [] descriptions = resources.getStringArray(
							descriptionResId);

						String [] itemTypes = resources.getStringArray(
							trackTypesResId);

						// Carry the original playlist's properties over
						this.playlistExpander.title = targetPlaylist.title;
						this.playlistExpander.description = targetPlaylist.description;
						this.playlistExpander.category = targetPlaylist.category;
						this.playlistExpander.coverImage = targetPlaylist.coverImage;

						expandedPlaylist =
							this.playlistExpander
								.addItems(files, titles, descriptions, itemTypes)
								.build();
					}
					else expandedPlaylist = null;
				}
				else expandedPlaylist = null;
			}

			// Report the result of the expansion
			if (this.playlistExpander != null &&
				this.playlistExpander.isCancelled()) {

				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, startPlaylistId);

				return;
			}

			if (expandedPlaylist != null) {

				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the original playlist, not the expanded one.
				AudioService.onPlaylistExpanded(targetPlaylist);

				Intent broadcast = new Intent();

				broadcast.setAction(
					Audio586599_PlaylistManager.ACTION_PREFIX +
					"broadcast.PLAYLIST_EXPANDED");

				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// The expanded playlist replaces currentPlaylist before the broadcast and before
				// the optional save.
				Audio586599_PlaylistManager.currentPlaylist = expandedPlaylist;

				broadcast.putExtra(
					Audio586599_PlaylistManager.EXTRA_PREFIX +
						"extra.PLAYLIST_ID",
					expandedPlaylist.id);

				this.broadcaster.sendBroadcast(broadcast);

				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, targetFilename);
				}
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, startPlaylistId);
			}
		}
		else if ((Audio586599_PlaylistManager.ACTION_PREFIX + "action.SAVE")
			.equals(action)) {

			this.setStatus(PlaylistStatus.SAVING);

			// SAVE writes currentPlaylist; when that is null, savePlaylist reports ERROR_SAVING.
			this.savePlaylist(
				Audio586599_PlaylistManager.currentPlaylist,
				intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
		}
		else if ((Audio586599_PlaylistManager.ACTION_PREFIX + "action.CANCEL")
			.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind queued work. The intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override public int onStartCommand(

		final Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			if ((Audio586599_PlaylistManager.ACTION_PREFIX + "action.CANCEL")
				.equals(action)) {

				// The worker thread reads these flags between steps to stop the running load or
				// expansion.
				this.cancelled = true;

				if (this.playlistFile != null) {
					this.playlistFile.mode =
						Playlist.PlaylistFile.Mode.CANCELLED;
				}

				if (this.playlistExpander != null) this.playlistExpander.cancel();

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
