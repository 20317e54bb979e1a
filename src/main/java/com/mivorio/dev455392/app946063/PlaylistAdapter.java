/*
 * Shows a Playlist in a RecyclerView by reading from it on every bind, without a copy. A change to
 * the list's order, current index or playback state therefore appears only after the owner calls a
 * notify method. setPlaylist swaps the list and redraws every row. The row layout given to the
 * constructor must contain R.id.row_title and R.id.row_description. Taps and long presses are
 * passed on with the holder's position at that moment.
 */
package com.mivorio.dev455392.app946063;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: each shows its track's title and description, and the
 * current track is highlighted (in another colour while it plays). A tap reports the row to the
 * ItemClickListener; a long press opens the activity's context menu, which the
 * ItemContextMenuListener fills for that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Both colours are resolved once, here, rather than on every bind.
     */
    private final int currentColor;
    private final int playingColor;
    /**
     * May be null, in which case the adapter shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.currentColor = ContextCompat.getColor(context, R.color.audio_row_current);
        this.playingColor = ContextCompat.getColor(context, R.color.audio_row_current_playing);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and the new list may share nothing.
        notifyDataSetChanged();
    }

    /** The track at the position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item clears the text, rather than leaving the text from the view's previous use.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // 0 is fully transparent, which resets a recycled row that was highlighted before.
        int background = 0;
        // isCurrentIndex is false for -1, so no row is highlighted while nothing is current.
        if (playlist != null && playlist.isCurrentIndex(position)) {
            // Any state other than Playing uses the plain current colour.
            background = playlist.playbackState == AudioService.PlaybackState.Playing ?
                    playingColor : currentColor;
        }
        holder.itemView.setBackgroundColor(background);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            // Registering a context-menu listener also makes the row long-clickable.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be -1 (NO_POSITION) while a layout change is pending. The
                // listener receives it as it is, and getItem(-1) returns null.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // The menu is filled for the row's position at the moment of the long press, and
                // that position can also be -1.
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
