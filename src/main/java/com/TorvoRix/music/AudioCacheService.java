package com.TorvoRix.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.TorvoRix.music.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /** Holds the file currently in use. It may be unset */
    String currentFile = "";

    /** Queues a file to load while another file is being saved */
    private String queuedFile = "";

    /** Holds the current cache map */
    AudioCacheMap cacheMap;

    /** Registry of the name-AudioCacheMap pairs currently active */
    private static Map<String,AudioCacheMap> registry;

    /** Notification manager that shows the progress of the downloads */
    private NotificationManager notificationManager;
    /** The file whose cache map is currently being saved, empty if none */
    private String savingFile;
    /** The file whose cache map is currently being loaded, empty if none */
    private String loadingFile;
    /** A set of files (URLs) currently being downloaded. */
    private Set<String> pendingDownloads;
    /** The time of the last change of the cache map */
    private long lastActivityTime;
    /** The time the cache map was last saved */
    private long lastSaveTime;
    /** A notification builder that shows the progress of the downloads */
    private NotificationCompat.Builder notificationBuilder;
    /** The number of files that we are keeping alive in the background. Also used to determine when to stopForeground */
    private int activeDownloads;
    /** A LocalBroadcastManager instance is necessary for both sending and receiving events from different classes locally */
    LocalBroadcastManager broadcastManager;
    /** Receives the results of AudioCacheLoader */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** Receives the results of AudioCacheSaver */
    private AudioCacheSaverReceiver saverReceiver;
    /** Receives the results of AudioCacheUpdater */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /** Listens to any download progress reported by FileDownloader */
    private FileDownloaderReceiver downloaderReceiver;
    /** A listener function for changes of status for cache items */
    private AudioCacheApi.StatusListener listener;
    /** Reports the result of deleting a cached file of the map */
    private AudioCacheMap.OnDeleteListener mapDeleteListener = (file, path, success) -> {
        if (success) {
            broadcastDeleted(file, path);
        } else {
            broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
        }
    };
    /** Represents the global map listener for status changes of the cache items */
    private AudioCacheApi.StatusListener statusListenerForMap = (file, status) -> {
        // Every status change on the attached map is stamped here, which is what makes
        // isSaveNeeded() true until the saver next reports SAVED for the file being saved.
        AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
        Intent intentMessage = new Intent();
        intentMessage.setAction("com.TorvoRix.music.AudioCache.broadcast.STATUS_CHANGE");
        intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
        intentMessage.putExtra("com.TorvoRix.music.extra.STATUS", status.name());
        intentMessage.putExtra("com.TorvoRix.music.extra.FILE", file);
        broadcastManager.sendBroadcast(intentMessage);
        if (AudioCacheService.this.listener != null) {
            AudioCacheService.this.listener.onStatusChanged(file, status);
        }
    };

    /**
     * Via this function any activity/class can be notified as a file is available for being queried against or alternatively
     * can be made unavailable
     *
     * @param key The key representing the file name/path/url for the cache
     * @param map The map containing the map, {@code null} means we don't care anymore about the file
     */
    public static void registerMap(String key, AudioCacheMap map) {
        // Null or empty keys are ignored. A null map removes the key. The registry is static and
        // created lazily, so it is shared by every instance of the service.
        if (key != null) {
            boolean empty = key.isEmpty();
            if (!empty) {
                if (registry == null) {
                    registry = new ConcurrentHashMap<>();
                }
                if (registry != null) {
                    if (map != null) {
                        registry.put(key, map);
                    } else {
                        registry.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Gets the map related to the given file
     *
     * @param file The path for the cache map file
     * @return The cache map, or {@code null}
     */
    public static AudioCacheMap getRegisteredMap(String file) {
        // Returns null for a null or empty name, before anything is registered, and for unknown
        // names.
        if (file != null && !file.isEmpty() && registry != null) {
            return registry.get(file);
        } else {
            return null;
        }
    }

    /**
     * A flag storage to avoid frequent check for the existance of latest non-found maps
     *
     * @param context The application context
     * @param file The file being checked
     * @return {@code true} if the file was marked as not found
     */
    static boolean wasNotFound(Context context, String file) {
        boolean result = false;
        // The file must not be null, since its length is read. An empty name always returns false.
        if (file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + file, false);
            }
        }
        return result;
    }

    /** Saves the current map into the current file if it changed */
    private void saveCurrent() {
        if (isSaveNeeded()) {
            System.currentTimeMillis();
            startSaving(this.currentFile, this.cacheMap);
        }
    }

    @Override // BIND
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    @Override // CREATE
    public void onCreate() {
        super.onCreate();
        //initialize a broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one used by the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The shared EMPTY map is replaced by a private one so that listeners are never attached
        // to the shared instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
        }
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = statusListenerForMap;
        }
        // Create and initialize the downloader tracker
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorvoRix.music.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.TorvoRix.music.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.TorvoRix.music.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.TorvoRix.music.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.TorvoRix.music.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and setup the receiver
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        // Create and initialize the saver tracker
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorvoRix.music.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.TorvoRix.music.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.TorvoRix.music.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and setup the receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }
        // Create and initialize the loader tracker
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorvoRix.music.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.TorvoRix.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.TorvoRix.music.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.TorvoRix.music.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and setup the receiver
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFile = "";
            }
        }
        // Create and initialize the updater tracker
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorvoRix.music.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.TorvoRix.music.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.TorvoRix.music.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and setup the receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }
    @Override // DESTROY
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The receivers are already unregistered at this point, so the result of this last save
        // never reaches this instance and lastSaveTime stays as it was.
        saveCurrent();
        //detach the listeners from the map
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        // After this the item getters fall back to defaults: false, "" or an empty CacheItem.
        this.cacheMap = null;
        //call the superclass method
        super.onDestroy();
    }
    @Override // LOW MEMORY
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override // START
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both the intent and its action must be non-null. START_NOT_STICKY means the system does
        // not restart the service with a null intent.
        final String action = intent.getAction();
        if (action.equals("com.TorvoRix.music.AudioCache.action.START")) {
            //does nothing, just a trigger
        } else if (action.equals("com.TorvoRix.music.AudioCache.action.SAVE_CACHE")) {
            //the current display filename
            String file = intent.getStringExtra("com.TorvoRix.music.extra.FILENAME");
            //fall back to the current file
            if ((file == null || file.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                file = this.currentFile;
            }
            //save only when the map changed, if so requested
            boolean onlyIfChanged = intent.getBooleanExtra("com.TorvoRix.music.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the map is always saved; with it, only when isSaveNeeded()
            // is true.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveFile(file);
            }
        } else if (action.equals("com.TorvoRix.music.AudioCache.action.LOAD_CACHE")) {
            //the current display filename
            String file = intent.getStringExtra("com.TorvoRix.music.extra.FILENAME");
            //fall back to the current file
            if ((file == null || file.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                file = this.currentFile;
            }
            loadFile(file);
        } else if (action.equals("com.TorvoRix.music.AudioCache.action.SET_ITEM")) {
            //does nothing
        } else if (action.equals("com.TorvoRix.music.AudioCache.action.DOWNLOAD")) {
            //get the download url for the given item
            String url = intent.getStringExtra("com.TorvoRix.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.TorvoRix.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.TorvoRix.music.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.TorvoRix.music.extra.AUTOPLAY_INTENT");
            //start the download
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.TorvoRix.music.AudioCache.action.DELETE")) {
            //get the download url for the given item
            String key = intent.getStringExtra("com.TorvoRix.music.extra.FROM_URI");
            //start the deletion request
            deleteItem(key);
        }
        return Service.START_NOT_STICKY;
    }
    @Override // TASK REMOVED
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind() when a client binds again.
        return true;
    }
    /**
     * @return Whether the cache map changed since it was last saved
     */
    private boolean isSaveNeeded() {
        // The map counts as changed when the last status change is newer than the last confirmed
        // save. For example, a change at 1000 ms and a SAVED result at 1200 ms give false; another
        // change at 1300 ms makes it true again. Both times stay 0 until set, so a fresh service
        // reports no change.
        return this.lastActivityTime > this.lastSaveTime;
    }
    /**
     * @return The notification builder for the audio service
     */
    private NotificationCompat.Builder getNotificationBuilder()  {
        // Created once and reused. Content text and progress set by one caller stay on the builder
        // until another caller changes them.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }
    /**
     * Removes a pending download from the given set of pending downloads, and it sets the set pointer to
     * {@code null} in case no more downloads have to be cared about
     *
     * @param url The URL to be removed from downloads
     */
    private void removePendingDownload(String url) {
        // The set is dropped once it is empty, so isPending() must treat a null set as "nothing
        // pending".
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }
    /**
     * Counts that another running download has finished. Sets the active downloads to {@code zero}
     * in case it reaches or goes below it
     */
    private void finishActiveDownload() {
        // Pre-decrement, then clamp. With one active download, 1 becomes 0, so the map is saved
        // and the foreground notification is removed. Later calls find -1, reset it to 0 and
        // repeat the save and stopForeground.
        if (--this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveCurrent();
            //leaves the foreground state once there are no active downloads
            stopForeground(true);
        }
    }
    /**
     * Extracts the base name of the file
     *
     * @param path The file's path
     *
     * @return The file's base name
     */
    private static String basename(String path) {
        if (path == null) return "";
        // The '\\' separator is only tried when there is no '/'. For "C:\\music\\b.mp3" the result
        // is "b.mp3", and a path with neither separator is returned unchanged.
        int slash = path.lastIndexOf('/');
        //in case there is no UNIX separator try with windows
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        String result = path;
        if (slash >= 0) {
            result = path.substring(slash + 1);
        }
        return result;
    }
    /**
     * Adds the given url to the set of pending downloads
     *
     * @param url The url to be added
     */
    private void addPendingDownload(String url) {
        // ArraySet ignores duplicates, so adding a URL twice still needs only one removal.
        if (pendingDownloads == null) {
            //  create a new set
            pendingDownloads = new ArraySet<>();
        }
        //  add to pending downloads
        pendingDownloads.add(url);
    }
    /**
     * Sends a global error message about the current file
     */
    final void broadcastError() {
        final Intent errorMessage = new Intent();
        errorMessage.setAction("com.TorvoRix.music.AudioCache.broadcast.ERROR");
        errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
        errorMessage.putExtra("com.TorvoRix.music.extra.FILE", "");
        broadcastManager.sendBroadcast(errorMessage);
    }
    @Override
    public final void setItemProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }
    @Override
    public final void setItemStatus(String key, CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, state);
        }
    }
    @Override
    public final void setItemAvailable(String key, boolean available) {
        if (this.cacheMap != null) {
            this.cacheMap.setAvailable(key, available);
        }
    }
    /**
     * Saves the current cache map to the given file
     *
     * @param file The file to save to
     */
    final void saveFile(String file) {
        startSaving(file, this.cacheMap);
    }
    /**
     * Asks the loader to load the cache map stored in the given file
     *
     * @param file The path to the filename cache map
     */
    final void loadFile(String file) {
        // Empty names and the file already being loaded are ignored. loadingFile stays set until a
        // LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for it arrives.
        if (file != null && file.length() > 0 && !file.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.TorvoRix.music.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            //the queued file is now being loaded
            if (file.equals(this.queuedFile)) {
                this.queuedFile = "";
            }
        }
    }
    final void broadcastLoaded(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.TorvoRix.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TorvoRix.music.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.TorvoRix.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TorvoRix.music.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String key, String pathname) {
        final Intent result = new Intent();
        result.setAction("com.TorvoRix.music.AudioCache.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.TorvoRix.music.extra.FROM_URI", key);
        result.putExtra("com.TorvoRix.music.extra.TO_PATH", pathname);
        broadcastManager.sendBroadcast(result);
    }
    final void broadcastDeleted(String key, String pathname) {
        final Intent result = new Intent();
        result.setAction("com.TorvoRix.music.AudioCache.broadcast.DELETED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.TorvoRix.music.extra.FROM_URI", key);
        result.putExtra("com.TorvoRix.music.extra.TO_PATH", pathname);
        broadcastManager.sendBroadcast(result);
    }
    final void broadcastErrorMessage(String file, String message) {
        final Intent intentMessage = new Intent();
        intentMessage.setAction("com.TorvoRix.music.AudioCache.broadcast.ERROR");
        intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
        intentMessage.putExtra("com.TorvoRix.music.extra.ERROR_MESSAGE", message);
        intentMessage.putExtra("com.TorvoRix.music.extra.FILE", file);
        broadcastManager.sendBroadcast(intentMessage);
    }
    @Override
    public final boolean download(String url) {
        //prefetch the item, don't overwrite, don't autoplay
        return startDownload(url, false, false, null);
    }
    /**
     * Checks whether the file is waiting to be downloaded
     *
     * @param file The file's URL
     *
     * @return Whether the file is being downloaded
     */
    final boolean isPending(String file) {
        return pendingDownloads != null && file != null && pendingDownloads.contains(file);
    }
    @Override
    public final boolean deleteItem(String item) {
        boolean result = false;
        // Returns true once the request is accepted, which requires a non-empty item known to the
        // map and caching enabled. The actual delete runs later, and its outcome arrives as a
        // DELETED or ERROR broadcast.
        if (this.cacheMap != null && item != null &&
                item.length() > 0 && CacheSettings.isEnabled() && cacheMap.contains(item)) {
            //the status changes only once the file is erased
            final String filePath = cacheMap.getFilePath(item);
            if (filePath != null && filePath.length() > 0) {
                //checks if the file exists
                File checkedFile = new File(filePath);
                boolean exists = checkedFile.exists();
                if (exists) {
                    // The status changes only after the asynchronous delete succeeds. On failure
                    // the item keeps its state.
                    new FileDeleteTask(status -> {
                        //update the cache map items
                        if (status) {
                            cacheMap.setAvailable(item, false);
                            cacheMap.setStatus(item, CacheState.READY);
                            //lets specify what we have currently deleted
                            broadcastDeleted(item, filePath);
                        } else {
                            //the file could not be erased
                            broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                } else {
                    // When the file is already missing the item is reset right away, and no
                    // DELETED broadcast is sent.
                    cacheMap.setAvailable(item, false);
                    cacheMap.setStatus(item, CacheState.READY);
                }
            }
            result = true;
        }
        return result;
    }
    @Override
    public final CacheItem getItem(String key) {
        // With no map an empty item is returned. With a map, its getItem() result is passed
        // through unchanged.
        CacheItem result = null;
        if (this.cacheMap != null) {
            result = this.cacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }
    @Override
    public final boolean isSaved(String item) {
        boolean result = false;
        if (this.cacheMap != null) {
            result = this.cacheMap.isSaved(item);
        }
        return result;
    }

    public final boolean hasItem(String item) {
        boolean result = false;
        if (this.cacheMap != null) {
            result = this.cacheMap.contains(item);
        }
        return result;
    }
    @Override
    public final String getFilePath(String key) {
        String result = "";
        if (this.cacheMap != null) {
            result = this.cacheMap.getFilePath(key);
        }
        return result;
    }
    /**
     * When no map is registered for the file, a new empty map is registered and filled later by
     * the loader. Otherwise the registered map is reused with this service's listeners, and the
     * current map is merged into it only when save is true.
     */
    final void selectFile(final String file, final boolean save) {
        AudioCacheMap registered = getRegisteredMap(file);
        if (registered == null) {
            this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
            this.cacheMap.statusListener = statusListenerForMap;
            registerMap(file, this.cacheMap);
            loadFile(file);
        } else {
            registered.deleteListener = mapDeleteListener;
            registered.statusListener = statusListenerForMap;
            if (save && this.cacheMap != null && registered != this.cacheMap) {
                registered.mergeFrom(this.cacheMap);
            }
            this.cacheMap = registered;
        }
        this.currentFile = file;
    }
    private void startSaving(String file, final AudioCacheMap data) {
        // A save is skipped when the same file is already being saved. savingFile is cleared only
        // by a matching SAVED, CANCELLED or ERROR result from the saver, or by onDestroy.
        if (file != null && !file.isEmpty() && data != null && !file.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, so
            // getRegisteredMap(file) returns this map from then on.
            registerMap(file, data);
            intent.putExtra("com.TorvoRix.music.extra.FILENAME", file);
            this.savingFile = file;
            ContextCompat.startForegroundService(this, intent);
        }
    }
    @Override
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        // A URL that is already pending is reported as accepted without starting a second download
        // or counting another active download.
        if (isPending(fromURI)) {
            result = true;
        } else {
            // Gets a skeleton notification
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            //  counted here; one that starts no download is counted off again
            this.activeDownloads++;
            // Triggers the download progress notification
            startForeground(R.id.audio_download_notification, notification);
            if (this.cacheMap != null && fromURI != null && fromURI.length() > 0) {
                // find the absolute path for this audio uri
                if (!overwrite && this.cacheMap.contains(fromURI)) {
                    String absolutePath = this.cacheMap.getFilePath(fromURI);
                    File file = new File(absolutePath);
                    boolean exists = file.exists();
                    // A file that is still on disk is reported as ALREADY_IN_CACHE and set to
                    // READY; no download starts.
                    if (exists) {
                        this.cacheMap.setStatus(fromURI, CacheState.READY);
                        //tell the subscribers the file is already cached
                        final Intent alreadyInCache = new Intent();
                        alreadyInCache.setAction("com.TorvoRix.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyInCache.putExtra("com.TorvoRix.music.extra.FROM_URI", fromURI);
                        alreadyInCache.putExtra("com.TorvoRix.music.extra.TO_PATH", absolutePath);
                        broadcastManager.sendBroadcast(alreadyInCache);
                        finishActiveDownload();
                        result = true;
                    }
                }
                //if the file is not cached yet proceed downloading
                if (!result) {
                    // With caching disabled nothing is queued and the result stays false.
                    boolean enabled = CacheSettings.isEnabled();
                    if (enabled) {
                        this.cacheMap.setStatus(fromURI, CacheState.QUEUED);
                        //now we can proceed with the download
                        Intent service = new Intent(this, FileDownloader.class);
                        File dir = new File(this.cacheMap.getDirectory());
                        dir.mkdirs();
                        //set the absolute path for the item
                        this.cacheMap.setFilePath(fromURI, this.cacheMap.createFilePath(fromURI));
                        service.putExtra("com.TorvoRix.music.extra.FROM_URI", fromURI);
                        service.putExtra("com.TorvoRix.music.extra.TO_PATH", this.cacheMap.getFilePath(fromURI));
                        service.putExtra("com.TorvoRix.music.extra.ACCEPT_HEADER", "audio/*");
                        service.putExtra("com.TorvoRix.music.extra.AUTOPLAY", autoplay);
                        // The downloader receiver compares this name with currentFile to decide
                        // whether a result belongs to this map.
                        service.putExtra("com.TorvoRix.music.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFile);
                        service.putExtra("com.TorvoRix.music.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            service.putExtra("com.TorvoRix.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        service.putExtra("com.TorvoRix.music.extra.OVERWRITE", overwrite);
                        //add all the unacceptable mime types
                        ArrayList<String> unacceptable = new ArrayList<>();
                        // HTML responses are rejected, so an error page is not stored as audio.
                        unacceptable.add("text/html");
                        service.putStringArrayListExtra("com.TorvoRix.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        //launch the download request
                        startService(service);
                        //also from the logical point a download was added to this request
                        addPendingDownload(fromURI);
                        //mark the operation as valid
                        result = true;
                    }
                }
            }
            if (!result) {
                finishActiveDownload();
            }
        }
        return result;
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.TorvoRix.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.TorvoRix.music.extra.KEY");
                //the resulting loaded key
                if (key != null && key.length() > 0) {
                    // the resulting absolute path
                    String path = intent.getStringExtra("com.TorvoRix.music.extra.PATH");
                    //lets notify subscribers about any autoplay files
                    boolean playback = intent.getBooleanExtra("com.TorvoRix.music.extra.AUTOPLAY", false);
                    if (playback) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.TorvoRix.music.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so the download is still
                                // reported as finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                //just ignore it
                            }
                        }
                    }
                    // Only a pending key finishes an active download; the DOWNLOADED broadcast is
                    // sent in both cases.
                    if (AudioCacheService.this.isPending(key)) {
                        //  remove from pending downloads
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        //  and also from the logical point a file was downloaded
                        finishActiveDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.TorvoRix.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.TorvoRix.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        removePendingDownload(key);
                        finishActiveDownload();
                    }
                }
            } else if ("com.TorvoRix.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.TorvoRix.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        removePendingDownload(key);
                        finishActiveDownload();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String incomingKey = intent.getStringExtra("com.TorvoRix.music.extra.AUDIO_CACHE_FILENAME");
            // A result belongs to the current map when it carries currentFile as its cache file
            // name. Other results are still applied when the current map already has the URL
            // saved.
            boolean isLocal = incomingKey != null && incomingKey.equals(AudioCacheService.this.currentFile);
            if ("com.TorvoRix.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //  downloading notification
                String url = intent.getStringExtra("com.TorvoRix.music.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isLocal || AudioCacheService.this.cacheMap.isSaved(url))) {
                    String path = intent.getStringExtra("com.TorvoRix.music.extra.TO_PATH");
                    //flag the item as currently downloading
                    AudioCacheService.this.cacheMap.setStatus(url, CacheState.DOWNLOADING);
                    addPendingDownload(url);
                    // proceed with update
                    final Intent result = new Intent();
                    result.setAction("com.TorvoRix.music.AudioCache.broadcast.DOWNLOADING");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.TorvoRix.music.extra.FROM_URI", url);
                    result.putExtra("com.TorvoRix.music.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(result);
                }
            }
            if ("com.TorvoRix.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.TorvoRix.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isLocal || AudioCacheService.this.cacheMap.isSaved(key)) {
                        final String path = intent.getStringExtra("com.TorvoRix.music.extra.TO_PATH");
                        //flag the item as already currently available
                        AudioCacheService.this.cacheMap.setAvailable(key, true);
                        AudioCacheService.this.cacheMap.setStatus(key, CacheState.DOWNLOADED);
                        //lets notify subscribers about any autoplay files
                        boolean playback = intent.getBooleanExtra("com.TorvoRix.music.extra.AUTOPLAY", false);
                        if (playback) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.TorvoRix.music.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    //just ignore it
                                }
                            }
                        }
                        // Only downloads started for the current file or tracked as pending are
                        // counted down. This keeps activeDownloads matched to the calls that
                        // raised it.
                        boolean managed = isLocal || isPending(key);
                        if (managed) {
                            //  remove from pending downloads
                            removePendingDownload(key);
                        }
                        broadcastDownloaded(key, path);
                        if (managed) {
                            //  and also from the logical point a file was downloaded
                            finishActiveDownload();
                        }
                    }
                    //a download for another cache file has to update that file's map
                    if (!isLocal) {
                        final String path = intent.getStringExtra("com.TorvoRix.music.extra.TO_PATH");
                        if (incomingKey != null && !incomingKey.isEmpty() && key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.TorvoRix.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first; the three keys below
                                // then override any copies.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            //set the keys for the updater
                            updateIntent.putExtra("com.TorvoRix.music.extra.AUDIO_CACHE_FILENAME", incomingKey);
                            updateIntent.putExtra("com.TorvoRix.music.extra.KEY", key);
                            updateIntent.putExtra("com.TorvoRix.music.extra.PATH", path);
                            //launch the updating request
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.TorvoRix.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.TorvoRix.music.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isLocal || AudioCacheService.this.cacheMap.isSaved(key))) {
                    long progressBytes = intent.getLongExtra("com.TorvoRix.music.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.TorvoRix.music.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("com.TorvoRix.music.extra.TO_PATH");
                    // For "/data/cache/a.mp3" the result is "a.mp3". A null path gives "".
                    String baseName = basename(filePath);
                    // Gets a customized notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(baseName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Triggers the download progress notification
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,  notification);
                }
            }
            if ("com.TorvoRix.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.TorvoRix.music.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isLocal || AudioCacheService.this.cacheMap.isSaved(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheState.CANCELLED);
                    if (isLocal || isPending(key)) {
                        //  remove from pending downloads
                        removePendingDownload(key);
                        //  and also from the logical point a download finished
                        finishActiveDownload();
                    }
                }
            }
            if ("com.TorvoRix.music.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.TorvoRix.music.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isLocal || AudioCacheService.this.cacheMap.isSaved(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheState.ERROR);
                    //forward the same message to the rest of subscribers
                    String message = intent.getStringExtra("com.TorvoRix.music.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final Intent intentMessage = new Intent();
                        intentMessage.setAction("com.TorvoRix.music.AudioCache.broadcast.ERROR");
                        intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        intentMessage.putExtra("com.TorvoRix.music.extra.ERROR_MESSAGE", message);
                        AudioCacheService.this.broadcastManager.sendBroadcast(intentMessage);
                    } else {
                        broadcastError();
                    }
                    //proceed closing operation and refreshing
                    if (isLocal || isPending(key)) {
                        //  remove from pending downloads
                        removePendingDownload(key);
                        //  and also from the logical point a download finished
                        finishActiveDownload();
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.TorvoRix.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.TorvoRix.music.extra.FILENAME");
                //always check we received any file
                if (file != null && file.length() > 0) {
                    // MERGE_AND_DELETE marks a load of a file other than the current one. Its map
                    // is combined with the current data, and the file itself is then removed.
                    final boolean keepState = intent.getBooleanExtra("com.TorvoRix.music.extra.MERGE_AND_DELETE", false);
                    boolean notReady = false;
                    if (keepState) {
                        //merge only a file other than the current one
                        boolean isCurrent = file.equals(AudioCacheService.this.currentFile);
                        if (!isCurrent) {
                            final AudioCacheMap finalMap = AudioCacheService.getRegisteredMap(file);
                            if (finalMap != null) {
                                finalMap.deleteListener = mapDeleteListener;
                                finalMap.statusListener = statusListenerForMap;
                                //before removing the map, has to be properly merged with the previous data
                                if (finalMap != AudioCacheService.this.cacheMap &&
                                        AudioCacheService.this.cacheMap != null) {
                                    finalMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = finalMap;
                                //ensure the current file remains registered
                                registerMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                //now the merged file can be deleted
                                File mergedFile = AudioCacheService.this.getFileStreamPath(file);
                                String mergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    new FileDeleteTask(status -> {
                                    }).execute(mergedPath);
                                }
                                // Recorded so that wasNotFound() returns true for this file from
                                // now on, and the file is then dropped from the registry.
                                AudioCacheService.markNotFound(AudioCacheService.this, file);
                                // unregister the file
                                registerMap(file, null);
                                //the map was merged
                                notReady = true;
                            }
                        }
                    }
                    // notReady is true only when a merge happened. In that case loadingFile is
                    // left as it is.
                    if (notReady) {
                        AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                        // broadcast the file we loaded back to the requeestor
                        broadcastLoaded(file);
                    } else if (!keepState) {
                        boolean isCurrent = file.equals(AudioCacheService.this.currentFile);
                        // A plain LOADED result is applied only to the current file. Results for
                        // any other file are dropped here, and loadingFile is then not cleared.
                        if (isCurrent) {
                            //select the loaded file, merging the current map into it
                            selectFile(file, true);
                            //the queued file is now loaded
                            if (file.equals(AudioCacheService.this.queuedFile)) {
                                AudioCacheService.this.queuedFile = "";
                            }
                            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                            // broadcast the file we loaded back to the requeestor
                            broadcastLoaded(file);
                            //enable loading for any upcoming file
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            } else if ("com.TorvoRix.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.TorvoRix.music.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
                    broadcastCancelled(file);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.TorvoRix.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.TorvoRix.music.extra.FILENAME");
                boolean recovery = intent.getBooleanExtra("com.TorvoRix.music.extra.MERGE_AND_DELETE", false);
                // A recovery (merge) load that finds no file only records the miss. loadingFile is
                // left untouched and no error is broadcast.
                if (recovery) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
                        broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.TorvoRix.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.TorvoRix.music.extra.FILENAME");
                boolean recovery = intent.getBooleanExtra("com.TorvoRix.music.extra.MERGE_AND_DELETE", false);
                // Failed recovery loads are silent. Only an error for the file being loaded is
                // broadcast and clears loadingFile.
                if (!recovery) {
                    if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
                        broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * A flag storage to avoid frequent check for the existance of latest non-found maps
     *
     * @param context The context related to the service
     * @param file The name of the file to mark as not found
     */
    private static void markNotFound(Context context, String file) {
        // A null or empty name is ignored. apply() writes the flag asynchronously.
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.TorvoRix.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.TorvoRix.music.extra.FILENAME");
                // Results for any file other than the one being saved are ignored. Only a matching
                // SAVED updates lastSaveTime.
                if (file != null && file.equals(AudioCacheService.this.savingFile)) {
                    //update the last save time
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    // broadcast an update message
                    final Intent result = new Intent();
                    result.setAction("com.TorvoRix.music.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.TorvoRix.music.extra.FILENAME", file);
                    AudioCacheService.this.broadcastManager.sendBroadcast(result);
                    //no file is being saved anymore
                    AudioCacheService.this.savingFile = "";
                    // do we have a file to queue?
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.TorvoRix.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.TorvoRix.music.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingFile)) {
                    broadcastCancelled(file);
                    //no file is being saved anymore
                    AudioCacheService.this.savingFile = "";
                    // do we have a file to queue?
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.TorvoRix.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.TorvoRix.music.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingFile)) {
                    broadcastError();
                    //no file is being saved anymore
                    AudioCacheService.this.savingFile = "";
                    // do we have a file to queue?
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
        }
    }
}
