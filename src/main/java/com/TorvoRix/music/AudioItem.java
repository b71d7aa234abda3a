package com.TorvoRix.music;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {
	public enum StreamType {
		ASSET, FILE, LIVE;
		public boolean isLiveStream() { return this == LIVE; }
	}
	public String uri, title, description, album, artist, year;
	public StreamType streamType = StreamType.FILE;

	public boolean isAsset() { throw new UnsupportedOperationException(); }
	public boolean isCacheable() { throw new UnsupportedOperationException(); }
	public boolean hasShareableUri() { throw new UnsupportedOperationException(); }
	public static AudioItem empty() { throw new UnsupportedOperationException(); }
	public static String normalizeUri(String uri) { throw new UnsupportedOperationException(); }
	public static boolean isSameTrack(AudioItem a, AudioItem b) { throw new UnsupportedOperationException(); }
	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel out, int flags) { throw new UnsupportedOperationException(); }
	public static final Creator<AudioItem> CREATOR = null;
}
