/*
 * Adapts a Playlist to a RecyclerView: the row count and each row's contents are read from the
 * playlist each time, and the current index decides which row is activated. Each ViewHolder
 * registers itself for taps and context menus and forwards them to the screen's listeners with the
 * row's current adapter position. setPlaylist swaps the data source and rebinds every row.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's list: one per track, with its title and description. The current
 * track's row is activated. A tap and a long press (context menu) are passed on with
 * the row's adapter position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist (or none) and redraws the rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row rather than applying item-level changes; a change of current track
        // also shows only after a rebind.
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.itemAt(position);
    }

    @Override
    public int getItemCount() {
        // The count comes from the playlist at call time, so items added to it change the list
        // only after a notify call.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleText.setText(item.title);
        holder.descriptionText.setText(item.description);
        // Only the row of the current index is activated; when the current index is -1, no row is.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView descriptionText;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title_text);
            descriptionText = itemView.findViewById(R.id.description_text);
            // Each holder is its own listener, registered once; the position is read when the
            // event happens, so a recycled holder reports its new row.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or the data is being replaced, and that value reaches the listener
            // unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen fills the menu for the pressed row; the position follows the same rule as
            // for taps.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
