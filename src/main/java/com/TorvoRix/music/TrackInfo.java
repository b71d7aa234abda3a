package com.TorvoRix.music;

public class TrackInfo {
	public String artist, album, year;
}
