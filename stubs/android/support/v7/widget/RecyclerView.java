// Stand-in for the Android support library's RecyclerView: a vertical scrolling list holding one view per adapter row (no recycling).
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
 * Unlike the library's RecyclerView, which extends ViewGroup and creates views only for rows near
 * the screen, this stub is a ScrollView holding a view for every adapter row.
 */
public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private int pendingScrollPosition = -1;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Every row is laid out at once, so the size hint changes nothing here.
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) layoutManager.recyclerView = null;
        layoutManager = layout;
        if (layout != null) layout.recyclerView = this;
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) this.adapter.attach(null);
        rows.removeAllViews();
        this.adapter = adapter;
        if (adapter != null) adapter.attach(rows);
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** Puts the row at the top, at once when laid out, otherwise at the next layout. */
    void scrollToRow(int position) {
        pendingScrollPosition = position;
        if (isLaidOut() && !isLayoutRequested()) {
            applyPendingScroll();
        } else {
            requestLayout();
        }
    }

    int firstCompletelyVisibleRow() {
        int top = getScrollY() + getPaddingTop() - rows.getTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom() - rows.getTop();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) return i;
        }
        return -1;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyPendingScroll();
    }

    private void applyPendingScroll() {
        if (pendingScrollPosition < 0 || rows.getChildCount() == 0) return;
        if (pendingScrollPosition < rows.getChildCount()) {
            scrollTo(0, rows.getTop() + rows.getChildAt(pendingScrollPosition).getTop() - getPaddingTop());
        }
        pendingScrollPosition = -1;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<VH> holders = new ArrayList<>();
        private LinearLayout rows;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Rebinds every row at once here, whereas the library only marks the data as changed and
         * rebinds on the next layout pass.
         */
        public final void notifyDataSetChanged() {
            if (rows != null) bindRows();
        }

        private void attach(LinearLayout rows) {
            for (VH holder : holders) holder.position = -1;
            holders.clear();
            this.rows = rows;
            if (rows != null) bindRows();
        }

        // Binds each row to its view, creating views for new rows and dropping those past the end.
        private void bindRows() {
            int count = getItemCount();
            for (int i = 0; i < count; i++) {
                if (i == holders.size()) {
                    // The view type is always 0 in this stub, while the library passes
                    // getItemViewType(position).
                    VH holder = onCreateViewHolder(rows, 0);
                    holders.add(holder);
                    rows.addView(holder.itemView);
                }
                VH holder = holders.get(i);
                holder.position = i;
                onBindViewHolder(holder, i);
            }
            while (holders.size() > count) {
                holders.remove(holders.size() - 1).position = -1;
                rows.removeViewAt(rows.getChildCount() - 1);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
