/*
 * Binds rows lazily from whatever Playlist the adapter currently holds, so swapping it through
 * setPlaylist and rebinding every row is enough to show new data. A null playlist shows no rows.
 * Each RowHolder looks up its title view once when its row is inflated. At event time it reads its
 * live adapter position and passes it to the matching listener.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a Playlist in a RecyclerView, one row per track, inflated from the given row
 * layout. The row's R.id.track_title shows the track title. The row of the current track is
 * marked: the row view is activated (setActivated(true), for a state_activated background
 * selector) and its title is shown in bold. A tap calls PlaylistItemListener.onItemSelected(position);
 * a long press opens the row's context menu, which
 * PlaylistContextListener.onCreateItemContextMenu(menu, position) fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemListener {
        void onItemSelected(int position);
    }

    public interface PlaylistContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; may be null, in which case getItemCount gives 0
     * and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
            PlaylistContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The track shown at this position, or null. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    /** Shows another playlist (or the same one again) and redraws all rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is used because the new playlist may differ in every row, and no per-item
        // changes are worked out.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist != null && playlist.isCurrent(position);
        // Set to false as well as true because holders are recycled: a row that once showed the
        // current track would otherwise keep the highlight.
        holder.itemView.setActivated(current);
        // The row layout may have no R.id.track_title view, so findViewById leaves this null.
        if (holder.titleView != null) {
            // Reset to NORMAL for the same recycling reason as the activated state.
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
            // A null or empty title falls back to the string resource, so the row is never blank.
            if (item != null && item.title != null && item.title.length() > 0) {
                holder.titleView.setText(item.title);
            } else {
                holder.titleView.setText(context.getString(R.string.track_has_no_title));
            }
        }
    }

    /** One row: forwards taps and context-menu creation with the row's adapter position. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        RowHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.track_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at click time, not stored at bind time, because rows can move after binding;
            // NO_POSITION means the row is being removed or is waiting for a new layout.
            int position = getAdapterPosition();
            // Either listener may be null, in which case the event is ignored.
            if (position != RecyclerView.NO_POSITION && itemListener != null) {
                itemListener.onItemSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextListener != null) {
                contextListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
