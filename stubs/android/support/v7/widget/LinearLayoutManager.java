// Stand-in for recyclerview-v7's LinearLayoutManager (not served by any registry here): scrolling
// and visibility queries over the RecyclerView stand-in's vertical rows.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Vertical layout of a RecyclerView's rows. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Dropped before attachment; the library keeps it for the next layout.
        if (recyclerView != null)
            recyclerView.scrollToRow(position);
    }

    /** The first row shown whole in the visible area, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null)
            return -1;
        int top = recyclerView.getScrollY() - recyclerView.rows.getTop();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom)
                return i;
        }
        return -1;
    }
}
