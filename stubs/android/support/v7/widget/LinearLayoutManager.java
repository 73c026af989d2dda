// Stand-in for the Android support library's LinearLayoutManager: scrolls and reads the rows of the RecyclerView it is set on.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) recyclerView.scrollToRow(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return (recyclerView == null) ? -1 : recyclerView.firstCompletelyVisibleRow();
    }
}
