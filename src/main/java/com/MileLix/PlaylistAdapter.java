package com.MileLix;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of audio_list_item: the title, then the description (and the URL of
 * a track that shows it). A tap goes to the ItemClickListener and a long press opens the context
 * menu through the ContextMenuListener. The row at the playlist's current index shows the
 * playlist's player state, which the audio service keeps up to date.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    /** One row; position is the row's index in the playlist as last bound. */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        /**
         * Set on each bind and read only when a tap or long press happens, so a reused holder
         * reports its current row.
         */
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.audio_item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.audio_item_description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(position);
                }
            });
            // The menu items are added by the listener; the activity's onContextItemSelected
            // handles the chosen one.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menuListener.onCreateContextMenu(menu, position);
                }
            });
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private Playlist playlist;

    /**
     * Both listeners are called with no null check, so neither may be null.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /** Shows another playlist (null shows no rows) and rebinds the rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem of the row, or null when there is no such row. */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Set first, because holders are reused and the listeners read this field.
        holder.position = position;
        AudioItem item = (AudioItem) getItem(position);
        String title = (item != null && item.title != null) ? item.title : "";
        StringBuilder description = new StringBuilder();
        if (item != null) {
            if (item.description != null) {
                description.append(item.description);
            }
            // The URL is added only when the item asks for it and it is non-empty. The newline
            // goes in only if a description is already there.
            if (item.showUrl() && item.url != null && item.url.length() > 0) {
                if (description.length() > 0) {
                    description.append('\n');
                }
                description.append(item.url);
            }
        }
        // Only the current row shows a state: Preparing and Playing as playing, Paused as paused.
        AudioService.PlaybackState state = null;
        // Every other row gets no state, even if this holder showed the current track before.
        if (playlist != null && playlist.getCurrentIndex() == position) {
            state = playlist.playerState;
        }
        int background = Color.TRANSPARENT;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            // The format string takes the plain title as its argument.
            title = context.getString(R.string.playlist_row_playing, title);
            background = context.getResources().getColor(R.color.playlist_row_playing);
        } else if (state == AudioService.PlaybackState.Paused) {
            title = context.getString(R.string.playlist_row_paused, title);
            background = context.getResources().getColor(R.color.playlist_row_paused);
        }
        // Always set, even to transparent, so a reused row drops an earlier row's colour.
        holder.itemView.setBackgroundColor(background);
        holder.titleView.setText(title);
        holder.descriptionView.setText(description);
        // Hidden when empty, so the row shrinks to the title alone.
        holder.descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
