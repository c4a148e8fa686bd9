// Stub: stand-in for the support library's LinearLayoutManager; it scrolls and reads the
// RecyclerView (a ListView) it is set on.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager
{
    RecyclerView view;

    public LinearLayoutManager(Context context)
    {
    }

    public void scrollToPosition(int position)
    {
        if (view != null) view.setSelection(position);
    }

    /** The first row shown whole, or -1 when no row is laid out. */
    public int findFirstCompletelyVisibleItemPosition()
    {
        if (view == null || view.getChildCount() == 0) return -1;
        int first = view.getFirstVisiblePosition();
        // Only the top edge is checked, unlike the library, which also needs the row's bottom in
        // view.
        return view.getChildAt(0).getTop() < view.getPaddingTop() ? first + 1 : first;
    }
}
