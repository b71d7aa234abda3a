package com.TorvoRix.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test host glue, standing where Android would: it creates each service once, hands it every intent
 * the app starts (IntentServices then work on their own thread, as on a device), answers the app's
 * bindService calls with the services' own binders, and serves HTTP on localhost:18586, the server
 * that the shipped playlist's remote tracks name.
 */
final class AppHarness implements AutoCloseable {
	static final String BASE_URL = "http://localhost:18586";

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private HttpServer server;
	private int startId;
	private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();

	/** The harness of the running test; a test that failed may have left it open. */
	private static AppHarness last;

	AppHarness() {
		if (last != null) {
			last.close();
		}
		last = this;
		// The screen binds the player with START (or PLAY, when it plays before that bind is made) and
		// the cache service with a plain intent.
		bindable(AudioService.class, "com.TorvoRix.music.audio.action.START", "com.TorvoRix.music.audio.action.PLAY");
		bindable(AudioCacheService.class, null);
	}

	/** The one running instance of a service, created on first use. */
	<T extends Service> T service(final Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return cls.cast(service);
	}

	/**
	 * Answers binds of cls with these actions (Robolectric tells binds apart by action and class).
	 * Robolectric also lists bind intents as started; bindAction is used only to bind, so pump skips it.
	 */
	private void bindable(final Class<? extends Service> cls, final String bindAction, final String... otherActions) {
		final List<String> actions = new ArrayList<>(Arrays.asList(otherActions));
		actions.add(bindAction);
		for (final String action : actions) {
			final Intent intent = new Intent(action, null, app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					intent, new ComponentName(app, cls), service(cls).onBind(intent));
		}
		bindOnly.add(new Intent.FilterComparison(new Intent(bindAction, null, app, cls)));
	}

	/** Hands every intent started since the last call to its service, in order. */
	void pump() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (bindOnly.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			try {
				final Class<? extends Service> cls =
						Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(cls).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper and the started services until the condition holds; fails after 10 s. */
	void until(final BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000L;
		while (true) {
			pump();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Answers GET path with the given status, content type and body. */
	AppHarness serve(final String path, final int status, final String contentType, final byte[] body) {
		return serve(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/** Answers GET path with the given handler, e.g. one that holds part of its answer back. */
	AppHarness serve(final String path, final HttpHandler handler) {
		try {
			if (server == null) {
				server = HttpServer.create(new InetSocketAddress("localhost", 18586), 0);
				server.start();
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		server.createContext(path, handler);
		return this;
	}

	private static void clearStatic(final Class<?> cls, final String name) {
		try {
			final Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public void close() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		// Their receivers would otherwise outlive the test in the process-wide LocalBroadcastManager.
		for (Service service : services.values()) {
			service.onDestroy();
		}
		services.clear();
		// These live as long as the process; the next test starts with none of this one's receivers,
		// playlist or cache maps, as a new process would.
		clearStatic(LocalBroadcastManager.class, "mInstance");
		clearStatic(AudioCacheService.class, "registry");
		Audio586599_PlaylistManager.setCurrentPlaylist(null);
		last = null;
	}
}
