package com.TorvoRix.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process lives, e.g. fresh PendingIntent request codes.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
