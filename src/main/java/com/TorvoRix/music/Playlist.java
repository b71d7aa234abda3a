package com.TorvoRix.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, repeat and shuffle modes; built from the
 * screen's resource arrays by PlaylistBuilder and saved to and read from the app's files by
 * PlaylistFile.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum AdvanceReason { MANUAL, TRACK_ENDED }
	public enum PlaylistSource { AUTOMATIC }

	/**
	 * The assets folder that holds the shipped asset tracks (src/main/assets/audio).
	 */
	static final String ASSET_FOLDER = "audio";

	public String id, title, description, category, coverImage, path, assetFolder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public int options, revision;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleOrder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.State playerState = AudioService.State.Stopped;

	/**
	 * Index into items of the current track, or -1 for none.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * The playlist that a loaded PlaylistFile holds.
	 */
	Playlist(final PlaylistFile file, final Context context) {
		final Playlist saved = file.playlist;
		this.id = saved.id;
		this.title = saved.title;
		this.description = saved.description;
		this.category = saved.category;
		this.coverImage = saved.coverImage;
		this.path = saved.path;
		this.assetFolder = saved.assetFolder;
		this.source = saved.source;
		this.options = saved.options;
		this.revision = saved.revision;
		this.items = new ArrayList<>(saved.items);
		this.shuffleOrder = saved.shuffleOrder == null ? null : new ArrayList<>(saved.shuffleOrder);
		this.repeatMode = saved.repeatMode;
		this.shuffleMode = saved.shuffleMode;
		this.currentIndex = saved.currentIndex;
	}

	/**
	 * True when the list goes through Audio586599_PlaylistManager (loaded from and saved to the
	 * app's files, expanded from resources); that needs the app's files folder.
	 */
	static boolean isExpandable(final Context context) {
		return context.getFilesDir() != null;
	}

	/**
	 * Puts the manager's current playlist, the one about to be handed to the player service, in a
	 * consistent state: a shuffle order that does not cover its items is dropped, and a shuffled
	 * list gets a fresh order.
	 */
	static void checkConsistency() {
		final Playlist playlist = Audio586599_PlaylistManager.getCurrentPlaylist();
		if (playlist == null) return;
		if (playlist.shuffleOrder != null && playlist.shuffleOrder.size() != playlist.size()) {
			playlist.shuffleOrder = null;
		}
		if (playlist.shuffleMode == ShuffleMode.SHUFFLE && playlist.shuffleOrder == null) {
			playlist.shuffle();
		}
	}

	/**
	 * True when other is this list, perhaps in another instance or revision: same id and source.
	 */
	public boolean isSamePlaylist(final Playlist other) {
		return other != null && ObjectUtils.areEqual(this.id, other.id) &&
			this.source == other.source;
	}

	/**
	 * Makes a new random play order, starting with the current track.
	 */
	public void shuffle() {
		final List<Integer> order = new ArrayList<>();
		for (int index = 0; index < size(); index++) {
			if (index != this.currentIndex) order.add(index);
		}
		Collections.shuffle(order);
		if (isValidIndex(this.currentIndex)) order.add(0, this.currentIndex);
		this.shuffleOrder = order;
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(final int index) {
		this.currentIndex = index;
	}

	public boolean isCurrentIndex(final int index) {
		return index == this.currentIndex && isValidIndex(index);
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < size();
	}

	/**
	 * The item at index, or null for an index out of range.
	 */
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	public String getUri(final int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(this.currentIndex);
	}

	public int size() {
		return this.items != null ? this.items.size() : 0;
	}

	/**
	 * Moves to the track after the current one in play order (the shuffle order when shuffled) and
	 * returns it. At the end of a track, ONE_TRACK stays on it; past the last track ALL_TRACKS wraps
	 * to the first, otherwise null is returned and the current track is kept.
	 */
	public AudioItem next(final AdvanceReason reason) {
		if (size() == 0) return null;
		if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK &&
			isValidIndex(this.currentIndex)) {
			return getCurrentItem();
		}
		int position = orderPosition() + 1;
		if (position >= size()) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS) return null;
			position = 0;
		}
		this.currentIndex = trackAt(position);
		return getCurrentItem();
	}

	/**
	 * Moves to the track before the current one in play order and returns it; before the first
	 * track ALL_TRACKS wraps to the last, otherwise null is returned and the current track is kept.
	 */
	public AudioItem previous() {
		if (size() == 0) return null;
		int position = orderPosition() - 1;
		if (position < 0) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS) return null;
			position = size() - 1;
		}
		this.currentIndex = trackAt(position);
		return getCurrentItem();
	}

	/**
	 * The current track's place in play order, or -1 for none; a shuffled list without a fitting
	 * order gets a new one.
	 */
	private int orderPosition() {
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			if (this.shuffleOrder == null || this.shuffleOrder.size() != size()) shuffle();
			return this.shuffleOrder.indexOf(this.currentIndex);
		}
		return isValidIndex(this.currentIndex) ? this.currentIndex : -1;
	}

	private int trackAt(final int position) {
		return this.shuffleMode == ShuffleMode.SHUFFLE ? this.shuffleOrder.get(position) : position;
	}

	/**
	 * Builds a playlist from the four parallel resource arrays of track files, titles, descriptions
	 * and types; the manager's expansion can be cancelled from another thread.
	 */
	public static class PlaylistBuilder {
		public enum LoadMode { FROM_RESOURCES, CREATE, EXPAND }
		public String id, title, description, category, coverImage, path, className;
		public LoadMode loadMode;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;

		/**
		 * A builder for a screen's own list, creating it.
		 */
		public PlaylistBuilder(final Context context) {
			this.loadMode = LoadMode.CREATE;
		}

		/**
		 * A builder that expands the playlist of the given id and path.
		 */
		public PlaylistBuilder(final String id, final String path) {
			this.id = id;
			this.path = path;
			this.loadMode = LoadMode.EXPAND;
		}

		/**
		 * Makes the tracks those of the arrays; entry n of each describes track n.
		 */
		public PlaylistBuilder setTracks(final String[] files, final String[] titles,
			final String[] descriptions, final String[] types) {

			this.items.clear();
			return addItems(files, titles, descriptions, types);
		}

		/**
		 * Adds the tracks of the arrays after those already added; stops once cancelled.
		 */
		public PlaylistBuilder addItems(final String[] files, final String[] titles,
			final String[] descriptions, final String[] types) {

			for (int n = 0; n < files.length && !this.cancelled; n++) {
				this.items.add(new AudioItem(files[n], titles[n], descriptions[n],
					AudioItem.StreamType.fromTrackType(types[n])));
			}
			return this;
		}

		/**
		 * The playlist, with the first track current; null once cancelled.
		 */
		public Playlist build() {
			if (this.cancelled) return null;
			final Playlist playlist = new Playlist();
			playlist.id = this.id;
			playlist.title = this.title;
			playlist.description = this.description;
			playlist.category = this.category;
			playlist.coverImage = this.coverImage;
			playlist.path = this.path;
			playlist.assetFolder = ASSET_FOLDER;
			playlist.source = this.source;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			playlist.items = new ArrayList<>(this.items);
			playlist.currentIndex = this.items.isEmpty() ? -1 : 0;
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			this.cancelled = true;
		}

		public boolean isCancelled() {
			return this.cancelled;
		}
	}

	/**
	 * A playlist saved as JSON text in the app's files, with the time it was written for the
	 * manager's age check.
	 */
	public static class PlaylistFile {
		public enum Mode { READING, WRITING, WRITTEN, FAILED, CANCELLED }

		/**
		 * The operation in progress or its end; null before any and after a completed read.
		 */
		public volatile Mode mode;

		/**
		 * When the file was written, in milliseconds since the epoch.
		 */
		public long timestamp;

		private Playlist playlist;

		/**
		 * A file to load.
		 */
		public PlaylistFile() {
		}

		/**
		 * A file to write playlist to.
		 */
		public PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads filename from the app's files. A missing file throws FileNotFoundException and a
		 * bad one IOException, both leaving the mode FAILED; a cancel during the read stops it.
		 */
		public void load(final Context context, final String filename) throws IOException {
			this.mode = Mode.READING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream input = context.openFileInput(filename)) {
				final byte[] buffer = new byte[4096];
				int count;
				while (this.mode != Mode.CANCELLED && (count = input.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			}
			catch (IOException ioe) {
				this.mode = Mode.FAILED;
				throw ioe;
			}
			if (this.mode == Mode.CANCELLED) return;
			try {
				read(new JSONObject(bytes.toString("UTF-8")));
			}
			catch (JSONException | IllegalArgumentException e) {
				this.mode = Mode.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
			if (this.mode == Mode.READING) this.mode = null;
		}

		private void read(final JSONObject json) throws JSONException {
			final Playlist saved = new Playlist();
			this.timestamp = json.getLong("timestamp");
			saved.id = json.optString("id", null);
			saved.title = json.optString("title", null);
			saved.description = json.optString("description", null);
			saved.category = json.optString("category", null);
			saved.coverImage = json.optString("coverImage", null);
			saved.path = json.optString("path", null);
			saved.assetFolder = json.optString("assetFolder", null);
			saved.source = PlaylistSource.valueOf(json.getString("source"));
			saved.options = json.getInt("options");
			saved.revision = json.getInt("revision");
			saved.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			saved.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			saved.currentIndex = json.getInt("currentIndex");
			final JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null) {
				saved.shuffleOrder = new ArrayList<>();
				for (int n = 0; n < order.length(); n++) saved.shuffleOrder.add(order.getInt(n));
			}
			final JSONArray items = json.getJSONArray("items");
			for (int n = 0; n < items.length(); n++) {
				final JSONObject entry = items.getJSONObject(n);
				final AudioItem item = new AudioItem(entry.optString("uri", null),
					entry.optString("title", null), entry.optString("description", null),
					AudioItem.StreamType.valueOf(entry.getString("streamType")));
				item.album = entry.optString("album", null);
				item.artist = entry.optString("artist", null);
				item.year = entry.optString("year", null);
				saved.items.add(item);
			}
			this.playlist = saved;
		}

		/**
		 * Writes the playlist as JSON text, stamped with the current time.
		 */
		public void write(final DataOutputStream output) throws IOException {
			this.timestamp = System.currentTimeMillis();
			try {
				final JSONObject json = new JSONObject();
				json.put("timestamp", this.timestamp);
				json.put("id", this.playlist.id);
				json.put("title", this.playlist.title);
				json.put("description", this.playlist.description);
				json.put("category", this.playlist.category);
				json.put("coverImage", this.playlist.coverImage);
				json.put("path", this.playlist.path);
				json.put("assetFolder", this.playlist.assetFolder);
				json.put("source", this.playlist.source.name());
				json.put("options", this.playlist.options);
				json.put("revision", this.playlist.revision);
				json.put("repeatMode", this.playlist.repeatMode.name());
				json.put("shuffleMode", this.playlist.shuffleMode.name());
				json.put("currentIndex", this.playlist.currentIndex);
				if (this.playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(this.playlist.shuffleOrder));
				}
				final JSONArray items = new JSONArray();
				for (final AudioItem item : this.playlist.items) {
					items.put(new JSONObject()
						.put("uri", item.uri)
						.put("title", item.title)
						.put("description", item.description)
						.put("album", item.album)
						.put("artist", item.artist)
						.put("year", item.year)
						.put("streamType", item.streamType.name()));
				}
				json.put("items", items);
				output.write(json.toString(1).getBytes("UTF-8"));
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return this.mode == Mode.CANCELLED;
		}
	}
}
