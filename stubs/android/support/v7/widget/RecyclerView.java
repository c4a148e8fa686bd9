// Stub: stand-in for the support library's RecyclerView with only the members this app calls. It is
// a framework ListView, and its Adapter is a BaseAdapter, so the framework lays the rows out.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView
{
    public RecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Ignored here; the library uses it to skip relayout when the adapter's contents change.
     */
    public void setHasFixedSize(boolean hasFixedSize)
    {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager)
    {
        layoutManager.view = this;
    }

    @Override
    public Adapter getAdapter()
    {
        return (Adapter)super.getAdapter();
    }

    public abstract static class Adapter extends BaseAdapter
    {
    }
}
