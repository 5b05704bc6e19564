/*
 * Turns a Playlist into list rows: the row count and each row's track are read straight from the
 * current playlist, and a null playlist gives an empty list. Each bound row shows its track's
 * title, hides an empty description, and is activated when it is the playlist's current index.
 * setPlaylist swaps the source and redraws every row.
 */
package com.renvovik.jassbajwa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * RecyclerView adapter showing one row (title and description) per playlist track. A tap reports
 * the position to the ItemClickListener; a long press opens the row's context menu, filled by the
 * ContextMenuListener, whose chosen item reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final, because setPlaylist replaces it; it may be null, which getItemCount and getItem
     * treat as an empty list.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                    Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes every row at once, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row with a null or zero-length description leaves no
        // gap for it.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Marks the row whose position is the playlist's current index, so the row layout can
        // style the current track differently.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /** One row; forwards taps and context-menu requests with its adapter position. */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // The row layout must contain views with these ids; they are looked up once per
            // created row, not on each bind.
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than stored at bind time, so it stays right
            // after rows move.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
