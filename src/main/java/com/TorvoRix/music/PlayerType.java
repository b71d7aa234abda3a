package com.TorvoRix.music;

/**
 * How the player gets a track: streamed as it plays, or played from the offline cache.
 */
public enum PlayerType {
	STREAM,
	CACHE
}
