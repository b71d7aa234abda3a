/*
 * Drives a music-player screen. It shows one playlist in a RecyclerView, mirrors the state of a
 * bound AudioService in its seek bar, clock and title views, and keeps per-track cache flags in
 * step with a bound AudioCacheService. Playlists come either straight from resource arrays or
 * through Audio586599_PlaylistManager, which answers load, expand and save requests with local
 * broadcasts handled by PlaylistManagerReceiver. Player and cache broadcasts arrive on
 * AudioServiceReceiver and AudioCacheServiceReceiver; onStart registers these receivers and binds
 * both services, and onStop undoes all of it. Shuffle and repeat modes live in a private
 * preferences file and are copied into the playlists and the service, while the row context menu
 * covers track info dialogs, ringtone setting behind storage and write-settings permissions,
 * sharing, and cache downloads.
 */
package com.TorvoRix.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for its own button clicks and for the row clicks and row context menus of
 * PlaylistAdapter. refreshPlaylistAdapter builds the adapter with this activity passed in for each
 * listener role, so every row event lands in onItemClick or onItemContextMenu here.
 */
public class Audio586599
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Shared by all instances of the screen; isParentReachable asks it whether the activity runs
   * under the material theme, which decides whether parent navigation is offered.
   */
  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
  private static boolean defaultEnabled = true;

  /**
   * Applies results from Audio586599_PlaylistManager. A loaded or expanded playlist replaces
   * this.playlist but takes the repeat and shuffle modes stored in preferences, so the user's
   * stored choices win over whatever modes the manager's copy holds.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.TorvoRix.music.Audio586599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before this.playlist is replaced, because afterwards the comparison would be
        // against the new list. It is true when the service has no playlist or holds the one shown
        // until now, meaning the new list may replace the service's without displacing a different
        // playlist.
        final boolean playerBusy = Audio586599.this.audioService != null && (Audio586599.this.audioService.getPlaylist() == null ||
            Audio586599.this.audioService.getPlaylist().isSamePlaylist(Audio586599.this.playlist));
        // Modes are read from preferences before the swap and written onto the fresh playlist
        // below.
        final Playlist.RepeatMode repeatMode = Audio586599.this.getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = Audio586599.this.getShuffleMode();
        final Playlist currentPlaylist = Audio586599_PlaylistManager.getCurrentPlaylist();
        if (null != currentPlaylist) {
          Audio586599.this.playlist = currentPlaylist;
          Audio586599.this.playlist.repeatMode = repeatMode;
          Audio586599.this.playlist.shuffleMode = shuffleMode;
          // Order matters: syncServicePlaylist carries the service's current track over into the
          // new list before the adapter draws it, the indicators then follow preferences, and
          // savePlaylist hands this list to the manager for writing.
          Audio586599.this.syncServicePlaylist(Audio586599.this.playlist);
          Audio586599.this.refreshPlaylistAdapter();
          Audio586599.this.updateModeIndicators();
          Audio586599.this.savePlaylist();
          if (playerBusy) {
            Audio586599.this.audioService.setPlaylist(Audio586599.this.playlist);
            Audio586599.this.audioService.startPosition = 0;
          }
          traceStateChange();
          Audio586599.this.refreshPlayerUi();
          traceSeekBar();
          // A paused player keeps the clock blinking, just as AudioServiceReceiver does when a
          // Paused broadcast arrives.
          if (Audio586599.this.audioService != null && Audio586599.this.isPlaylistActive()
              && Audio586599.this.audioService.getState() == AudioService.State.Paused) {
            Audio586599.this.startBlinking();
          }
          autoResumeEnabled();
        }
      } else if ("com.TorvoRix.music.Audio586599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When loading fails, the list is rebuilt from resource arrays instead; that answer comes
        // back as PLAYLIST_EXPANDED.
        Audio586599.this.expandPlaylist();
      } else if ("com.TorvoRix.music.Audio586599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as the loaded branch, except that no save is sent from here, since the
        // request built in expandPlaylist already sets SAVE_AFTER_EXPANDING.
        final boolean playerBusy = Audio586599.this.audioService != null && (Audio586599.this.audioService.getPlaylist() == null ||
            Audio586599.this.audioService.getPlaylist().isSamePlaylist(Audio586599.this.playlist));
        final Playlist.RepeatMode repeatMode = Audio586599.this.getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = Audio586599.this.getShuffleMode();
        final Playlist currentPlaylist = Audio586599_PlaylistManager.getCurrentPlaylist();
        if (null != currentPlaylist) {
          Audio586599.this.playlist = currentPlaylist;
          Audio586599.this.playlist.repeatMode = repeatMode;
          Audio586599.this.playlist.shuffleMode = shuffleMode;
          Audio586599.this.syncServicePlaylist(Audio586599.this.playlist);
          Audio586599.this.refreshPlaylistAdapter();
          Audio586599.this.updateModeIndicators();
          if (playerBusy) {
            Audio586599.this.audioService.setPlaylist(Audio586599.this.playlist);
            Audio586599.this.audioService.startPosition = 0;
          }
          autoResumeEnabled();
        }
        // Runs whether or not a playlist came back, so the refresh animation ends with the expand
        // request in both cases.
        Audio586599.this.stopRefreshAnimation();
      } else if ("com.TorvoRix.music.Audio586599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      } else if ("com.TorvoRix.music.Audio586599.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is a PlaylistStatus name. valueOf throws IllegalArgumentException for
        // any name it does not know, so only a missing extra is skipped quietly.
        final String statusString = intent.getStringExtra("com.TorvoRix.music.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          // Only a failed expand has visible state to undo, the refresh animation that
          // expandPlaylist started; load and save errors leave the screen as it is.
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          } /* switch */
        }
      }
    }
  }

  /**
   * Reacts to broadcasts from the player service, but only while this screen's playlist is the one
   * the service holds. For any other list the controls stay in the idle state that refreshPlayerUi
   * set.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();
      if (!Audio586599.this.isPlaylistActive()) {
        return;
      }
      if ("com.TorvoRix.music.broadcast.STATE_CHANGED".equals(action)) {

        // The STATE extra must hold an AudioService.State name: valueOf throws
        // NullPointerException when the extra is missing and IllegalArgumentException for an
        // unknown name.
        final String state = intent.getStringExtra("com.TorvoRix.music.extra.STATE");
        intent.getIntExtra("com.TorvoRix.music.extra.PLAYER_TYPE", 0);
        switch (AudioService.State.valueOf(state)) {

          case Playing: {
            // refreshPlayerUi reloads duration and position and restarts the once-a-second
            // progressUpdater, which stops re-posting itself whenever the player is not playing.
            traceStateChange();
            Audio586599.this.refreshPlayerUi();
            Audio586599.this.updatePlayPauseButtons(true);
            Audio586599.this.stopBlinking();
            break;
          }
          // Pause keeps the last position on screen and makes the clock blink until a Playing,
          // Preparing or Stopped state arrives.
          case Paused: {
            Audio586599.this.updatePlayPauseButtons(false);
            Audio586599.this.startBlinking();
            break;
          }
          // While a track loads the pause button already shows, and the bar and clock restart at
          // zero for the new track.
          case Preparing: {
            if (Audio586599.this.audioService != null) {
              Audio586599.this.setTrackTitle(Audio586599.this.audioService.getNowPlayingText());
            }
            Audio586599.this.updatePlayPauseButtons(true);
            Audio586599.this.stopBlinking();
            if (Audio586599.this.seekBar != null) {
              Audio586599.this.seekBar.setProgress(0);
            }
            Audio586599.this.setCurrentTime("0:00");

            break;
          }
          case Stopped: {
            Audio586599.this.resetSeekBar();
            Audio586599.this.updatePlayPauseButtons(false);
            Audio586599.this.stopBlinking();
            // The title is blanked unless it already reads no_track, so a stopped player shows an
            // empty title rather than the last track's name.
            if (Audio586599.this.statusText != null &&
                !Audio586599.this.statusText.equals(Audio586599.this.getString(R.string.no_track))) {
              Audio586599.this.setTrackTitle("");
            }
            break;
          }
          default: {
            break;
          }
        }
        // Whichever branch ran, every state change redraws all rows.
        final RecyclerView.Adapter adapter = Audio586599.this.recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.TorvoRix.music.broadcast.POSITION_CHANGED".equals(action)) {
        // Positions arrive in the unit formatTime takes and move both the bar and the clock; with
        // no seek bar the update is dropped.
        if (Audio586599.this.seekBar != null) {
          final int position = intent.getIntExtra("com.TorvoRix.music.extra.SEEK_POSITION", 0);
          Audio586599.this.seekBar.setProgress(position);
          Audio586599.this.setCurrentTime(formatTime(position));
          return;
        }
        traceSeekBar();
      } else if ("com.TorvoRix.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        traceNowPlayingText();
        String trackTitle = intent.getStringExtra("com.TorvoRix.music.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows the no_track string. While the service is stopped a real
        // text becomes empty, unless the title currently reads no_track, in which case the real
        // text replaces it.
        if (null == trackTitle || 0 == trackTitle.length()) {
          trackTitle = Audio586599.this.getString(R.string.no_track);
        } else {
          if (
              Audio586599.this.audioService != null &&
              Audio586599.this.audioService.getState() == AudioService.State.Stopped &&
              Audio586599.this.statusText != null &&
              !Audio586599.this.statusText.equals(Audio586599.this.getString(R.string.no_track))
          ) {
            trackTitle = "";
          }
        }
        Audio586599.this.setTrackTitle(trackTitle);
      } else if ("com.TorvoRix.music.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do
      } else if ("com.TorvoRix.music.broadcast.ERROR".equals(action)) {
        // A player error message takes the title line; a null message leaves the title unchanged.
        final String errorMessage = intent.getStringExtra("com.TorvoRix.music.extra.ERROR_MESSAGE");
        if (null != errorMessage) {
          Audio586599.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; onReceive
   * only reads the action and leaves the screen unchanged.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();
      if (!"com.TorvoRix.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.TorvoRix.music.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Registered in onStart for the cache's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
   * broadcasts.
   */
  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      autoResumeEnabled();
      // A loaded map is reconciled with the files and the player; every change redraws the rows.
      if ("com.TorvoRix.music.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
        startCacheSync();
      }
      final RecyclerView.Adapter adapter = Audio586599.this.recyclerView.getAdapter();
      if (null != adapter) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Returns true in every case; callers ignore the result.
   */
  private static boolean traceStateChange() {

    return true;
  }

  private static boolean traceNowPlayingText() {

    return true;
  }

  /**
   * Returns false in every case; callers ignore the result.
   */
  private static boolean traceSeekBar() {

    return false;
  }

  /**
   * Returns false in every case. playerConnection passes the value to setAutoResume, so binding
   * turns the service's auto-resume off; the calls that ignore the result change nothing.
   */
  private static boolean autoResumeEnabled() {

    return false;
  }

  /**
   * Delegates to TimeFormatter; refreshPlayerUi calls TimeFormatter.format directly with the same
   * effect.
   */
  private static String formatTime(int millis) {

    return TimeFormatter.format(millis);
  }

  /**
   * Preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
   * getPreferences(MODE_PRIVATE), the per-activity store that savePlaybackPosition writes and
   * refreshPlaylistAdapter reads for the list position.
   */
  private SharedPreferences getAudioPreferences() {

    return getSharedPreferences("com.TorvoRix.music.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Resolves the repeat mode. getString supplies OFF's name when the key is absent, so mode stays
   * null only when prefs itself is null, and only then do the playlist, the service and finally
   * OFF decide. A stored name that is not a RepeatMode makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {

    // Try to get the preference, if it exists.
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeString);
    }
    if (mode == null) {
      // If the preference doesn't exist, inherit the mode from the
      // playlist or the service.
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same resolution as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as default; the
   * indicator, the toggle button and the options menu all read this rather than the playlist's own
   * field.
   */
  private Playlist.ShuffleMode getShuffleMode() {

    // Try to get the preference, if it exists.
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeString);
    }
    if (mode == null) {
      // If the preference doesn't exist, inherit the mode from the
      // playlist or the service.
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * SHUFFLE only re-tints whatever drawable is shown in themeColor; SEQUENTIAL and any other value
   * put back the shuffle icon and tint it dimmedColor, so the drawable is set only in the off
   * state.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {

    ImageButton indicator = findViewById(R.id.indicator_shuffle);
    if (null != indicator) {
      switch (newMode) {

        case SHUFFLE: {
          indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SEQUENTIAL: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon and
   * differ only in tint, themeColor versus dimmedColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode newMode) {

    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (newMode) {

        case ONE_TRACK: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case OFF: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Both indicators follow the stored preferences, not the playlist fields. applyThemeColors tints
   * them dimmed whatever the mode, so this must run after it for an active mode to show in
   * themeColor.
   */
  private void updateModeIndicators() {

    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Applies a shuffle mode to the local playlist, the service's playlist and preferences, then
   * shows text as a toast when it is non-empty; the options menu passes null and gets no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String text) {

    if (playlist != null) {
      playlist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
    if (null != serviceList) {
      serviceList.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        // Copy the playlist's shuffle list to the service, if they represent
        // the same tracks.  Otherwise, just shuffle the service's playlist.
        boolean different = true;
        // The local order is copied when the sizes agree or the service list is empty. Example: a
        // local order of 12 entries with 12 service items is copied; with 10 service items the
        // service list shuffles on its own instead.
        if (playlist != null && playlist.shuffleOrder != null &&
            (serviceList.items == null || serviceList.items.size() == 0
                || playlist.shuffleOrder.size() == serviceList.items.size())) {
          // A fresh ArrayList, so the two playlists do not share one list object and a later
          // reshuffle of one leaves the other's order alone.
          serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
          different = false;
        }
        if (different) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIndicator(newMode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        // commit finishes the write before returning, so a restart right after still reads the new
        // mode.
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * The four receivers are created and registered in onStart and unregistered and nulled in
   * onStop; the null checks there keep one registration per start.
   */
  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * Local broadcast manager for this app, created in onCreate before onStart registers any
   * receiver.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Unlike setShuffleMode, the service is told through its own setRepeatMode call rather than by
   * editing its playlist; the local playlist field is set directly and the choice is stored under
   * REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String text) {

    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    updateRepeatIndicator(newMode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Last text given to setTrackTitle. It is compared with the no_track string to decide whether a
   * new title may replace it, and saved across recreation as StatusText.
   */
  private String statusText;

  /**
   * These views are looked up lazily on first use; onStop nulls trackTitleView and seekBar so they
   * are found again after a restart.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;

  /**
   * Records the title in statusText even when the view is missing, so onSaveInstanceState still
   * keeps it.
   */
  private void setTrackTitle(String title) {

    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTime(String time) {

    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {

    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Rewinds the bar and clock to zero without touching the total time.
   */
  private void resetSeekBar() {

    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when the player plays this screen's
   * playlist, so playback of another list leaves a play button here.
   */
  private void updatePlayPauseButtons(boolean playing) {

    final boolean showPause = playing && isPlaylistActive();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Transport buttons reach the service as start intents whose actions come from AudioService,
   * while the shuffle and repeat indicators toggle the stored modes locally.
   */
  @Override
  public void onClick(View view) {

    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        // Play hands this playlist to the service first, so the TRACK_INDEX extra indexes this
        // list; with no playlist, index 0 is sent.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.TorvoRix.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.TorvoRix.music.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Skipping goes through the service only while it holds this playlist; otherwise only the
        // local selection moves and the rows are redrawn, so the next play starts at the new
        // index.
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode newMode = getShuffleMode();
        if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
        Playlist.RepeatMode newMode = getRepeatMode();
        switch (newMode) {

          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  /**
   * Yields audio_event, the activity type in lower case plus a suffix; callers discard the value.
   */
  private static String getEventName() {

    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Selects position in this playlist and asks the service to play it. The item is read through
   * the adapter's playlist; when the adapter, its playlist or the item is missing, or no service
   * reference exists, nothing is sent.
   */
  private void playTrack(int position) {

    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem item =
        (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      // An explicit pick turns auto-resume off before play starts.
      audioService.setAutoResume(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.TorvoRix.music.extra.TRACK_INDEX", position);
      startService(intent);
      // Forces setTrackTitle to look the view up again.
      trackTitleView = null;
      // audioService survives onStop's unbinding, since only onDestroy clears it. If the binding
      // is gone, the same play intent is used to bind again, and playerConnection refreshes the
      // screen once connected.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }

  /**
   * Whether the next blink tick shows the clock; flipped on each tick.
   */
  private boolean blinkVisible = false;

  /**
   * Tick task for the paused-clock blink. Each tick toggles the current-time view's visibility;
   * scheduling runs through BlinkTimer's handler and interval.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * The running flag keeps repeated Paused broadcasts from posting a second callback.
   */
  private void startBlinking() {

    if (blinkTimer != null) {
      if (!blinkTimer.running) {
        blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
        blinkTimer.running = true;
      }
    }
  }

  /**
   * Needs currentTimeView; removes the pending tick and makes the clock visible, so stopping
   * mid-blink leaves the time shown.
   */
  private void stopBlinking() {

    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
      blinkTimer.running = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * One reused toast, so rapid mode changes replace the text of the same toast object.
   */
  private Toast toast = null;

  /**
   * Created during construction on the main thread, so posted runnables run there; showTrackInfo
   * and onPrepareDialog use it to defer dialog work.
   */
  private final Handler handler = new Handler();

  /**
   * Polls the service once a second while it plays, moving the bar and clock. It re-posts itself
   * on the seek bar only while isPlaying is true and stops once the bar is gone, so Playing
   * broadcasts and refreshPlayerUi restart it.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();
          // -1 means the service has no position; the clock then shows 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(formatTime(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        traceSeekBar();
      }
    }
  };

  @Override
  protected String getActivityTitleForAnalytics() {

    return getString(R.string.Audio586599_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {

    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {

    return false;
  }

  /**
   * Tint for active controls until applyThemeColors picks one from the template or the theme;
   * dimmedColor starts equal to it.
   */
  private int themeColor = 0xdfffffff;
  private int dimmedColor = themeColor;
  /**
   * Toolbar swatch color, also painted behind the music controls by onToolbarSwatchReady.
   */
  private int swatchColor;

  /**
   * templateColor -1 means no explicit color: themeColor becomes the foreground of the toolbar
   * theme's color, or keeps its previous value when the toolbar_theme attribute resolves to 0.
   * dimmedColor is derived from the toolbar theme and themeColor, or equals themeColor without a
   * toolbar theme.
   */
  private void applyThemeColors(int templateColor) {

    // Without an explicit color, use the foreground color of the themed toolbar
    // for icons and other widgets.
    if (-1 == templateColor) {
      final int toolbarTheme =
          ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (0 != toolbarTheme) {
        templateColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarTheme));
        themeColor = templateColor;
      }
    } else {
      themeColor = templateColor;
    }
    // Set up a second color to be used for shuffle and repeat indicators
    // when those are "off".
    dimmedColor = themeColor;
    final int toolbarTheme =
        ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (0 != toolbarTheme) {
      dimmedColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, toolbarTheme), themeColor);
    }
    // Active controls and texts get themeColor; the shuffle and repeat indicators get dimmedColor
    // here whatever the mode.
    final ImageView play = findViewById(R.id.play);
    if (null != play) {
      play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pause = findViewById(R.id.pause);
    if (null != pause) {
      pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView trackTitle = findViewById(R.id.track_title);
    if (null != trackTitle) {
      trackTitle.setTextColor(themeColor);
    }
    final TextView currentTime = findViewById(R.id.time_current);
    if (null != currentTime) {
      currentTime.setTextColor(themeColor);
    }
    final ImageView prev = findViewById(R.id.prev);
    if (null != prev) {
      prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView next = findViewById(R.id.next);
    if (null != next) {
      next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffle = findViewById(R.id.indicator_shuffle);
    if (null != shuffle) {
      shuffle.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeat = findViewById(R.id.indicator_repeat);
    if (null != repeat) {
      repeat.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalTime = findViewById(R.id.time_total);
    if (null != totalTime) {
      totalTime.setTextColor(themeColor);
    }
  }

  /**
   * A toolbarSwatchColor of -1 means no swatch, and the controls' background stays as it was;
   * templateColor goes to applyThemeColors either way, where -1 again means derive from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatchColor, int templateColor) {

    if (toolbarSwatchColor != -1) {
      swatchColor = toolbarSwatchColor;
      final LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(swatchColor);
      }
    }
    applyThemeColors(templateColor);
  }

  @Override
  public String[] getParentClassNamesArray() {

    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {

    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {

    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Request codes 1, 2 and 3 are the ringtone, notification and alarm codes that
   * setRingtoneWithPermission uses as request codes; each maps to its RingtoneManager type for
   * setRingtone. The pending pair is cleared after every result, granted or not, including codes
   * passed to super.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String permissions[],
      int[] grantResults) {

    switch (requestCode) {

      // Only the first result counts, as a single permission was requested; an empty array, as for
      // an interrupted request, sets nothing.
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

    } /* switch */
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Type code and row kept between a permission or settings request and its answer; -1 in either
   * means nothing is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Sets a sound once storage write permission is held. type is 1, 2 or 3 for ringtone,
   * notification and alarm, not a RingtoneManager constant (TYPE_ALARM is 4), so codes must go
   * through the switches below. The pending pair is stored first because the rationale dialog and
   * onRequestPermissionsResult read it later.
   */
  private void setRingtoneWithPermission(int type, int trackIndex) {

    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Show an alert about why these permissions are needed
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The pending type doubles as request code, which onRequestPermissionsResult
                    // switches on.
                    ActivityCompat.requestPermissions(
                        Audio586599.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // fall through:
                  default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                } /* switch */
              }
            },
            new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {

        // No explanation needed, request permissions.
        ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {

      // Permissions have already been granted.
      switch (type) {
        // Permission is already held: the sound is set at once and the pending pair cleared; an
        // unknown type does nothing.
        case 1: {
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      } /* switch */
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
    // screen. If the user granted the setting, the stored request is retried through
    // setRingtoneWithPermission, which may still ask for storage permission; otherwise it is
    // dropped.
    if (requestCode == 50) {

      // Back from a settings permission request.  Retry the pending request.
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Takes a RingtoneManager type constant, not the 1 to 3 menu codes, and returns its display name
   * for toasts; any other value throws IllegalArgumentException, so callers must pass one of the
   * three constants.
   */
  private String getRingtoneTypeName(int type) {

    int resId = 0;
    switch (type) {

      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }

    } /* switch */
    return getString(resId);
  }

  /**
   * Checks in order mounted external storage, a valid row, a non-live item and, for ringtones, a
   * phone radio, toasting the first failure; only then does SetRingtoneService get the item, the
   * playlist's asset folder and the type. Example: with storage unmounted and TYPE_ALARM, the
   * toast names the alarm sound and nothing else is checked.
   */
  private void setRingtone(int position, int type) {

    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      final String msg =
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item != null) {
        if (item.streamType.isLiveStream()) {
          final String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          final Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.TorvoRix.music.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.TorvoRix.music.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
          intent.putExtra("com.TorvoRix.music.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * filename is relative to the cache map's directory; a missing cache service or an empty name
   * counts as absent.
   */
  private boolean cacheFileExists(String filename) {

    return audioCacheService != null && filename != null && filename.length() > 0
        && new File(audioCacheService.cacheMap.getDirectory(), filename).exists();
  }

  /**
   * Reconciles the cache map with the files on storage and with the player, off the main thread.
   * The activity field must be set before execute. Both loops stop at the next row once the task
   * is cancelled, and the Boolean result says whether any entry changed, so onPostExecute redraws
   * the list only then.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

    Audio586599 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] parameters) {

      final Playlist currentPlaylist = activity.playlist;
      boolean updateNeeded = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        final String extStorageState = Environment.getExternalStorageState();
        // Read-only storage still counts, since the checks only test that cached files exist.
        final boolean extStorageMounted =
            (Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState));
        // Queued downloads start only when CacheSettings allows downloading.
        boolean downloadsAllowed = CacheSettings.isDownloadingAllowed();
        if (activity.audioService != null) {
          // True when the service holds this playlist; only then is the service's current item
          // compared with rows, otherwise the current item is AudioItem.empty().
          final boolean playerBusy =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          final AudioItem currentItem;
          if (playerBusy) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          final int listSize = activity.playlist.size();
          for (int x = 0; x < listSize && (!isCancelled()); x++) {
            final AudioItem item = activity.playlist.getItem(x);
            if (item != null) {
              final String fromUri = item.uri;
              boolean matchingItems = false;
              // Rows match the current item by normalized uri, ignoring case; a null uri on either
              // side never matches.
              if (currentItem != null && item.uri != null && currentItem.uri != null) {
                matchingItems =
                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                    AudioItem.normalizeUri(currentItem.uri));
              }

              if (activity.audioCacheService.hasItem(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                // A cached entry whose file is gone, or whose storage is unmounted, is marked
                // unavailable.
                if (cacheItem.cached) {
                  // Drop the cache flag if the cached file is gone.
                  if (!(extStorageMounted && activity.cacheFileExists(cacheItem.filename))) {
                    activity.audioCacheService.setItemAvailable(fromUri, false);
                    updateNeeded = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A finished download not yet flagged cached is flagged when its file is
                  // present, or reset to NONE when it is not; either way the list needs redrawing.
                  if (extStorageMounted && activity.cacheFileExists(cacheItem.filename)) {
                    activity.audioCacheService.setItemAvailable(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  updateNeeded = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // QUEUED rows start their download now, provided the item is cacheable and not a
                // live stream.
                if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.streamType.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!playerBusy || !matchingItems)) {
                  // A row still marked PLAYING or STREAMING that is not the service's current item
                  // of this playlist is set to STOPPED, clearing stale play marks.
                  activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                  updateNeeded = true;
                }
              }
              // The current item's entry mirrors the player: STREAMING or PLAYING while it plays,
              // PAUSED while paused; a stopped player leaves the entry as set above.
              if (playerBusy && matchingItems) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                  }
                  updateNeeded = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                  updateNeeded = true;
                }
              }
            }
          } /* for */
        } else {
          // Without a player service only the file checks run; play marks and queued downloads are
          // left alone.
          final int listSize = activity.playlist.size();
          for (int x = 0; x < listSize && (!isCancelled()); x++) {
            final AudioItem item = activity.playlist.getItem(x);
            if (item != null) {
              final String fromUri = item.uri;
              if (activity.audioCacheService.hasItem(fromUri)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                if (cacheItem.cached) {
                  if (!(extStorageMounted && activity.cacheFileExists(cacheItem.filename))) {
                    activity.audioCacheService.setItemAvailable(fromUri, false);
                    updateNeeded = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (extStorageMounted && activity.cacheFileExists(cacheItem.filename)) {
                    activity.audioCacheService.setItemAvailable(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  updateNeeded = true;
                }
              }
            }
          } /* for */
        }
      }
      return updateNeeded;
    }

    /**
     * Runs on the main thread with doInBackground's Boolean; a cancelled task or a missing list
     * view skips the redraw.
     */
    @Override
    protected final void onPostExecute(Object result) {

      Boolean updateNeeded = (Boolean) result;
      if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The running sync, if any; startCacheSync cancels it before starting another, and onStop
   * cancels and clears it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Runs a new CacheSyncTask in place of any earlier one.
   */
  private void startCacheSync() {

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // Must be set before execute, because doInBackground reads the activity's playlist and
    // services at once.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * The playlist this screen shows; a manager broadcast may replace it, and playerConnection may
   * swap in the service's equal playlist object.
   */
  private Playlist playlist;

  protected LinearLayoutManager layoutManager;

  private AudioCacheService audioCacheService;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
   */
  private boolean configurationRetained;

  /**
   * Connection to the cache service. On connect it makes audio_cache.dat the service's open file,
   * merges this screen's own cache file into it, gives the adapter the service and starts a cache
   * sync.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {

        @Override
        public void onServiceConnected(
            ComponentName className,
            IBinder binder) {

          audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
          cacheBound = true;
          final AudioCacheService cacheService = audioCacheService;
          if ("audio_cache.dat".length() > 0) {
            if (cacheService.cacheMap != null) {
              // With no file open, the shared one is selected with the true flag; with another
              // file open, that file is saved and its map registration dropped before switching.
              if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                  cacheService.selectFile("audio_cache.dat", true);
                } else {
                  // Save the open cache before switching to the shared one.
                  cacheService.saveFile(cacheService.currentFile);
                  AudioCacheService.registerMap(cacheService.currentFile, null);
                  cacheService.selectFile("audio_cache.dat", false);
                }
              }
            } else {
              // With no map loaded yet, the shared file is selected directly.
              cacheService.selectFile("audio_cache.dat", false);
            }
          }
          // Skipped when the service reports this file as not found or already has it open.
          if ("Audio586599_cache.dat".length() > 0
              && !AudioCacheService.wasNotFound(cacheService, "Audio586599_cache.dat")
              && !"Audio586599_cache.dat".equals(cacheService.currentFile)) {
            // Merge this activity's own cache file into the shared cache.
            final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
            intent.putExtra("com.TorvoRix.music.extra.FILENAME", "Audio586599_cache.dat");
            intent.putExtra("com.TorvoRix.music.extra.MERGE_AND_DELETE", true);
            cacheService.startService(intent);
          }
          // An adapter built before the cache connected got a null cache; it receives the service
          // here.
          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.cache = cacheService;
          }
          startCacheSync();
          autoResumeEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

          cacheBound = false;
          cacheBinding = null;
          autoResumeEnabled();
        }
      };

  private AudioCacheApi cacheBinding;
  /**
   * True between the cache connection and onStop's unbind or a disconnect; onStart binds only
   * while it is false.
   */
  private boolean cacheBound;

  /**
   * Bound player service. It is kept after onStop's unbinding and cleared only in onDestroy, so
   * methods test it for null or use isPlaylistActive rather than serviceBound.
   */
  private AudioService audioService;

  /**
   * Connection to the player service, bound in onStart or by playTrack. On connect it draws the
   * player, settles which playlist object both sides use, and runs any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlayerUi();
      traceSeekBar();
      if (audioService != null && isPlaylistActive()
          && audioService.getState() == AudioService.State.Paused) {
        startBlinking();
      }
      // Three cases: the service holds a non-empty list equal to ours, which is adopted; a
      // non-empty different list, which is left playing untouched; or no list, which gets ours.
      if (playlist != null && audioService != null) {
        final Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSamePlaylist(serviceList)) {
            // From here this.playlist and the service's playlist are one object, so index changes
            // made on either side show on both.
            playlist = serviceList;
            audioService.startPosition = 0;
            audioService.setAutoResume(autoResumeEnabled());
            autoResumeEnabled();
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(autoResumeEnabled());
        }
        autoResumeEnabled();
        // An explicit AutoPlayTrack from the launching intent wins over needsAutoPlay; both are
        // consumed, so a later reconnect does not replay.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsAutoPlay = false;
        } else if (needsAutoPlay) {
          playTrack(0);
          needsAutoPlay = false;
        }
      }
      // Runs even without a playlist, so the indicators reflect stored preferences after every
      // connect.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

      serviceBound = false;
    }
  };
  /**
   * Set while a bind is pending so onStart does not bind twice; reset only by onStop after a
   * completed bind.
   */
  private boolean serviceBindRequested = false;
  private boolean serviceBound = false;

  // Metadata tasks:

  boolean showingTrackInfo;
  /**
   * Item whose info is being fetched for dialog 3; saved as GettingTrackInfo and restored in
   * onCreate.
   */
  AudioItem trackInfoItem;
  /**
   * Texts for dialog 2, filled by fillTrackInfo and saved across recreation; null or empty
   * sections are hidden by onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoShoutcast;
  String trackInfoYear;
  String trackInfoDescription;
  /**
   * Scroll offset of the info dialog, captured from its scroll view in onSaveInstanceState and
   * re-applied in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Running fetch for dialog 3; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo when it ends.
   */
  LoadTask trackInfoTask;

  /**
   * Dialog 2 shows track info from the trackInfo fields; dialog 3 is a cancellable progress dialog
   * shown while onPrepareDialog's fetch runs.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {

    switch (dialogId) {

      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {

            // Clearing the flag stops onSaveInstanceState from reporting the dialog as open.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {

            showingTrackInfo = false;
          }
        }).create();
      }
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the fetch clears the item and removes the dialog, so the next
            // showDialog(3) builds it anew.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default: {
        return super.onCreateDialog(dialogId);
      }
    }
  }

  View trackInfoView;

  /**
   * True for any non-null uri other than the last one whose Shoutcast fetch returned no info, so a
   * stream known to fail skips the network request.
   */
  private boolean isNewHtml(String url) {

    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Set by the fetch listener when a live stream yields no ShoutcastInfo; saved as LastBad7Html
   * across recreation.
   */
  volatile String lastBadHtml;

  /**
   * Fills the dialog fields. Live-stream info other than ShoutcastInfo.empty(), compared by
   * reference, adds the song title below the item title after two line separators, plus a block of
   * status, listener, peak, maximum and bitrate lines. Artist, album and year are always blanked,
   * so onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {

    String shoutcastText;
    if (info != null && info != ShoutcastInfo.empty()) {
      final String lineSeparator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      shoutcastText =
          getString(info.status != 0 ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline) + lineSeparator +
          getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
          getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
          getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
          getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called by the fetch listeners when a task ends or is cancelled. The work is posted to the main
   * handler so the dialogs change outside the listener, and the progress dialog is removed before
   * the info dialog opens.
   */
  void showTrackInfo(
      final AudioItem item,
      final ShoutcastInfo info) {

    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          // A screen destroyed meanwhile (a task cancelled by onDestroy) shows no dialog.
          if (isDestroyed()) {
            return;
          }
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * A newly filled info dialog opens scrolled to its top, as showTrackInfo does.
   */
  void showTrackInfoDialog() {

    trackInfoScrollY = 0;
  }

  /**
   * Starts the time from which a back press closes the info dialog rather than the screen.
   */
  void enableBackPressedTimer() {

    backPressedTimerStart = System.currentTimeMillis();
  }

  private long backPressedTimerStart;

  protected RecyclerView recyclerView;
  private boolean playlistExpandable;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private MenuItem refreshItem;

  /**
   * Collapses the refresh action view and clears the pending-start flag, so onCreateOptionsMenu
   * will not restart it.
   */
  void stopRefreshAnimation() {

    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Expands the refresh item's action view; before the menu exists, the start is remembered in
   * startProgressWhenReady, which onCreateOptionsMenu acts on and onSaveInstanceState keeps.
   */
  private void startRefreshAnimation() {

    boolean startProgress = false;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    } else {
      startProgress = true;
    }
    startProgressWhenReady = startProgress;
  }

  /**
   * The first four flags gate both a context-menu entry and its handler in onContextItemSelected;
   * shareActionEnabled decides whether the toolbar share action is kept. All start enabled.
   */
  private boolean shareMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean ringtoneMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public void onItemClick(int position) {

    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a row's menu. Every entry's item id is the row index, which onContextItemSelected reads
   * back, and the group id picks the action: 6 for track info, Menu.FIRST to Menu.FIRST + 3, that
   * is 1 to 4, for ringtone, notification, alarm and share. An invalid index adds nothing.
   */
  @Override
  public void onItemContextMenu(ContextMenu menu, int listIndex) {

    if (playlist != null && playlist.isValidIndex(listIndex)) {
      final AudioItem audioItem = playlist.getItem(listIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(Menu.FIRST, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(Menu.FIRST + 1, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(Menu.FIRST + 2, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(Menu.FIRST + 3, listIndex, Menu.NONE, R.string.audio_context_menu_share);
      }
      // Groups 11-19, each only where onContextItemSelected can act on this row; group 15 shares
      // group 14's handler, so one Listen entry stands for both.
      if (audioItem != null) {
        // Without a cache service the row counts as uncached and not downloading.
        final CacheItem cacheItem =
            audioCacheService != null ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
        final boolean downloading =
            cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // current means this row is the service's current track of this playlist; pause and stop
        // are offered only then.
        final boolean current = audioService != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
        if (audioItem.isCacheable() && !audioItem.streamType.isLiveStream() && !cacheItem.cached && !downloading) {
          menu.add(11, listIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
          menu.add(12, listIndex, Menu.NONE, R.string.audio_context_menu_add_to_cache);
        }
        if (downloading) {
          menu.add(13, listIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        if (audioService != null) {
          menu.add(14, listIndex, Menu.NONE, R.string.audio_context_menu_listen);
        }
        if (current && audioService.isPlaying()) {
          menu.add(16, listIndex, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (current && (audioService.isPlaying() || audioService.isPaused())) {
          menu.add(17, listIndex, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (current || (audioService != null && audioCacheService != null)) {
          menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_play_from_beginning);
        }
        if (cacheItem.cached) {
          menu.add(19, listIndex, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
        }
      }
    }
  }

  /**
   * Parent navigation is offered only under the material theme.
   */
  @Override
  protected boolean isParentReachable() {

    return themeHelper.hasTheme(this, "material");
  }

  @Override
  public void onBackPressed() {

    super.onBackPressed();
  }

  /**
   * Asks the user to open the system write-settings screen for this package; request code 50
   * brings the answer to onActivityResult, which retries the stored type and row.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {

    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    final String msg =
        getString(R.string.write_settings_permission_request);
    showConfirmDialog(
        msg,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.TorvoRix.music"));
                startActivityForResult(intent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
                // fall through:
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            } /* switch */
          }
        },
        new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Shows an OK and cancel dialog; okListener receives BUTTON_POSITIVE or BUTTON_NEGATIVE, and
   * cancelListener covers dismissal by back press or an outside touch.
   */
  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener) {

    final android.support.v7.app.AlertDialog.Builder builder =
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener);
    // The cancel button reports to the same listener.
    builder.setNegativeButton(android.R.string.cancel, okListener);
    builder.setOnCancelListener(cancelListener).create().show();
  }

  private void showToast(final String message) {

    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Display rotation read in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Keys written here are read back in onCreate; the info dialog's scroll offset is captured from
   * the live scroll view only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);
    // Only a fetch in progress saves its item; onCreate treats a restored item like a showing
    // dialog when choosing the playlist's max age.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean(
        "StartProgressWhenActionReady",
        startProgressWhenReady );
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    // Marks that state is being handed to a new configuration; onPause clears the mark.
    configurationRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Stores the list position and player state before the screen may be killed, and ends the
   * retained-configuration window.
   */
  @Override
  protected void onPause() {

    super.onPause();
    savePlaybackPosition();
    configurationRetained = false;
  }

  /**
   * Binds the player and cache services and registers the four receivers. onStop undoes each step,
   * and the guards keep repeated starts from binding or registering twice.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Read again on each start, so a changed preference applies when the screen returns.
    this.playerType = PodcastPreferences.getPlayerType(this);

    if (!this.serviceBound && !this.serviceBindRequested) {
      this.serviceBindRequested = true;
      // Bound with the START action and player type 0; playerConnection does the rest once
      // connected.
      final Intent intent =
          new Intent("com.TorvoRix.music.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.TorvoRix.music.extra.PLAYER_TYPE", 0);
      bindService(
          intent,
          playerConnection,
          Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // Started as well as bound, so that downloads outlive the unbinding in onStop.
      startService(new Intent("com.TorvoRix.music.AudioCache.action.START", null, this, AudioCacheService.class));
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.TorvoRix.music.broadcast.STATE_CHANGED");
      filter.addAction("com.TorvoRix.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.TorvoRix.music.broadcast.POSITION_CHANGED");
      filter.addAction("com.TorvoRix.music.broadcast.TRACK_CHANGED");
      filter.addAction("com.TorvoRix.music.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (null != audioServiceReceiver) {
        this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (null == setRingtoneReceiver) {
      final IntentFilter filter = new IntentFilter("com.TorvoRix.music.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.TorvoRix.music.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (null != setRingtoneReceiver) {
        this.broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (null == playlistManagerReceiver) {
      final IntentFilter filter =
          new IntentFilter("com.TorvoRix.music.Audio586599.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.TorvoRix.music.Audio586599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.TorvoRix.music.Audio586599.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.TorvoRix.music.Audio586599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.TorvoRix.music.Audio586599.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (null != playlistManagerReceiver) {
        this.broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    if (null == audioCacheServiceReceiver) {
      final IntentFilter filter = new IntentFilter("com.TorvoRix.music.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.TorvoRix.music.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.TorvoRix.music.AudioCache.broadcast.DELETED");
      filter.addAction("com.TorvoRix.music.AudioCache.broadcast.LOADED");
      filter.addCategory("android.intent.category.DEFAULT");
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      this.broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    // Draws the player from whatever service reference survived onStop; the bindings above update
    // it once they connect.
    refreshPlayerUi();
  }

  /**
   * Saves an expandable playlist unless the manager is still saving or expanding it, then releases
   * everything onStart set up and cancels any running cache sync.
   */
  @Override
  protected void onStop() {

    super.onStop();
    if (playlistExpandable && !Audio586599_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // serviceBindRequested is cleared only here, after a completed bind; audioService itself is
    // kept until onDestroy.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    if (audioCacheServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void setContentView() {

    setContentView(R.layout.audio_main);
  }

  /**
   * Settings.System.canWrite exists from API 23; below that no runtime check applies and true is
   * returned.
   */
  private boolean canWriteSettings() {

    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none, which
   * hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean hasPhoneService() {

    final TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Central test for whether broadcasts and controls act on this screen: a service exists and
   * holds a playlist that isSamePlaylist accepts as this one.
   */
  private boolean isPlaylistActive() {

    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Cancelling the fetch lets the posted showTrackInfo runnable find the activity destroyed.
   */
  @Override
  protected void onDestroy() {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Returning to a stopped screen re-syncs an expandable playlist: an EXPANDED status expands
   * again from resources, a SAVED one reloads the file with a max age of 86400000 ms, which is 24
   * hours.
   */
  @Override
  protected void onRestart() {

    super.onRestart();
    if (this.playlistExpandable) {
      ContentAds.reset();
      final PlaylistStatus status = Audio586599_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {

    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Checks the submenu items matching the stored shuffle and repeat modes; a repeat mode other
   * than ONE_TRACK or ALL_TRACKS checks the off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (null != menuItem) {
      SubMenu subItem = menuItem.getSubMenu();
      if (null != subItem) {
        final MenuItem item = subItem.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (null != item) {
          item.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (null != menuItem) {
      SubMenu subItem = menuItem.getSubMenu();
      if (null != subItem) {
        int itemId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK: {
            itemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            itemId = R.id.repeat_mode_all;
            break;
          }
          default: {
            break;
          }
        }
        final MenuItem item = subItem.findItem(itemId);
        if (null != item) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }


  /**
   * Fills dialog 2 from the trackInfo fields, or starts the fetch behind progress dialog 3.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    super.onPrepareDialog(id, dialog);
    switch (id) {

      // Each optional section's heading, divider and text are shown together only when its text is
      // non-empty, and hidden as a group otherwise.
      case 2: {
        if (this.showingTrackInfo && this.trackInfoView != null) {
          final TextView titleView =
              this.trackInfoView.findViewById(R.id.title_text);
          if (null != titleView) {
            titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                 this.trackInfoTitle : this.getString(R.string.track_has_no_title));
          }
          final View artistHeading =
              this.trackInfoView.findViewById(R.id.artist_heading);
          final View artistLine =
              this.trackInfoView.findViewById(R.id.artist_line);
          final TextView artistView =
              this.trackInfoView.findViewById(R.id.artist_text);
          if (this.trackInfoArtist != null &&
              this.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(this.trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }
          final View albumHeading =
              this.trackInfoView.findViewById(R.id.album_heading);
          final View albumLine =
              this.trackInfoView.findViewById(R.id.album_line);
          final TextView albumView =
              this.trackInfoView.findViewById(R.id.album_text);
          if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(this.trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }
          final View yearHeading =
              this.trackInfoView.findViewById(R.id.year_heading);
          final View yearLine =
              this.trackInfoView.findViewById(R.id.year_line);
          final TextView yearView =
              this.trackInfoView.findViewById(R.id.year_text);
          if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(this.trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }
          final View shoutcastHeading =
              trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine =
              trackInfoView.findViewById(R.id.shoutcast_line);
          final TextView shoutcastView =
              trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }
          final View descriptionHeading =
              this.trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine =
              this.trackInfoView.findViewById(R.id.description_line);
          final TextView descriptionView =
              this.trackInfoView.findViewById(R.id.description_text);
          if (this.trackInfoDescription != null &&
              this.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(this.trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scroll =
                  this.trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                // Posted so the saved offset is applied after the dialog lays out the new text.
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: {
        // Live streams ask their Shoutcast page, asset items read the file from the app's assets,
        // and other items use StreamInfoTask; all three end in showTrackInfo.
        final AudioItem item = this.trackInfoItem;
        if (item != null) {
          if (item.streamType.isLiveStream()) {
            // Live streams report their metadata through the Shoutcast status page.
            if (isNewHtml(item.uri)) {
              this.trackInfoItem = item;
              final LoadTask.Listener shoutcastListener = new LoadTask.Listener() {

                @Override
                public void onCancelled(Object result) {
                  showTrackInfo(item, result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null);
                }

                @Override
                public void onPostExecute(Object result) {
                  final ShoutcastInfo info = result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null;
                  // A null or non-ShoutcastInfo result marks this uri bad, so reopening it skips
                  // the fetch through isNewHtml.
                  if (info == null) {
                    lastBadHtml = item.uri;
                  }
                  showTrackInfo(item, info);
                }
              };
              final MetadataFetchTask fetchTask = new MetadataFetchTask(shoutcastListener);
              this.trackInfoTask = fetchTask;
              fetchTask.execute(new String[] {item.uri});
              return;
            }
            // A uri known to fail opens the dialog with empty Shoutcast info instead.
            showTrackInfo(item, ShoutcastInfo.empty());
            return;
          }
          this.trackInfoItem = item;
          final LoadTask.Listener taskHandler = new LoadTask.Listener() {

            @Override
            public void onCancelled(Object result) {
              showTrackInfo(item, result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null);
            }

            @Override
            public void onPostExecute(Object result) {
              showTrackInfo(item, result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null);
            }
          };
          if (item.isAsset()) {
            final AssetInfoTask assetInfoTask = new AssetInfoTask(taskHandler);
            this.trackInfoTask = assetInfoTask;
            try {
              // Example: asset folder music and uri a.mp3 open music/a.mp3; a null or empty folder
              // opens a.mp3.
              final String fileName = item.uri;
              final String localDataFolder = this.playlist.assetFolder;
              final String path = localDataFolder != null && !"".equals(localDataFolder)
                  ? localDataFolder + "/" + fileName : fileName;
              assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
              return;
            } catch (IOException exc) {
              // A missing asset clears the task and item and removes the progress dialog through
              // the handler, after showDialog has finished with it.
              exc.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable() {

                  @Override
                  public void run() {
                    removeDialog(3);
                  }
                });
              }
              return;
            }
          }
          final StreamInfoTask streamInfoTask = new StreamInfoTask(taskHandler);
          this.trackInfoTask = streamInfoTask;
          streamInfoTask.execute(new String[] {item.uri});
          return;
        }
        // With no item there is nothing to fetch, so the progress dialog is removed again.
        if (this.handler != null) {
          this.handler.post(new Runnable() {

            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Rebuilds the player area from the service. When this playlist is active the bar gets the
   * duration as maximum, the position, a seek listener and, while playing, the progress updater;
   * otherwise everything shows zero and no_track. Without a seek bar in the layout nothing
   * changes.
   */
  private void refreshPlayerUi() {

    this.seekBar = this.findViewById(R.id.seekbar);
    if (null != this.seekBar) {
      if (null != audioService && isPlaylistActive()) {
        this.seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
          this.seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when none is shown yet or it reads
          // no_track, so a title set by a broadcast stays.
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            this.seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          final int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(
              SeekBar seekBar,
              int progress,
              boolean fromUser) {
            // Only user drags seek, and only on this playlist; setProgress calls from updates also
            // arrive here with fromUser false and are ignored.
            if (fromUser && audioService != null) {
              if (isPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The share action is pinned as an icon when enabled, and refresh is kept only when a refresh
   * action is needed; a refresh animation requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      final MenuItem item = menu.findItem(R.id.share);
      if (null != item) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    ContentAds.load(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Repeat items count as handled only with a playlist. Shuffle items apply the mode but leave
   * handled false, so the item is also passed to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = false;
    final int itemId = item.getItemId();
    switch (itemId) {

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      // Always answers with the no_current_track toast.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      // Saves the list position, then rebuilds the playlist from resources through the manager.
      case R.id.refresh: {
        savePlaybackPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.share: {
        // Share the currently playing track, or the current playlist item.
        String messageText = "";
        // With a current track the text is listening_to with the now-playing text, followed by the
        // item's uri when shareable; otherwise it is the current row's text from getListeningText.
        // An empty result falls back to listening_to with this activity's title.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            messageText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (messageText.length() > 0) {
              messageText += " ";
            }
            messageText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          messageText = getListeningText(playlist.getCurrentItem());
        }
        final String subject;
        if (messageText.length() == 0) {
          subject =
              getString(
              R.string.listening_to, ActivityTitles.get(this, activityClassIndex) );
        } else {
          subject = messageText;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, subject);
        startActivity(intent);
        handled = true;
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Builds the listening_to text for an item: the title, the album, artist and year that are
   * present in parentheses, then the uri when shareable. Example: title Intro, album Live, artist
   * Band and no year give Intro (Live, Band). Without a title only the uri is used, and with
   * neither the text wraps an empty string.
   */
  private String getListeningText(AudioItem item) {
    String trackTitle = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          String details = title + " (";
          if (hasAlbum) {
            details += album;
            if (hasArtist) {
              details += ", " + artist;
            }
            if (hasYear) {
              details += ", " + year;
            }
          } else {
            if (hasArtist) {
              details += artist;
              if (hasYear) {
                details += ", " + year;
              }
            } else {
              if (hasYear) {
                details += year;
              }
            }
          }
          title = details + ")";
        }
        if (item.hasShareableUri()) {
          trackTitle = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          trackTitle = title;
        }
      } else {
        title = item.uri;
        if (title != null && title.length() > 0) {
          trackTitle = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackTitle);
  }

  /**
   * The item id is the row index set in onItemContextMenu and the group id picks the action. Any
   * listed group that falls through to break still returns true, so the menu counts as handled;
   * unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    final int itemId = item.getItemId();
    if (itemId != -1) {
      final int groupId = item.getGroupId();
      Intent intent = null;
      switch (groupId) {

        // Shows progress dialog 3; onPrepareDialog starts the fetch for trackInfoItem.
        case 6: { // Details information
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioItem.streamType.isLiveStream();
              this.trackInfoItem = audioItem;
              this.showDialog(3);
            }
          }
          break;
        }
        // Without write-settings permission the request goes through the settings screen first;
        // both paths keep the 1 to 3 code and the row.
        case Menu.FIRST: { // Ringtone
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId);
            }
          }
          break;
        }
        case Menu.FIRST + 1: { // Notification sound
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
          }
          break;
        }
        case Menu.FIRST + 2: { // Alarm sound
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
          }
          break;
        }
        case Menu.FIRST + 3: { // Share a link
          if (shareMenuEnabled) {
            if (playlist != null) {
              final AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String subject = getListeningText(audioItem);
                if (subject.length() == 0) {
                  subject =
                      getString(
                      R.string.listening_to, ActivityTitles.get(this, activityClassIndex) );
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        }
        case 11: { // Download, then play
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
              // A fresh request code per download keeps PendingIntents apart: Android matches them
              // by intent and request code but not extras, so a reused code with flags 0 would
              // hand back the earlier download's extras.
              final int reqCode = IdGenerator.next();
              // The play intent is issued once the download completes; it carries
              // an intent that reloads the saved playlist first.
              final String title = audioItem.title;
              final Intent playIntent =
                  new Intent("com.TorvoRix.music.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.TorvoRix.music.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.TorvoRix.music.extra.PLAYER_TYPE", 0);
              playIntent.putExtra("com.TorvoRix.music.extra.PLAYLIST_ID", playlist.id);
              playIntent.putExtra("com.TorvoRix.music.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio586599_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.TorvoRix.music.extra.TITLE", title);
              }
              final Intent loadIntent =
                  Audio586599_PlaylistManager.createLoadIntent(this, "Audio586599_playlist.json");
              playIntent.putExtra("com.TorvoRix.music.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              final PendingIntent pendingIntent =
                  PendingIntent.getService(this, reqCode, playIntent, 0);
              if (pendingIntent != null) {
                // A bound cache service starts the download directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY and the pending play intent goes to the cache service.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                  intent =
                      new Intent(
                          "com.TorvoRix.music.AudioCache.action.DOWNLOAD",
                          null,
                          getApplicationContext(),
                          AudioCacheService.class );
                  intent.putExtra("com.TorvoRix.music.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.TorvoRix.music.extra.AUTOPLAY", true);
                  intent.putExtra("com.TorvoRix.music.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
              }
              // Reached only when PendingIntent.getService returned null; the item still counts as
              // handled.
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }
          }
          break;
        }
        // Same routing as download-and-play, without autoplay.
        case 12: { // Add to cache
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri);
                return true;
              }
              intent =
                  new Intent(
                      "com.TorvoRix.music.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class );
              intent.putExtra("com.TorvoRix.music.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.TorvoRix.music.extra.AUTOPLAY", false);
              startService(intent);
              return true;
            }
          }
          break;
        }
        case 13: { // Cancel a queued or running download
          if (playlist != null && audioCacheService != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              final AudioCacheService currentService = audioCacheService;
              final String fromUri = audioItem.uri;
              // The cancel is sent only while the map still shows the row queued or downloading;
              // the timestamp and cache file name travel with it to FileDownloader.
              if (currentService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                final CacheItem.CacheState cacheState = currentService.cacheMap.getState(fromUri);
                if (cacheState == CacheItem.CacheState.QUEUED ||
                    cacheState == CacheItem.CacheState.DOWNLOADING) {
                  intent =
                      new Intent(
                          "com.TorvoRix.music.FileDownloader.action.CANCEL",
                          null,
                          currentService.getApplicationContext(),
                          FileDownloader.class );
                  intent.putExtra("com.TorvoRix.music.extra.FROM_URI", fromUri);
                  intent.putExtra("com.TorvoRix.music.extra.TIMESTAMP", System.currentTimeMillis());
                  intent.putExtra("com.TorvoRix.music.extra.AUDIO_CACHE_FILENAME", currentService.currentFile);
                  currentService.startService(intent);
                  return true;
                }
              }
            }
          }
          break;
        }
        case 14:
        case 15: { // Listen to this
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
        // Pause and stop act only on this playlist's current track, and turn auto-resume off
        // first.
        case 16: { // Pause
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return true;
          }
          break;
        }
        case 17: { // Stop
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return true;
          }
          break;
        }
        // For the current track the player seeks to 0 and the stored progress resets; for any
        // other row only the stored progress resets, which needs the cache service. Rows redraw
        // afterward.
        case 18: { // Play from the beginning
          if (audioService != null && playlist != null) {
            boolean handled = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (null != audioCacheService) {
                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
              }
              handled = true;
            } else if (null != audioCacheService) {
              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
              handled = true;
            }
            if (handled) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        }
        // Deletes directly through a bound cache service, otherwise through a DELETE intent.
        case 19: { // Remove from cache
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioItem.uri);
                return true;
              }
              intent =
                  new Intent(
                      "com.TorvoRix.music.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class );
              intent.putExtra("com.TorvoRix.music.extra.FROM_URI", audioItem.uri);
              startService(intent);
              return true;
            }
          }
          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }

      } /* switch */
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Stores, in the activity's own preferences, the first fully visible row (0 when none is) and,
   * with a playlist, its player state and current track; refreshPlaylistAdapter scrolls back to
   * listIndex.
   */
  private void savePlaybackPosition() {

    if (null != this.layoutManager) {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Hands newPlaylist to the service while keeping the service's current track selected. When
   * this.playlist differs in any field from the service's list, newPlaylist must be the same
   * playlist as the service's, or the service is left alone. The index is kept if it still points
   * at the playing item, else looked up by equals, then by uri ignoring case.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {

    if (audioService != null && newPlaylist != null) {
      final Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.checkConsistency();
        final Playlist current = playlist;
        boolean same = true;
        // The field-by-field check is skipped when both references are the same object; a null
        // current playlist counts as different.
        if (current != serviceList) {
          if (current instanceof Playlist) {
            if (!ObjectUtils.areEqual(serviceList.source, current.source)
                || !ObjectUtils.areEqual(serviceList.id, current.id)
                || !ObjectUtils.areEqual(serviceList.title, current.title)
                || !ObjectUtils.areEqual(serviceList.assetFolder, current.assetFolder)
                || !ObjectUtils.areEqual(serviceList.shuffleMode, current.shuffleMode)
                || !ObjectUtils.areEqual(serviceList.options, current.options)
                || !ObjectUtils.areEqual(serviceList.repeatMode, current.repeatMode)
                || !ObjectUtils.areEqual(serviceList.revision, current.revision)
                || !ObjectUtils.areEqual(serviceList.items, current.items)
                || !ObjectUtils.areEqual(serviceList.shuffleOrder, current.shuffleOrder)
                || serviceList.getCurrentIndex() != current.getCurrentIndex()) {
              same = false;
            }
          } else {
            same = false;
          }
        }
        if (!same) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep the service's current track selected in the new playlist.
          int index = serviceList.getCurrentIndex();
          // Example: with the service's index at -1 and its current item at position 2 of the new
          // list, the equals search selects 2. An item found nowhere leaves index at -1, which is
          // applied only if isValidIndex accepts it.
          if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null) {
              if (newPlaylist.items != null) {
                final int size = newPlaylist.items.size();
                for (int n = 0; n < size; n++) {
                  if (currentItem.equals(newPlaylist.items.get(n))) {
                    index = n;
                    break;
                  }
                }
              }
              if (index == -1) {
                final String uri = currentItem.uri;
                if (newPlaylist.items != null && uri != null) {
                  final int size = newPlaylist.items.size();
                  for (int n = 0; n < size; n++) {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                      index = n;
                      break;
                    }
                  }
                }
              }
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's state so savePlaybackPosition stores it with the list.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Inflates the controls, wires the buttons and the list, restores the info-dialog state, and
   * obtains a playlist: through the manager when it can expand, or straight from resource arrays
   * otherwise. Services are bound later, in onStart.
   */
  @Override
  public void onCreate(
      Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Must exist before onStart registers receivers.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio586599_activity_title);

    final ViewStub stub = findViewById(R.id.music_controls);
    if (null != stub) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      final View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (null == this.playButton) {
      this.playButton = this.findViewById(R.id.play);
    }
    if (null != this.playButton) {
      this.playButton.setOnClickListener(this);
    }
    if (null == this.pauseButton) {
      this.pauseButton = this.findViewById(R.id.pause);
    }
    if (null != this.pauseButton) {
      this.pauseButton.setOnClickListener(this);
    }
    final ImageButton prevButton = findViewById(R.id.prev);
    if (null != prevButton) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = findViewById(R.id.next);
    if (null != nextButton) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
    if (null != indicatorShuffle) {
      indicatorShuffle.setOnClickListener(this);
    }
    final ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
    if (null != indicatorRepeat) {
      indicatorRepeat.setOnClickListener(this);
    }
    this.recyclerView =
        this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // Get the activity class index for sharing:
    if (activityClassIndex == -1) {
      // Finds this class's position in activity_000_classes, whose entries omit the package
      // prefix; it stays -1 when absent and names the screen in share texts.
      final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      final String className = getClass().getName();
      final String prefix = getPackageName() + ".";
      int found = -1;
      for (int idx = 0, len = classNames.length; idx < len; idx++) {
        if (className.equals(prefix + classNames[idx])) {
          found = idx;
          break;
        }
      }
      activityClassIndex = found;
    }
    // configRetained becomes true when an info dialog was showing or a fetch was running, which
    // makes the playlist load below use a max age of 0.
    boolean configRetained = false;
    if (null != savedInstanceState) {
      configRetained = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = configRetained;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (null != this.trackInfoItem) {
        configRetained = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Set up the player and load playlist:
    final Intent intent = getIntent();
    if (null != intent) {
      // AutoPlayTrack picks a row to play once the service and playlist are ready; -1 means none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.needsAutoPlay = false;
    // While the manager is already loading, its broadcast will deliver the playlist; only the
    // flags and a running expand animation are restored here.
    if (!Audio586599_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        this.needRefreshAction = true;
        final long maxAge =
            (!this.showingTrackInfo && !configRetained) ? 86400000L : 0L;
        loadPlaylist(maxAge);
      } else {
        // A non-expandable playlist is built at once from the resource arrays, with the stored
        // modes.
        final Playlist.PlaylistBuilder
            playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio586599/playlist_1025476_872899_586599";
        playlistBuilder.loadMode = Playlist.PlaylistBuilder.LoadMode.FROM_RESOURCES;
        final Resources resources = getResources();
        playlistBuilder.setTracks(resources.getStringArray(R.array.Audio586599_track_files),
            resources.getStringArray(R.array.Audio586599_track_titles),
            resources.getStringArray(R.array.Audio586599_track_descriptions),
            resources.getStringArray(R.array.Audio586599_track_types) );
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.className = getClass().getName();
        playlist = playlistBuilder.build();
        refreshPlaylistAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio586599_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ContentAds.load(this, findViewById(R.id.contentAdLayout));

    final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (null != display) {
      this.displayRotation = display.getRotation();
    }

    // -1 lets applyThemeColors derive colors from the toolbar theme until onToolbarSwatchReady
    // supplies a template.
    applyThemeColors(-1);
  }

  /**
   * Asks the manager to read Audio586599_playlist.json with the given max age in milliseconds; the
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(final long maxAge) {
    final Intent intent =
        new Intent(
            "com.TorvoRix.music.Audio586599.PlaylistManager.action.LOAD",
            null,
            this,
            Audio586599_PlaylistManager.class );
    intent.putExtra("com.TorvoRix.music.PlaylistManager.extra.FILENAME", "Audio586599_playlist.json");
    intent.putExtra("com.TorvoRix.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * setCurrentPlaylist runs before startService, so the manager's current-playlist slot holds this
   * list when the SAVE request is sent.
   */
  private void savePlaylist() {
    final Intent intent =
        new Intent(
            "com.TorvoRix.music.Audio586599.PlaylistManager.action.SAVE",
            null,
            this,
            Audio586599_PlaylistManager.class );
    intent.putExtra("com.TorvoRix.music.PlaylistManager.extra.FILENAME", "Audio586599_playlist.json");
    Audio586599_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Seeds the manager with a playlist built without tracks but carrying the id, source, modes and
   * class name, then passes the four resource array ids to fill it; the answer is
   * PLAYLIST_EXPANDED, and the refresh animation runs until then.
   */
  private void expandPlaylist() {
    final Intent intent =
        new Intent(
            "com.TorvoRix.music.Audio586599.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio586599_PlaylistManager.class);
    final Playlist.PlaylistBuilder
        playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = "Audio586599/playlist_1025476_872899_586599";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = this.getShuffleMode();
    playlistBuilder.repeatMode = this.getRepeatMode();
    playlistBuilder.className = getClass().getName();
    Audio586599_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.TorvoRix.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586599_track_files);
    intent.putExtra("com.TorvoRix.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586599_track_titles);
    intent.putExtra("com.TorvoRix.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio586599_track_descriptions);
    intent.putExtra("com.TorvoRix.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio586599_track_types);
    intent.putExtra("com.TorvoRix.music.PlaylistManager.extra.FILENAME", "Audio586599_playlist.json");
    intent.putExtra("com.TorvoRix.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Gives the adapter the current playlist, creating it on first use, scrolls back to the saved
   * row and runs pending auto-play. Auto-play starts only when the service is stopped or paused on
   * another playlist, so a paused track of this same list is not restarted.
   */
  private void refreshPlaylistAdapter() {
    if (this.recyclerView == null) {
      return;
    }
    if (null == this.recyclerView.getAdapter()) {
      this.recyclerView.setAdapter(
          new PlaylistAdapter(
              this,
              this,
              this,
              this.playlist ) );
      ((PlaylistAdapter) this.recyclerView.getAdapter()).cache = this.audioCacheService;
      // The cache may have loaded before the list came: the list's first rows are reconciled too.
      startCacheSync();
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(autoPlayTrack);
        }
        // The explicit track is consumed whether or not it played.
        autoPlayTrack = -1;
      } else {
        if (!needsAutoPlay) {
          return;
        }
        final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
      }
      needsAutoPlay = false;
    }
  }

  /**
   * Set false in onCreate; playerConnection and refreshPlaylistAdapter play row 0 when it is true
   * and clear it afterward.
   */
  private boolean needsAutoPlay;
  private int autoPlayTrack = -1;

  private int activityClassIndex = -1;

  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
}
