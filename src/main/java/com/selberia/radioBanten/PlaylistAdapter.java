/*
 * Binds a Playlist to a RecyclerView. The adapter reads items and the current index straight from
 * the shared playlist on every bind. Row holders forward taps and context-menu requests to the two
 * listeners by adapter position. Nothing is copied, so when the playlist changes without
 * setPlaylist, the caller must notify the adapter itself for rows to refresh.
 */
package com.selberia.radioBanten;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items, a row each with the title and description. A tap is reported to the
 * ItemClickListener; a long press opens the row's context menu, filled by the ContextMenuListener,
 * so the activity's onContextItemSelected gets the choice. The row of the playlist's current item
 * is marked as activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes every row, since the new playlist may differ in size and current item.
        notifyDataSetChanged();
    }

    /**
     * Null when the position is out of range or there is no playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Null-safe, so a position no longer in the playlist binds as a blank row.
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so rows without a description collapse to the title's
        // height.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Recomputed on each bind, so a changed current index shows only after the old and new
        // rows are rebound.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a change is pending; the
            // listener receives it unchanged and must check it.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Runs on each long press, so the menu reflects the row's position at that moment.
            contextMenuListener.onContextMenu(menu, getAdapterPosition());
        }
    }
}
