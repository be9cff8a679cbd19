/*
 * A RecyclerView adapter over a Playlist that the screen can swap at any time. Each bind reads
 * live state: the cache map registered under AudioService.CACHE_FILE gives the downloaded mark,
 * and the playlist's current index and playerState give the icon. Rows therefore change only when
 * the screen calls setPlaylist or another notify method after that state changes. Click and
 * context-menu callbacks pass the holder's adapter position at event time, which RecyclerView
 * gives as NO_POSITION (-1) while a row is being removed.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one row per playlist track, inflated from the screen's row layout, with the track title,
 * a mark when the audio cache holds its file and, on the track the service is on, an icon for its
 * play state. Taps and long presses are
 * handed to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder>
{
    public interface TrackClickListener
    {
        void onTrackClicked(int position);
    }

    public interface TrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * A layout id from the screen; the layout must contain the row_title, row_state and
     * row_downloaded views that the holder looks up.
     */
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist, or the same one after its contents changed. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, without item animations.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position)
    {
        // A null result is handled in onBindViewHolder, which then shows an empty title and no
        // mark.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");

        // The map is looked up on each bind. When none is registered the lookup is null and no row
        // is marked.
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        holder.downloaded.setVisibility(item != null && cache != null && cache.isDownloaded(item.uri) ? View.VISIBLE : View.GONE);

        // Only the current track of a playing, preparing or paused list shows an icon.
        AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        // Preparing shows the play icon too, so the row is marked as soon as a track is chosen,
        // before it sounds.
        if (state == AudioService.State.Playing || state == AudioService.State.Preparing)
        {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        }
        else if (state == AudioService.State.Paused)
        {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.state.setVisibility(View.GONE);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final ImageView state;
        final TextView downloaded;

        TrackViewHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            downloaded = (TextView) row.findViewById(R.id.row_downloaded);
            // Listeners are set once per holder, not per bind, and read the position when the
            // event fires, so a recycled holder reports the row it shows now.
            row.setOnClickListener(this);
            // The menu's choices reach the activity's onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
