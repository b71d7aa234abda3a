/*
 * Downloads a URL to a file on one worker thread, a queued request at a time, and reports each
 * stage as a local DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED broadcast. onStartCommand
 * runs on the main thread and handles CANCEL actions at once: it flags the running download and
 * its ProgressReporter, or records the cancel in waitingCancels for a URL not yet started.
 * onHandleIntent reads a request's extras, drops it if a stored cancel applies, and calls
 * downloadFile, which resolves the target, holds a Wi-Fi lock and hands ProgressReporter to
 * Downloader.download.
 */
package com.TorvoRix.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile; they keep the last request's values after it finishes.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Raised by a matching cancel or by onDestroy; onHandleIntent reads it after the download
     * returns to choose the cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    /** Cancels of downloads still waiting for their turn: the URL with the cancel's stamp. */
    private final Map<String, Long> waitingCancels = new ConcurrentHashMap<>();
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Reporter of the current download, kept in a field so onStartCommand and onDestroy can set
     * its cancel flag from the main thread.
     */
    ProgressReporter progressReporter;

    /**
     * Given to Downloader.download as its listener: it stores the total size, proposes a chunk
     * size and turns each progress call into a PROGRESS broadcast.
     */
    private final class ProgressReporter implements Downloader.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never under 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives
            // 0.5 MiB so 2 MiB is used, and an unset total of 0 also gives 2 MiB.
            return Math.max((int)(totalBytes * .05d), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // After a cancel no more PROGRESS broadcasts go out, and the returned flag lets the
            // caller see the cancel.
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(
                        fromUri,
                        progressBytes,
                        totalBytes,
                        originalIntent);
            }

            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running reporter, so a download still in progress when
        // the service is destroyed sees the cancel.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancels are handled here on the main thread because the worker is busy with the
            // running download; the queued cancel intent itself does nothing later.
            if (action != null && action.equals("com.TorvoRix.music.FileDownloader.action.CANCEL")) {
                final String cancelFromUrl = intent.getStringExtra("com.TorvoRix.music.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.TorvoRix.music.extra.TIMESTAMP", 0L);

                boolean allowed = true;

                // The stamp check applies only when both stamps are set: a cancel stamped 150
                // against a running request stamped 200 is older and is ignored, while 200 or
                // later cancels it.
                if (cancelTimestamp != 0L && timestamp != 0L) {
                    allowed = cancelTimestamp >= timestamp;
                }

                // A null URL cancels whatever is running regardless of stamps; a URL equal to the
                // running one cancels it if allowed; an empty URL, or a matching URL with an older
                // stamp, does nothing.
                if (cancelFromUrl == null || (cancelFromUrl.length() > 0 && cancelFromUrl.equals(fromUri) && allowed)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // The broadcast carries the cancel intent's extras and the running URL, which
                    // is still null if no request has started yet.
                    sendCancelledBroadcast(fromUri, intent);
                    stopSelf();
                } else if (cancelFromUrl.length() > 0 && !cancelFromUrl.equals(fromUri)) {
                    // A download still waiting: it ends as cancelled when its turn comes.
                    waitingCancels.put(cancelFromUrl, cancelTimestamp);
                }
            }
        }

        // Queues every intent, cancels included, which is why onHandleIntent returns early for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if ("com.TorvoRix.music.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand
            return;
        }
        // Stored in the shared fields before the waiting-cancel check, so any cancel arriving from
        // now on is compared with this request.
        fromUri = intent.getStringExtra("com.TorvoRix.music.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.TorvoRix.music.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.TorvoRix.music.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.TorvoRix.music.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.TorvoRix.music.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.TorvoRix.music.extra.OVERWRITE", true);
        // A cancel that came while this request waited ends it, unless it is older than the request.
        final Long cancelTimestamp = fromUri != null ? waitingCancels.remove(fromUri) : null;
        // The stored cancel is removed even when it is too old to apply; with a request stamped
        // 100, a stored cancel stamped 90 lets it run, while 100, 120 or an unstamped 0 ends it.
        if (cancelTimestamp != null && (cancelTimestamp == 0L || timestamp == 0L || cancelTimestamp >= timestamp)) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked after the download returns, so a cancel wins even when a file was produced.
            if (cancelled) {
                sendCancelledBroadcast(fromUri, intent);
            } else {
                // A null file here means downloadFile caught an IOException and has already sent
                // the error broadcast.
                if (toFile != null) {
                    sendDownloadedBroadcast(fromUri, toFile.getAbsolutePath(), intent);
                }
            }
        }
    }

    private File downloadFile(final String fromPath, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        File result = null;

        if (fromPath != null && toPath != null) {
            File toFile = new File(toPath);

            // A directory target gets a name derived from the URL, so a URL ending in song.mp3
            // into a directory d downloads to d/song.mp3.
            if (toFile.isDirectory()) {
                final String guessedFilename = URLUtil.guessFileName(fromPath, null, null);
                if (guessedFilename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, guessedFilename);
            }

            // With overwrite off an existing file is returned untouched: no DOWNLOADING or
            // PROGRESS broadcasts go out, but onHandleIntent still reports it as DOWNLOADED.
            if (!overwrite && toFile.exists()) {
                result = toFile;
            } else {
                WifiManager.WifiLock wifiLock = null;
                try {
                    wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged; the download goes on without the
                            // lock.
                            wifiLock.acquire();
                        } catch (final UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    /// Broadcast start
                    sendStartedBroadcast(fromPath, toFile.getAbsolutePath(), intent);
                    // The reporter gets its own copy of the request intent and is stored in the
                    // field before the download starts, so a cancel from the main thread can reach
                    // it.
                    progressReporter = new ProgressReporter(fromPath, new Intent(intent));
                    Downloader.download(
                            fromPath,
                            toFile,
                            acceptHeader,
                            unacceptableMimeTypes,
                            progressReporter
                    );

                    // Reached only when Downloader.download returns without throwing.
                    result = toFile;
                } catch (final IOException e) {
                    e.printStackTrace();

                    sendErrorBroadcast(fromPath, e.getMessage(), intent);
                } finally {
                    // Released only if still held, which also covers an acquire that failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return result;
    }

    private void sendStartedBroadcast(final String fromUri, final String toPath, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.TorvoRix.music.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            // Request extras are copied first so the values put below replace any of the same key.
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.TorvoRix.music.extra.FROM_URI", fromUri);
        // TO_PATH is the resolved absolute file, which differs from the requested path when that
        // was a directory.
        broadcastIntent.putExtra("com.TorvoRix.music.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgressBroadcast(final String fromUri, final long progressBytes, final long totalBytes, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.TorvoRix.music.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.TorvoRix.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.TorvoRix.music.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.TorvoRix.music.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelledBroadcast(final String fromUri, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.TorvoRix.music.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // A cancel intent may carry no extras.
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.TorvoRix.music.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(final String fromUri, final String message, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.TorvoRix.music.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.TorvoRix.music.extra.FROM_URI", fromUri);
        // The message is either the IOException's message or the invalid-parameters string.
        broadcastIntent.putExtra("com.TorvoRix.music.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadedBroadcast(final String fromUri, final String toPath, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.TorvoRix.music.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.TorvoRix.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.TorvoRix.music.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
