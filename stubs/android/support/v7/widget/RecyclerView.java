// A small stand-in for the support-library class of this name (no registry serves android.support
// here), written from the app's callers. It is a plain vertical list built on the framework's
// ScrollView and LinearLayout: every row is created and bound through the Adapter.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    /** Holds the rows, top to bottom; row i is child i. */
    final LinearLayout list;
    private final List<ViewHolder> holders = new ArrayList<>();
    private boolean hasFixedSize;
    private LayoutManager layoutManager;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Recorded only; the list always measures its rows. */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // A null manager throws here, unlike the support library, which accepts null.
        layoutManager.recyclerView = this;
    }

    /** Replaces the rows with those of the new adapter. */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        // A null adapter throws here, unlike the support library, which accepts null and clears
        // the list.
        adapter.recyclerView = this;
        list.removeAllViews();
        holders.clear();
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Makes the rows match the adapter: a holder for each position (an existing one is kept when
     * its view type still fits) and every row bound again.
     */
    @SuppressWarnings("unchecked")
    void rebuild() {
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int viewType = adapter.getItemViewType(i);
            ViewHolder holder = i < holders.size() ? holders.get(i) : null;
            if (holder == null || holder.viewType != viewType) {
                if (holder != null) {
                    list.removeViewAt(i);
                    holders.remove(i);
                }
                holder = adapter.onCreateViewHolder(this, viewType);
                holder.viewType = viewType;
                holders.add(i, holder);
                list.addView(holder.itemView, i);
            }
            adapter.onBindViewHolder(holder, i);
        }
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            list.removeViewAt(list.getChildCount() - 1);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Rebuilds and rebinds the rows of the list this adapter is set on. */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        /** The list this manager is set on. */
        RecyclerView recyclerView;
    }
}
