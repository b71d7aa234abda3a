package com.TorvoRix.music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist (title, description, and the track's offline cache state and stored
 * position); a click plays a row, a long press opens the activity's context menu for it, and the
 * current track's row is marked with a bold title.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public interface ItemClickListener { void onItemClick(int position); }
	public interface ContextMenuListener { void onItemContextMenu(ContextMenu menu, int position); }

	Playlist playlist;
	/** The bound cache service that the rows read their cache text from; null before it is bound. */
	AudioCacheApi cache;

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;

	/**
	 * One row's views.
	 */
	private static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title, description, cacheText;

		RowHolder(final View row) {
			super(row);
			this.title = row.findViewById(R.id.row_title);
			this.description = row.findViewById(R.id.row_description);
			this.cacheText = row.findViewById(R.id.row_cache);
		}
	}

	public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
		final ContextMenuListener menuListener, final Playlist playlist) {

		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	/**
	 * Shows another playlist.
	 */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final RowHolder holder = new RowHolder(
			this.inflater.inflate(R.layout.playlist_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View view) {
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		// Makes the row long-clickable; a long press builds the activity's context menu here.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override public void onCreateContextMenu(final ContextMenu menu, final View view,
				final ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final RowHolder row = (RowHolder) holder;
		final AudioItem item = this.playlist.getItem(position);
		final boolean current = this.playlist.isCurrentIndex(position);
		row.title.setText(item.title);
		row.title.setTypeface(Typeface.defaultFromStyle(current ? Typeface.BOLD : Typeface.NORMAL));
		row.description.setText(item.description);
		final String cacheText = cacheText(row.itemView.getContext(), item.uri);
		row.cacheText.setText(cacheText);
		row.cacheText.setVisibility(cacheText.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * The track's cache state (queued, downloading, cached or failed), then its stored position;
	 * empty when it has neither.
	 */
	private String cacheText(final Context context, final String uri) {
		final CacheItem item = this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
		String state = "";
		if (item.cached) {
			state = context.getString(R.string.cache_state_cached);
		} else if (item.state == CacheItem.CacheState.QUEUED) {
			state = context.getString(R.string.cache_state_queued);
		} else if (item.state == CacheItem.CacheState.DOWNLOADING) {
			state = context.getString(R.string.status_downloading);
		} else if (item.state == CacheItem.CacheState.ERROR) {
			state = context.getString(R.string.cache_state_error);
		}
		if (item.progress <= 0) {
			return state;
		}
		final String position = TimeFormatter.format(item.progress);
		return state.isEmpty() ? context.getString(R.string.cache_position, position)
			: context.getString(R.string.cache_state_and_position, state, position);
	}

	@Override public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}
}
