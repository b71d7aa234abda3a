package com.TorvoRix.music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP, telling a listener how far it got.
 */
public class Downloader {
	/**
	 * Follows a download: told the total size (-1 when unknown), asked once how many bytes make a
	 * chunk, then told the bytes received after each chunk and at the end; returning true stops it.
	 */
	public interface ProgressListener { void setTotalBytes(long totalBytes); int getChunkSize(); boolean onProgress(long progressBytes); }

	/**
	 * Downloads from into toFile, asking for acceptHeader. An HTTP error, a Content-Type among
	 * unacceptableMimeTypes or a failed transfer is an IOException; neither that nor a stop asked by
	 * the listener leaves a file.
	 */
	public static void download(String from, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int status = connection.getResponseCode();
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + from);
			}
			// "text/html; charset=utf-8" is compared as "text/html"
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + contentType + ": " + from);
			}
			listener.setTotalBytes(connection.getContentLength());
			final int chunkSize = listener.getChunkSize();
			boolean stopped = false;
			final InputStream input = connection.getInputStream();
			try (OutputStream output = new FileOutputStream(toFile)) {
				final byte[] buffer = new byte[8192];
				long bytes = 0, reported = 0;
				int count;
				while (!stopped && (count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
					bytes += count;
					if (bytes - reported >= chunkSize) {
						reported = bytes;
						stopped = listener.onProgress(bytes);
					}
				}
				if (!stopped && bytes != reported) {
					stopped = listener.onProgress(bytes);
				}
			} catch (IOException e) {
				toFile.delete();
				throw e;
			} finally {
				input.close();
			}
			if (stopped) {
				toFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
