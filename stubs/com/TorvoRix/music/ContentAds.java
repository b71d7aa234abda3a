package com.TorvoRix.music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not rebuilt here): it fills the screen's ad slot with nothing and
 * only remembers which slot it was given, so the screen's calls run as they would with ads.
 */
public final class ContentAds {

	private static LinearLayout adLayout;

	private ContentAds() {
	}

	/**
	 * Takes the slot where an ad would show; the slot stays empty.
	 */
	public static void load(final Activity activity, final LinearLayout layout) {
		adLayout = layout;
		if (layout != null) {
			layout.removeAllViews();
		}
	}

	/**
	 * Forgets the slot, as a new ad request would.
	 */
	public static void reset() {
		adLayout = null;
	}
}
