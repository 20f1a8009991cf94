/*
 * Shows a playlist's tracks as rows and marks the one the playlist reports as current with bold
 * text and a tinted background. Each bind reads the item and its current flag from the shared
 * playlist, so setPlaylist only swaps the reference and redraws every row. Taps and long presses
 * pass the row's position to the two listeners given at construction.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, the current track
 * marked. A tap plays a row, a long press opens its context menu.
 */
public class AudioItemListAdapter extends RecyclerView.Adapter<AudioItemListAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int index);
    }

    public interface ItemContextListener
    {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        ViewHolder(final View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    Playlist playlist;

    public AudioItemListAdapter(final Context context, final ItemClickListener clickListener,
        final ItemContextListener contextListener, final Playlist playlist)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in size, order and current
        // track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist gives no rows, so onBindViewHolder is never reached without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        final View view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The position is read from the holder when the tap happens, not when the view is
                // created, because a recycled view may stand for a different row by then.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo info)
            {
                // Same as the click: the index is the row's position at the moment the context
                // menu is built.
                contextListener.onItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        final AudioItem item = playlist.getItem(position);
        final boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        // Both styles are set explicitly so a reused view does not keep the bold of a row that was
        // current.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Color 0 is fully transparent, which clears a highlight left on a reused view by a former
        // current row.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }
}
