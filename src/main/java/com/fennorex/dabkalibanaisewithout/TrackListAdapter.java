/*
 * Binds playlist entries to rows and forwards taps and long presses to the screen through two
 * listener interfaces, passing the row's position. The playlist can be swapped at any time with
 * setPlaylist, which redraws every row; the bold row follows the playlist's current index each
 * time a row is bound.
 */
package com.fennorex.dabkalibanaisewithout;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold. A tap on a row plays
 * it through the click listener; a long press opens the track menu that the menu listener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter
{
    public interface TrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener
    {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final: replaced by setPlaylist, and may be null, in which case the count is 0.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids follow the row's place, not the track.
        return position;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent)
    {
        // A recycled row is reused as is; only a new one is inflated from rowLayout.
        if (row == null)
        {
            row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        }
        final AudioItem item = playlist.getItem(position);
        TextView title = (TextView)row.findViewById(R.id.title);
        title.setText(item.title);
        // Only the row at getCurrentIndex is bold; setting NORMAL otherwise clears bold left on a
        // recycled row.
        title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView)row.findViewById(R.id.description)).setText(item.description);
        // Both listeners are set again on every bind because a recycled row still carries the ones
        // holding its old position.
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clickListener.onTrackClick(position);
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
            {
                menuListener.onCreateTrackMenu(menu, position);
            }
        });
        return row;
    }
}
