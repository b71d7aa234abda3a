package com.TorvoRix.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays a playlist's tracks through MediaPlayer: asset tracks from
 * the playlist's asset folder, remote files and live streams by URL, or a remote file's copy in the
 * offline cache, where its position is also kept. It reports its state, position,
 * now-playing text, track changes and errors as local broadcasts and stays in the foreground while
 * playing.
 */
public class AudioService extends Service {

	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String
		ACTION_PREFIX = "com.TorvoRix.music.audio.action.",
		BROADCAST_PREFIX = "com.TorvoRix.music.broadcast.",
		EXTRA_PREFIX = "com.TorvoRix.music.extra.",
		CHANNEL_ID = "audio_player";

	private static final int NOTIFICATION_ID = 1;

	/** The offline cache's map file that the screen uses. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * The running instance, which the playlist manager's static calls reach from its worker thread.
	 */
	private static volatile AudioService running;

	/**
	 * Where the next prepared track starts, in milliseconds; used once, then back to 0.
	 */
	public int startPosition;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	/** The track in the player; null while stopped. */
	private AudioItem item;
	/** The cached file that the track in the player plays from; null while it streams or is an asset. */
	private String cachedPath;
	private int playerType;
	/** Whether playback resumes by itself when audio focus returns after a short loss. */
	private boolean autoResume;
	/** The playlist a play request waits for, loaded through its PLAYLIST_LOAD_INTENT, and the track. */
	private String pendingPlaylistId;
	private int pendingIndex;

