/*
 * Shows a playlist's tracks in a RecyclerView, reading each row straight from the Playlist it
 * holds, which setPlaylist can swap at any time. onCreateViewHolder inflates the row layout given
 * to the constructor, and TrackHolder finds the title and description views in it once and
 * registers itself for clicks and context menus. onBindViewHolder fills those views and marks the
 * current track. Taps and long presses reach the screen's two listeners as adapter positions, read
 * when the event happens.
 */
package com.selvilia.bird.sounds.appsmix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in a screen's row layout (R.id.row_title, R.id.row_description): a
 * tap plays a track, a long press opens its context menu, and the playlist's current track is
 * shown selected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null: getItemCount then reports 0, so onBindViewHolder is never asked to bind a row
     * without a playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist's tracks and its current index may differ
        // anywhere.
        notifyDataSetChanged();
    }

    /** The track at position, or null outside the playlist. */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still gives the row its layout params.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A row layout without R.id.row_description leaves this view null, so rows of that layout
        // show the title only.
        if (holder.description != null) {
            holder.description.setText(item.description);
            // A null or empty description is GONE rather than blank, so it takes no space under
            // the title.
            holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // Only the row whose position equals getCurrentIndex is selected. A change of the current
        // track shows only after the rows are bound again, for example through setPlaylist.
        holder.itemView.setSelected(position == playlist.getCurrentIndex());
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * Listeners are set once per holder, not on each bind, so the position is read at event
         * time through getAdapterPosition.
         */
        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is passed on as is, including RecyclerView.NO_POSITION when the row is
            // no longer bound.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
