package com.TorvoRix.music;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
	public enum State { Stopped, Preparing, Playing, Paused }
	public int startPosition;
	@Override public IBinder onBind(Intent intent) { throw new UnsupportedOperationException(); }
	static void onPlaylistLoaded(Playlist playlist) { throw new UnsupportedOperationException(); }
	static void onPlaylistExpanded(Playlist playlist) { throw new UnsupportedOperationException(); }
	public String getPlayAction() { throw new UnsupportedOperationException(); }
	public String getPauseAction() { throw new UnsupportedOperationException(); }
	public String getStopAction() { throw new UnsupportedOperationException(); }
	public String getNextAction() { throw new UnsupportedOperationException(); }
	public String getPreviousAction() { throw new UnsupportedOperationException(); }
	public Playlist getPlaylist() { throw new UnsupportedOperationException(); }
	public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }
	public State getState() { throw new UnsupportedOperationException(); }
	public boolean isPlaying() { throw new UnsupportedOperationException(); }
	public boolean isPaused() { throw new UnsupportedOperationException(); }
	public boolean isStopped() { throw new UnsupportedOperationException(); }
	public boolean isStreaming() { throw new UnsupportedOperationException(); }
	public boolean hasCurrentTrack() { throw new UnsupportedOperationException(); }
	public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
	public int getCurrentPosition() { throw new UnsupportedOperationException(); }
	public int getDuration() { throw new UnsupportedOperationException(); }
	public String getNowPlayingText() { throw new UnsupportedOperationException(); }
	public Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException(); }
	public Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException(); }
	public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException(); }
	public void setAutoResume(boolean autoResume) { throw new UnsupportedOperationException(); }
	public void seekTo(int millis) { throw new UnsupportedOperationException(); }
}
