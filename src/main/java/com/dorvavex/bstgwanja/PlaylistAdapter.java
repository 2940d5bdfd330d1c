/*
 * Binds a playlist's tracks to RecyclerView rows and forwards row clicks and context-menu requests
 * to the two listeners as adapter positions. Each bind compares the row's position with the
 * playlist's current index and playback state to set the row's activated state, background and
 * title weight; setPlaylist swaps the data and redraws every row.
 */
package com.dorvavex.bstgwanja;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, and marks the current track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreatePlaylistContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                           PlaylistContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No playlist shows no rows.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it follows rows that moved since binding;
                // it can be RecyclerView.NO_POSITION while a layout change is pending.
                clickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreatePlaylistContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is below getItemCount, so getItem finds a track.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A current index of -1 matches no row.
        boolean current = position == playlist.getCurrentIndex();
        // A paused current track is marked like a playing one.
        boolean playing = current && (playlist.playbackState == AudioService.PlaybackState.Playing
                || playlist.playbackState == AudioService.PlaybackState.Paused);
        holder.itemView.setActivated(current);
        // Three backgrounds: one for the current track while playing or paused, one for it
        // otherwise, and 0, transparent, for other rows; set on every bind because recycled rows
        // keep the last one.
        holder.itemView.setBackgroundColor(playing ? 0x402E7D32 : current ? 0x201565C0 : 0);
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
        }
    }
}
