/*
 * Binds each row to the item at its position and marks the current track. The current row is
 * activated and shows its playback state; other rows show an empty state. setPlaylist swaps the
 * playlist and redraws every row, and a null playlist gives an empty list. RowHolder forwards
 * clicks and context menu creation, with the row's adapter position, to the listeners given at
 * construction.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, and marks the current track with its playback state. A
 * tap on a row goes to the ItemClickListener; a long press builds the row's context menu through
 * the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
  }

  private final LayoutInflater inflater;
  private final ItemClickListener clickListener;
  private final ContextMenuListener contextMenuListener;
  Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener clickListener,
   ContextMenuListener contextMenuListener, Playlist playlist) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Redraws every row, since the new playlist can differ in length and in its current track.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // Zero for a null playlist, so no row is bound without a playlist.
    return playlist != null ? playlist.getCount() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    // A missing item shows an empty title instead of failing.
    holder.titleView.setText(item != null ? item.title : "");
    boolean current = playlist.isCurrentIndex(position);
    // Set on every bind, so a recycled row does not keep the mark from its last position.
    holder.itemView.setActivated(current);
    int stateText = 0;
    if (current) {
      switch (playlist.playbackState) {
        case PLAYING:
          stateText = R.string.state_playing;
          break;
        case PAUSED:
          stateText = R.string.state_paused;
          break;
        // STOPPED and any other state show as stopped.
        default:
          stateText = R.string.state_stopped;
      }
    }
    if (stateText != 0) {
      holder.stateView.setText(stateText);
    }
    else {
      // Non-current rows clear the text, so a recycled row drops a state it showed before.
      holder.stateView.setText("");
    }
  }

  final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
   View.OnCreateContextMenuListener {

    final TextView titleView;
    final TextView stateView;

    RowHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.row_title);
      stateView = itemView.findViewById(R.id.row_state);
      itemView.setOnClickListener(this);
      // The holder handles both events itself, so one listener pair serves every row.
      itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition gives the row's current position even after rows have moved, and
      // RecyclerView.NO_POSITION while the row is being removed. The listener receives it
      // unchanged.
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
    }
  }
}
