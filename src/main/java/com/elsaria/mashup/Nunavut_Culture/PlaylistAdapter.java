/*
 * Shows each track of a playlist as one text row, with the current track bold and activated. Taps
 * and long presses report the row's adapter position to the two listeners given at construction.
 * The playlist can be swapped later, which redraws every row.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: a title each, the current track in bold; tap plays, long press opens the menu. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener trackListener;
    private final ContextMenuListener menuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackListener, ContextMenuListener menuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.trackListener = trackListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so binding never sees a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root must be a TextView, since it is cast and used as the title.
        return new TrackViewHolder((TextView) inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A null or empty title falls back to the track's fileName.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.fileName);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.title.setActivated(current);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(TextView view) {
            super(view);
            title = view;
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while an update is pending;
            // listeners receive it unchanged.
            trackListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu for the long-pressed row, with the same position caveat
            // as a tap.
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
