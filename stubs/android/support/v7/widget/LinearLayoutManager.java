// A small stand-in for the support-library class of this name (no registry serves android.support
// here), written from the app's callers. It reads and sets the scroll position of the stand-in
// RecyclerView's vertical list.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /**
     * The first row whose whole height lies within the visible part of the list, or NO_POSITION
     * when none does or the list is not laid out yet.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView view = recyclerView;
        if (view == null || !view.isLaidOut()) {
            return RecyclerView.NO_POSITION;
        }
        int windowTop = view.getScrollY() + view.getPaddingTop();
        int windowBottom = view.getScrollY() + view.getHeight() - view.getPaddingBottom();
        for (int i = 0; i < view.list.getChildCount(); i++) {
            View row = view.list.getChildAt(i);
            int top = view.list.getTop() + row.getTop();
            int bottom = view.list.getTop() + row.getBottom();
            if (top >= windowTop && bottom <= windowBottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Scrolls so that the row is at the top, after the first layout if there was none yet. */
    public void scrollToPosition(final int position) {
        final RecyclerView view = recyclerView;
        if (view == null) {
            return;
        }
        if (view.isLaidOut()) {
            scrollRowToTop(view, position);
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    scrollRowToTop(view, position);
                }
            });
        }
    }

    private static void scrollRowToTop(RecyclerView view, int position) {
        View row = view.list.getChildAt(position);
        if (row != null) {
            view.scrollTo(0, view.list.getTop() + row.getTop() - view.getPaddingTop());
        }
    }
}
