package com.TorvoRix.music;

import android.content.Context;

/**
 * The title of each screen named in activity_000_classes, from its string "<class>_activity_title".
 */
public final class ActivityTitles {

	private ActivityTitles() {
	}

	/**
	 * The title of the screen at index, or "" for an index outside the array.
	 */
	public static String get(final Context context, final int index) {
		final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length) {
			return "";
		}
		final int id = context.getResources().getIdentifier(
				classNames[index] + "_activity_title", "string", context.getPackageName());
		return id != 0 ? context.getString(id) : "";
	}
}
