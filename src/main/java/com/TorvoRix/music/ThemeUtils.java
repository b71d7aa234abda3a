package com.TorvoRix.music;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's themes and derives the colours drawn on top of them.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int resolveResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	/**
	 * The colour a theme attribute resolves to, or transparent when the theme does not set it.
	 */
	public static int resolveColor(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.TRANSPARENT;
	}

	/**
	 * The primary colour of the given theme, e.g. the background of a toolbar themed with it.
	 */
	public static int getThemeColor(final Context context, final int themeResId) {
		return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
	}

	/**
	 * Nearly opaque white on a dark background, nearly opaque black on a light one.
	 */
	public static int getForegroundColor(final int backgroundColor) {
		final double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
				+ 0.114 * Color.blue(backgroundColor)) / 255;
		return luminance < 0.5 ? 0xdfffffff : 0xdf000000;
	}

	/**
	 * The foreground colour halfway towards the background, for controls that are off.
	 */
	public static int getDimmedColor(final int backgroundColor, final int foregroundColor) {
		return Color.argb(Color.alpha(foregroundColor),
				(Color.red(backgroundColor) + Color.red(foregroundColor)) / 2,
				(Color.green(backgroundColor) + Color.green(foregroundColor)) / 2,
				(Color.blue(backgroundColor) + Color.blue(foregroundColor)) / 2);
	}
}