	/**
	 * Pauses on any loss of audio focus; after a short loss, focus comes back and playback resumes
	 * if autoResume is set.
	 */
	private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
		if (change == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == State.Paused) {
				resume();
			}
		} else if (change < 0 && state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		release();
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = (intent != null ? intent.getAction() : null);
		if (action == null) {
			return START_NOT_STICKY;
		}
		this.playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", this.playerType);
		if (action.equals(getPlayAction())) {
			final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
			final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Another playlist: have it loaded first; onPlaylistLoaded plays the track.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			} else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)) {
				resume();
			} else {
				play(index);
			}
		} else if (action.equals(getPauseAction())) {
			if (state == State.Playing) {
				player.pause();
				abandonFocus();
				setState(State.Paused);
			}
		} else if (action.equals(getStopAction())) {
			stop();
		} else if (action.equals(getNextAction()) || action.equals(getPreviousAction())) {
			if (playlist != null) {
				final AudioItem newItem = action.equals(getNextAction())
					? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
				if (state == State.Stopped) {
					// Nothing plays: only the selection moves, and clients redraw it.
					broadcastState();
				} else if (newItem != null) {
					play(playlist.getCurrentIndex());
				} else {
					stop();
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the loaded playlist if a play request waits for it. Called on the manager's thread.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = running;
		if (service != null) {
			service.handler.post(() -> {
				if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.play(service.pendingIndex);
				}
			});
		}
	}

	/**
	 * The playlist was rebuilt from resources instead of loaded, so a play request waiting for it
	 * is dropped: its track index named a track of the saved list. Called on the manager's thread.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		final AudioService service = running;
		if (service != null) {
			service.handler.post(() -> {
				if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
				}
			});
		}
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	/**
	 * Loads the playlist's track at index into a new player and prepares it; onPrepared starts it.
	 */
	private void play(final int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		release();
		playlist.setCurrentIndex(index);
		item = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		final AudioCacheMap cache = trackCache();
		cachedPath = cache != null && cache.getItem(item.uri).cached && new File(cache.getFilePath(item.uri)).exists()
			? cache.getFilePath(item.uri) : null;
		player.setOnPreparedListener(mp -> {
			// Without a given start, a track of the cache starts where it was left.
			final AudioCacheMap map = trackCache();
			final int start = startPosition > 0 || map == null ? startPosition : map.getItem(item.uri).progress;
			if (start > 0) {
				mp.seekTo(start);
			}
			startPosition = 0;
			resume();
		});
		player.setOnCompletionListener(mp -> {
			// Played to its end: it starts from the beginning next time, and release keeps that.
			storeProgress(0);
			item = null;
			if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED) != null) {
				play(playlist.getCurrentIndex());
			} else {
				stop();
			}
		});
		player.setOnErrorListener((mp, what, extra) -> {
			fail();
			return true;
		});
		player.setOnSeekCompleteListener(mp -> send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
			.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition())));
		send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
		send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
			.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
		try {
			if (item.isAsset()) {
				final String folder = playlist.assetFolder;
				final AssetFileDescriptor fd =
					getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else {
				player.setDataSource(item.uri);
			}
			setState(State.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	private void resume() {
		player.start();
		((AudioManager) getSystemService(AUDIO_SERVICE))
			.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		setState(State.Playing);
	}

	private void stop() {
		release();
		setState(State.Stopped);
		stopSelf();
	}

	/**
	 * The track cannot be played: stops, then broadcasts ERROR naming it.
	 */
	private void fail() {
		final String message = getString(R.string.error_playing_track, getNowPlayingText());
		stop();
		send(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	private void release() {
		if (player != null) {
			if (state == State.Playing || state == State.Paused) {
				storeProgress(player.getCurrentPosition());
			}
			player.release();
			player = null;
		}
		item = null;
		cachedPath = null;
		abandonFocus();
	}

	/**
	 * The shared cache map when it holds the track in the player, else null.
	 */
	private AudioCacheMap trackCache() {
		final AudioCacheMap cache = AudioCacheService.getRegisteredMap(CACHE_FILE);
		return cache != null && item != null && cache.contains(item.uri) ? cache : null;
	}

	/**
	 * Keeps the position of a track of the cache in its map.
	 */
	private void storeProgress(final int position) {
		final AudioCacheMap cache = trackCache();
		if (cache != null) {
			cache.setProgress(item.uri, position);
		}
	}

	private void abandonFocus() {
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusListener);
	}

	/**
	 * Records the state on the playlist too (its rows mark the playing track), keeps the position of
	 * a paused track of the cache, keeps the service in the foreground only while playing and
	 * broadcasts the change.
	 */
	private void setState(final State newState) {
		if (newState == State.Paused) {
			storeProgress(player.getCurrentPosition());
		}
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState == State.Playing) {
			final Intent open = new Intent(this, Audio586599.class).putExtra("fromNotification", true);
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(true)
				.build());
		} else {
			stopForeground(newState == State.Stopped);
		}
		broadcastState();
	}

	private void broadcastState() {
		send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
			.putExtra(EXTRA_PREFIX + "STATE", state.name())
			.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
	}

	private void send(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * Whether the track in the player comes over the network rather than from the app's assets or
	 * the cache.
	 */
	public boolean isStreaming() {
		return item != null && !item.isAsset() && cachedPath == null;
	}

	public boolean hasCurrentTrack() {
		return item != null;
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	/**
	 * Milliseconds into the track, or -1 while no track is prepared.
	 */
	public int getCurrentPosition() {
		return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
	}

	/**
	 * The track's length in milliseconds, or -1 while unknown.
	 */
	public int getDuration() {
		return (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
	}

	/**
	 * The current track's title, its URI when it has none, or "" while stopped.
	 */
	public String getNowPlayingText() {
		if (item == null) {
			return "";
		}
		return (item.title != null && !item.title.isEmpty()) ? item.title : item.uri;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public void setAutoResume(final boolean autoResume) {
		this.autoResume = autoResume;
	}

	/**
	 * Seeks the prepared track; before it is prepared, sets where it will start.
	 */
	public void seekTo(final int millis) {
		if (state == State.Playing || state == State.Paused) {
			player.seekTo(millis);
		} else {
			startPosition = millis;
		}
	}
}
