/*
 * Shows a Playlist's tracks in a RecyclerView, one row per track with its title, description and a
 * mark on the current track. Taps and long presses go back to the screen through the two listener
 * interfaces, always identified by row index. The context menu is built here, each entry's group
 * being one of the MENU_ constants and its item id the row index, and the screen's listener then
 * gets the menu to extend. setPlaylist replaces the list and redraws all rows.
 */
package com.mivorio.dev230101.app216861;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    // Context menu groups the screen's onContextItemSelected handles; the item id is the row index.
    static final int MENU_TRACK_INFO = 6;
    static final int MENU_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_DOWNLOAD = 12;
    static final int MENU_CANCEL_DOWNLOAD = 13;
    static final int MENU_PLAY = 14;
    static final int MENU_PAUSE = 16;
    static final int MENU_STOP = 17;
    static final int MENU_REWIND = 18;
    static final int MENU_DELETE = 19;

    public interface OnItemClickListener {
        void onPlaylistItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then returns 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new list may differ in length, order and current track.
        notifyDataSetChanged();
    }

    /**
     * Null for a null playlist or an index out of range, such as -1 (NO_POSITION) from a row whose
     * position is unknown.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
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
        // Only called for positions below getItemCount, so playlist is non-null here and the item
        // exists.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE keeps the mark's space, so rows with and without it lay out alike.
        holder.currentMark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View currentMark;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
            currentMark = itemView.findViewById(R.id.item_current);
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable, so a long press opens this menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is -1 while the row has no known place in the list; the listener must
            // accept that value.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // A null item, for example at position -1, leaves the menu empty and the screen's
            // listener is not called.
            AudioItem item = getItem(index);
            if (item == null) {
                return;
            }

            // A handler reads the group to choose the action and the item id to find the row, e.g.
            // group 14 with id 3 means play row 3.
            menu.add(MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            menu.add(MENU_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
            // Pause and stop act only on the track the service holds as current.
            if (playlist.isCurrentIndex(index)) {
                menu.add(MENU_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(MENU_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
            }
            menu.add(MENU_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
            // Only remote files can be cached; a live stream never ends, so it is never downloaded.
            if (item.isRemote() && !item.trackType.isLiveStream()) {
                menu.add(MENU_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(MENU_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
            }
            // Called last, so the screen sees every entry added above and can add or remove its
            // own.
            contextMenuListener.onCreateItemContextMenu(menu, index);
        }
    }
}
