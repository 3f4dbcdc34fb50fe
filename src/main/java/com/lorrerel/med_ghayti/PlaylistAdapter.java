package com.lorrerel.med_ghayti;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the playing or paused marker on the playlist's
 * current track. A tap is reported to the ItemClickListener. A long press builds the row's context
 * menu: the TrackContextListener adds the screen's own items, then the adapter adds the download
 * and playback items (groups 11 to 19) that apply to the track and its cache state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface TrackContextListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	// The cache file every screen makes current when it binds the cache service.
	private static final String CACHE_FILE = "audio_cache.dat";

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final TrackContextListener trackContextListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
		TrackContextListener trackContextListener, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.trackContextListener = trackContextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	// Null without a playlist or for a position outside it.
	public AudioItem getItem(int position)
	{
		return((playlist != null) ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount()
	{
		return((playlist != null) ? playlist.size() : 0);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return(new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false)));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);

		holder.title.setText((item != null) ? item.title : "");

		String description = (item != null) ? item.description : null;
		holder.description.setText(description);
		holder.description.setVisibility(((description != null) && (description.length() > 0)) ?
			View.VISIBLE : View.GONE);

		// The marker follows the playlist's current index and the player state the service
		// keeps on the playlist.
		AudioService.PlaybackState state = getPlaybackState(position);
		if (state == AudioService.PlaybackState.Playing)
		{
			holder.state.setImageResource(android.R.drawable.ic_media_play);
			holder.state.setVisibility(View.VISIBLE);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			holder.state.setImageResource(android.R.drawable.ic_media_pause);
			holder.state.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	// The player state of the track at position: Stopped for any track but the current one.
	private AudioService.PlaybackState getPlaybackState(int position)
	{
		if ((playlist != null) && playlist.isCurrentIndex(position))
		{
			return(playlist.playerState);
		}

		return(AudioService.PlaybackState.Stopped);
	}

	/**
	 * Adds the items the screen's onContextItemSelected acts on: download (and play) for a remote
	 * track that is not a live stream and not cached or downloading, cancel while it is queued or
	 * downloading, play (from the cache when cached) unless it is playing, pause while it plays,
	 * stop and rewind while it plays or is paused, and delete for a cached copy. The item id is
	 * the position and the group is the action.
	 */
	private void addCacheItems(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		if (item == null)
		{
			return;
		}

		AudioCacheMap cache = AudioCacheService.getCacheFor(CACHE_FILE);
		boolean known = (cache != null) && cache.contains(item.uri);
		boolean cached = known && cache.isCached(item.uri);
		CacheItem.CacheState cacheState = known ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
		boolean downloading = (cacheState == CacheItem.CacheState.QUEUED)
			|| (cacheState == CacheItem.CacheState.DOWNLOADING);

		if (item.isRemote() && ! item.type.isLiveStream())
		{
			if (downloading)
			{
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else if (! cached)
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}

		AudioService.PlaybackState state = getPlaybackState(position);

		if (state == AudioService.PlaybackState.Playing)
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		else if (cached)
		{
			menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
		}
		else
		{
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}

		if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Paused))
		{
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}

		if (cached)
		{
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View view)
		{
			super(view);

			title = (TextView)view.findViewById(R.id.row_title);
			description = (TextView)view.findViewById(R.id.row_description);
			state = (ImageView)view.findViewById(R.id.row_state);

			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// NO_POSITION (-1) while the list is being rebuilt; the listener ignores it.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();

			trackContextListener.onCreateTrackContextMenu(menu, position);
			addCacheItems(menu, position);
		}
	}
}
