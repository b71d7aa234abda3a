package com.TorvoRix.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients; it holds the service weakly, so a client that
 * outlives the service does not keep it in memory.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(final S service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
