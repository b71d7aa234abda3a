package com.TorvoRix.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public interface ItemClickListener { void onItemClick(int position); }
	public interface ContextMenuListener { void onItemContextMenu(ContextMenu menu, int position); }
	Playlist playlist;
	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) { throw new UnsupportedOperationException(); }
	public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }
	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException(); }
	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { throw new UnsupportedOperationException(); }
	@Override public int getItemCount() { throw new UnsupportedOperationException(); }
}
