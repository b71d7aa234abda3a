package com.TorvoRix.music;

public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * True when both are null or a equals b.
	 */
	public static boolean areEqual(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
