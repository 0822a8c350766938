/*
 * Turns a Playlist into RecyclerView rows for the station screen. The owner swaps the data with
 * setPlaylist, which redraws every row. The same call is how a change of current track or playback
 * state gets shown, since each bind reads the playlist's current index and playbackState afresh.
 * Each RowHolder registers itself as its row's click and context-menu listener when it is created.
 * It hands the listeners the holder's live adapter position, so a row is never tied to a fixed
 * track.
 */
package com.ixlevan.usakentucky;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist in a station's list: per track its title, its description and, on the
 * current track, whether it plays or is paused. Adapter positions are playlist indexes. A row
 * click and a row's context menu go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told of a click on a row; the position is NO_POSITION while the row is being removed. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a row. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row; RowHolder looks up list_row_title, list_row_description and
     * list_row_state inside it.
     */
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist replaces it; getItemCount and getItem treat null as an empty
     * list.
     */
    private Playlist playlist;

    /** The playlist may be null: the list is empty until one is set. */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist, or the same one after it changed. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at this position, or null when there is none there. */
    public AudioItem getItem(int position) {
        // A missing playlist and an invalid index both give null, so the activity's playTrack,
        // which calls this, plays nothing for a stale or out-of-range position.
        return (playlist != null && playlist.isValidIndex(position))
                ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView adds the
        // row itself.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Unlike getItem, no index check is made here; RecyclerView binds only positions below
        // getItemCount.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A null or empty description hides its view with GONE, so the row shrinks to the title
        // alone.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Resource id 0 leaves the image empty, so only the current track carries a mark. Paused
        // gives the paused icon, and any state other than Paused or Stopped, such as Preparing,
        // gives the playing icon.
        int mark = 0;
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                mark = R.drawable.ic_list_row_paused;
            } else if (playlist.playbackState != AudioService.PlaybackState.Stopped) {
                mark = R.drawable.ic_list_row_playing;
            }
        }
        holder.state.setImageResource(mark);
    }

    /** The views of one row; it passes the row's clicks and context menu on. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.list_row_title);
            description = (TextView) row.findViewById(R.id.list_row_description);
            state = (ImageView) row.findViewById(R.id.list_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, not stored at bind, so it stays right after rows
            // move; the activity's onItemClick ignores the negative NO_POSITION.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
