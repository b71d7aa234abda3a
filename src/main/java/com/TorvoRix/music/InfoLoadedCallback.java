/*
 * Declares a single-method callback interface that is handed one TrackInfo.
 */
package com.TorvoRix.music;

public interface InfoLoadedCallback {
	void onInfoLoaded(TrackInfo info);
}
