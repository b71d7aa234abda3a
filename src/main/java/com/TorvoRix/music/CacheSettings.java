package com.TorvoRix.music;

public class CacheSettings {
	static boolean isEnabled() { throw new UnsupportedOperationException(); }
	static boolean isDownloadingAllowed() { throw new UnsupportedOperationException(); }
}
