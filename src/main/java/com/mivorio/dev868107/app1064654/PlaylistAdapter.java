/*
 * Binds each position of a Playlist to a row inflated from a layout the caller chooses, and hands
 * row clicks and context-menu creation to the two listeners given at construction. setPlaylist
 * swaps the data and redraws every row; with no playlist the list is empty. Each RowHolder listens
 * to its own row view, so both callbacks carry the position the row has when the event happens.
 */
package com.mivorio.dev868107.app1064654;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description (hidden when empty) and, on the current row only,
 * the playback state. Clicks and context menus go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * The layout in rowLayoutRes must hold TextViews with the ids row_title, row_description and
     * row_state, because every RowHolder looks up all three.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No per-item change is reported, so every visible row is rebound, including the one whose
        // playback state changed.
        notifyDataSetChanged();
    }

    /** The AudioItem at a position; null for a position outside the list or with no playlist. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so the layout's params resolve against it.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // TextUtils.isEmpty treats null and "" alike, so a missing description removes the line
        // instead of leaving a blank gap.
        holder.descriptionView.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Holders are reused for other positions, so the else branch must hide the state again;
        // otherwise a recycled row would keep showing the current item's state.
        if (playlist.isCurrentIndex(position)) {
            holder.stateView.setText(playlist.playbackState.name());
            holder.stateView.setVisibility(View.VISIBLE);
        }
        else {
            holder.stateView.setVisibility(View.GONE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        RowHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            stateView = (TextView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, not stored at bind time, so it follows inserts
            // and removals; it is RecyclerView.NO_POSITION (-1) while the row's place is not yet
            // settled.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
