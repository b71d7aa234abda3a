package com.TorvoRix.music;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum AdvanceReason { MANUAL, TRACK_ENDED }
	public enum PlaylistSource { AUTOMATIC }

	public String id, title, description, category, coverImage, path, assetFolder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public int options, revision;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleOrder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.State playerState = AudioService.State.Stopped;

	Playlist(PlaylistFile file, Context context) { throw new UnsupportedOperationException(); }
	static boolean isExpandable(Context context) { throw new UnsupportedOperationException(); }
	static void checkConsistency() { throw new UnsupportedOperationException(); }
	public boolean isSamePlaylist(Playlist other) { throw new UnsupportedOperationException(); }
	public void shuffle() { throw new UnsupportedOperationException(); }
	public int getCurrentIndex() { throw new UnsupportedOperationException(); }
	public void setCurrentIndex(int index) { throw new UnsupportedOperationException(); }
	public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException(); }
	public boolean isValidIndex(int index) { throw new UnsupportedOperationException(); }
	public AudioItem getItem(int index) { throw new UnsupportedOperationException(); }
	public String getUri(int index) { throw new UnsupportedOperationException(); }
	public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
	public int size() { throw new UnsupportedOperationException(); }
	public AudioItem next(AdvanceReason reason) { throw new UnsupportedOperationException(); }
	public AudioItem previous() { throw new UnsupportedOperationException(); }

	public static class PlaylistBuilder {
		public enum LoadMode { FROM_RESOURCES, CREATE, EXPAND }
		public String id, title, description, category, coverImage, path, className;
		public LoadMode loadMode;
		public PlaylistSource source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public PlaylistBuilder(Context context) { throw new UnsupportedOperationException(); }
		public PlaylistBuilder(String id, String path) { throw new UnsupportedOperationException(); }
		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException(); }
		public PlaylistBuilder addItems(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException(); }
		public Playlist build() { throw new UnsupportedOperationException(); }
		public void cancel() { throw new UnsupportedOperationException(); }
		public boolean isCancelled() { throw new UnsupportedOperationException(); }
	}

	public static class PlaylistFile {
		public enum Mode { READING, WRITING, WRITTEN, FAILED, CANCELLED }
		public volatile Mode mode;
		public long timestamp;
		public PlaylistFile() { throw new UnsupportedOperationException(); }
		public PlaylistFile(Playlist playlist) { throw new UnsupportedOperationException(); }
		public void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
		public void write(DataOutputStream output) throws IOException { throw new UnsupportedOperationException(); }
		public boolean isCancelled() { throw new UnsupportedOperationException(); }
	}
}
