/*
 * Binds each track of the current playlist to a row inflated from audio_row, and forwards row
 * clicks and context-menu requests to listeners as track indexes. The current track's row shows
 * the playlist's player state and is set activated; other rows show an empty state. Replacing the
 * playlist redraws every row.
 */
package com.almedor.be_npero;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a row a track: its title and description, with the current track marked by the player's
 * state.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface OnItemClickListener {
        void onItemClick(int index);
    }

    interface OnItemContextListener {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;

    PlaylistAdapter(Context context, OnItemClickListener clickListener,
                    OnItemContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size, tracks and current
        // index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives no rows, so onBindViewHolder runs only once a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is hidden with GONE, so the row keeps no space for it.
        holder.description.setVisibility(
                item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // The state text and the activated flag are set on every bind, including clearing them,
        // because recycled rows would otherwise keep another track's marks.
        holder.state.setText(current ? playlist.playerState.name() : "");
        holder.itemView.setActivated(current);
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the adapter's data is
            // being updated, so listeners may receive -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
