/*
 * Feeds a RecyclerView from a Playlist. The item count and each row's title and current-track
 * marker are read from the playlist when the row is bound, so setPlaylist and its full refresh are
 * how a new list reaches the screen. Each TrackViewHolder sends its row's tap and context-menu
 * creation to the two listeners given to the constructor, together with the row's adapter
 * position. The listeners and the playlist therefore share the same indices.
 */
package com.dramelix.KallysMashup2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the playlist: each shows its track's title and marks the current track. A tap
 * plays the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface OnTrackClickListener {
        void onTrackClicked(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in length and in which track is
        // current.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, so onBindViewHolder is not asked for any position
        // then.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem track = playlist.getTrack(position);
        holder.titleView.setText(track.title);
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not
        // their row is current.
        holder.currentMarker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final View currentMarker;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.track_row_title);
            currentMarker = itemView.findViewById(R.id.track_row_current);
            // The holder itself serves as both listeners, so a row's tap and long press reach the
            // adapter's listeners without extra objects.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's present index in the adapter, which matches the
            // playlist even if rows moved since binding.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
