package com.TorvoRix.music;

/**
 * The figures of a Shoutcast server's status page (7.html), shown in the track info dialog of a
 * live stream.
 */
public class ShoutcastInfo {

	/**
	 * Shared, so the screen can tell "no figures" apart by reference.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
	private final String songTitle;

	private ShoutcastInfo(String songTitle) {
		this.songTitle = songTitle;
	}

	public String getSongTitle() {
		return songTitle;
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads a 7.html body: current listeners, stream status, peak listeners, max listeners, unique
	 * listeners, bitrate and song title, comma-separated, usually inside html and body tags. The
	 * title may itself hold commas. Null when the body does not have those fields.
	 */
	static ShoutcastInfo parse(String page) {
		final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		final int[] figures = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				figures[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		final ShoutcastInfo info = new ShoutcastInfo(fields[6]);
		info.currentListeners = figures[0];
		info.status = figures[1];
		info.peakListeners = figures[2];
		info.maxListeners = figures[3];
		info.uniqueListeners = figures[4];
		info.bitrate = figures[5];
		return info;
	}
}
