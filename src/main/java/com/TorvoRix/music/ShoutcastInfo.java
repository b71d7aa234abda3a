package com.TorvoRix.music;

public class ShoutcastInfo {
	public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
	public String getSongTitle() { throw new UnsupportedOperationException(); }
	public static ShoutcastInfo empty() { throw new UnsupportedOperationException(); }
}
