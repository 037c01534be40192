/*
 * Binds each RecyclerView row to the playlist item at its position. The row at the playlist's
 * current index gets a highlight, a bold title and a playing or paused label taken from
 * playbackState. Taps and long presses go to the two listeners with the holder's current adapter
 * position. setPlaylist redraws every row, but a change of index or state within the same list
 * shows only after the caller notifies the adapter.
 */
package com.sylarel.schoolsounds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, with the current track marked as playing or paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Background of the current track's row.
     */
    private static final int CURRENT_ROW_COLOR = Color.rgb(255, 236, 179);

    /**
     * Assigning this field directly skips notifyDataSetChanged; setPlaylist is the form that
     * redraws.
     */
    public Playlist playlist;

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(final Context context, final OnTrackSelectedListener selectedListener,
                           final OnTrackContextMenuListener contextMenuListener, final Playlist playlist) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder never runs without a list.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        // item is non-null as long as the list has not changed since the last notify, because
        // position is then below size.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so rows without a description shrink to the title's height.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        boolean current = position == playlist.getCurrentIndex();
        // Both branches are set because a recycled holder keeps the styling of the row it showed
        // before.
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Stopped, or any other state, leaves the label empty and hidden.
        String state = "";
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
            state = context.getString(R.string.playing);
        } else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
            state = context.getString(R.string.paused);
        }
        holder.state.setText(state);
        holder.state.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A tap selects the row's track; a long press opens the row's context menu.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                                                                     View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            state = (TextView) view.findViewById(R.id.item_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the data changed and
            // layout has not yet run, so the listener can receive -1.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            // The position can be -1 here under the same conditions as for a tap.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
