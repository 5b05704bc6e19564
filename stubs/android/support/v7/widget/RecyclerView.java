// Stand-in for recyclerview-v7's RecyclerView (not served by any registry here): a vertical
// ScrollView whose rows are real child views, one per adapter item, bound through the adapter.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling list with one row per adapter item. Rows are kept in a vertical LinearLayout and are
 * rebound (reusing each row's holder when its view type is unchanged) on notifyDataSetChanged.
 */
public class RecyclerView extends ScrollView {
    final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private int pendingScrollPosition = -1;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = createRows(context);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rows = createRows(context);
    }

    private LinearLayout createRows(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return layout;
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null)
            this.adapter.recyclerView = null;
        for (ViewHolder holder : holders)
            holder.position = -1;
        holders.clear();
        rows.removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
            bindRows(adapter);
        }
    }

    /** Same as setAdapter here: the old rows are always removed, so the flag changes nothing. */
    public void swapAdapter(Adapter<?> adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // A null manager throws here, unlike the library, which accepts null.
        layoutManager.recyclerView = this;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /** The rows are measured as ordinary children, so the hint changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Creates or rebinds one row per item and drops the rows past the item count. */
    @SuppressWarnings("unchecked")
    private <VH extends ViewHolder> void bindRows(Adapter<VH> adapter) {
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder old = i < holders.size() ? holders.get(i) : null;
            VH holder;
            if (old != null && old.viewType == type) {
                holder = (VH) old;
            } else {
                holder = adapter.onCreateViewHolder(this, type);
                holder.viewType = type;
                if (old != null) {
                    old.position = -1;
                    rows.removeViewAt(i);
                    holders.set(i, holder);
                } else {
                    holders.add(holder);
                }
                rows.addView(holder.itemView, i);
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        while (holders.size() > count) {
            holders.remove(holders.size() - 1).position = -1;
            rows.removeViewAt(holders.size());
        }
    }

    /** Scrolls the row to the top on the next layout, when the rows have their positions. */
    void scrollToRow(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition >= 0 && pendingScrollPosition < rows.getChildCount())
            scrollTo(0, rows.getTop() + rows.getChildAt(pendingScrollPosition).getTop());
        pendingScrollPosition = -1;
    }

    /** Supplies the rows and binds the items into them. */
    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null)
                recyclerView.bindRows(this);
        }
    }

    /** One row's view and the item position it is bound to. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The bound item's position, or -1 when the row is not in the list. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Positions the rows; see LinearLayoutManager. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
