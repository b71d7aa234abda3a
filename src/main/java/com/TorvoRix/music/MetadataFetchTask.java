package com.TorvoRix.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (7.html) of a live stream's server, executed with the
 * stream's URI. Its result is a ShoutcastInfo, or null when the page cannot be had or read.
 */
public class MetadataFetchTask extends LoadTask<String> {

	/**
	 * Receives a finished fetch instead of a Listener: the figures, or a status code with the
	 * stream's URI as message. A cancelled fetch reports nothing.
	 */
	public interface Callback {
		void onResult(ShoutcastInfo info);
		void onStatus(String message, int statusCode);
	}

	/** Status codes for Callback.onStatus: the page could not be had, or could not be read. */
	public static final int STATUS_NOT_FETCHED = -1, STATUS_UNREADABLE = -3;

	private final Callback callback;
	/** Set by doInBackground; AsyncTask makes them visible to onPostExecute. */
	private String uri;
	private int status;

	public MetadataFetchTask(Listener listener) {
		super(listener);
		callback = null;
	}

	public MetadataFetchTask(Callback callback) {
		super(null);
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris) {
		uri = uris[0];
		final String page;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			// A Shoutcast server sends the stream itself, not the page, to non-browser clients.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// An error answer throws here.
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			page = out.toString("UTF-8");
		} catch (IOException e) {
			status = STATUS_NOT_FETCHED;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		final ShoutcastInfo info = ShoutcastInfo.parse(page);
		if (info == null) {
			status = STATUS_UNREADABLE;
		}
		return info;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (callback == null) {
			super.onPostExecute(result);
		} else if (result != null) {
			callback.onResult((ShoutcastInfo) result);
		} else {
			callback.onStatus(uri, status);
		}
	}

	@Override
	protected void onCancelled(Object result) {
		if (callback == null) {
			super.onCancelled(result);
		}
	}
}
