package com.TorvoRix.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, since it travels in a Bundle (the track-info state) and in
 * an Intent.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track's data comes from, named by the playlist's track-type strings "asset", "file"
	 * and "live".
	 */
	public enum StreamType {
		ASSET, FILE, LIVE;

		public boolean isLiveStream() { return this == LIVE; }

		/** The type named by a track-type string; anything but "asset" or "live" is a file. */
		static StreamType fromTrackType(final String type) {
			if ("asset".equalsIgnoreCase(type)) return ASSET;
			if ("live".equalsIgnoreCase(type)) return LIVE;
			return FILE;
		}
	}

	public String uri, title, description, album, artist, year;
	public StreamType streamType = StreamType.FILE;

	public AudioItem() {
	}

	AudioItem(final String uri, final String title, final String description,
		final StreamType streamType) {

		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	/**
	 * True for a track shipped in the app's assets; its uri is then a name in the playlist's asset
	 * folder.
	 */
	public boolean isAsset() {
		return this.streamType == StreamType.ASSET;
	}

	/**
	 * True for a remote file that can be downloaded into the offline cache; live streams never are.
	 */
	public boolean isCacheable() {
		return !this.streamType.isLiveStream() && isRemote(this.uri);
	}

	/**
	 * True when the uri means something to others, i.e. it is a remote http(s) address.
	 */
	public boolean hasShareableUri() {
		return isRemote(this.uri);
	}

	private static boolean isRemote(final String uri) {
		if (uri == null) return false;
		final String lower = uri.trim().toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * An item standing for no track: every field is null.
	 */
	public static AudioItem empty() {
		return new AudioItem();
	}

	/**
	 * The uri in a form that compares equal (ignoring case) for one track: trimmed, without a
	 * fragment, a "file://" scheme or a trailing slash.
	 */
	public static String normalizeUri(final String uri) {
		String result = uri.trim();
		final int hash = result.indexOf('#');
		if (hash >= 0) result = result.substring(0, hash);
		if (result.toLowerCase().startsWith("file://")) result = result.substring(7);
		if (result.endsWith("/")) result = result.substring(0, result.length() - 1);
		return result;
	}

	/**
	 * True when both items name the same track, by normalized uri ignoring case; a null item or uri
	 * is never the same track.
	 */
	public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null &&
			normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override public boolean equals(final Object other) {
		if (this == other) return true;
		if (!(other instanceof AudioItem)) return false;
		final AudioItem item = (AudioItem) other;
		return ObjectUtils.areEqual(this.uri, item.uri) &&
			ObjectUtils.areEqual(this.title, item.title) &&
			ObjectUtils.areEqual(this.description, item.description) &&
			ObjectUtils.areEqual(this.album, item.album) &&
			ObjectUtils.areEqual(this.artist, item.artist) &&
			ObjectUtils.areEqual(this.year, item.year) &&
			this.streamType == item.streamType;
	}

	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {
			this.uri, this.title, this.description, this.album, this.artist, this.year,
			this.streamType });
	}

	@Override public int describeContents() { return 0; }

	@Override public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.album);
		out.writeString(this.artist);
		out.writeString(this.year);
		out.writeString(this.streamType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {

		@Override public AudioItem createFromParcel(final Parcel in) {
			final AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.streamType = StreamType.valueOf(in.readString());
			return item;
		}

		@Override public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
