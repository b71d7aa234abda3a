package com.TorvoRix.music;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings, kept in the app's own preferences file.
 */
public final class PodcastPreferences {

	private static final String PREFERENCES_NAME = "com.TorvoRix.music.PodcastPreferences";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type, or STREAM when none was stored.
	 */
	static PlayerType getPlayerType(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
