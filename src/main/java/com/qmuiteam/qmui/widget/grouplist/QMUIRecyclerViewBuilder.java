/*
 * Configures a RecyclerView, either given or newly created, and build returns it. Each constructor
 * installs a linear or grid layout manager. setPadding adds uniform item spacing, setAdapter
 * bridges the small Adapter interface into a RecyclerView adapter, and setViewPagerStyle snaps to
 * one item at a time. Sizes passed in are design values converted through AutoUtils, so
 * AutoUtils.setSize must already have run.
 */
package com.qmuiteam.qmui.widget.grouplist;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class QMUIRecyclerViewBuilder {

    private RecyclerView recyclerView;

    public QMUIRecyclerViewBuilder(Context context, boolean isVertical) {
        recyclerView = new RecyclerView(context);
        setOrientation(isVertical);
    }

    public QMUIRecyclerViewBuilder(RecyclerView recyclerView, boolean isVertical) {
        this.recyclerView = recyclerView;
        setOrientation(isVertical);
    }

    public QMUIRecyclerViewBuilder(RecyclerView recyclerView, int spanCount, boolean isVertical) {
        this.recyclerView = recyclerView;
        setGridOrientation(spanCount, isVertical);
    }

    public RecyclerView build() {
        return recyclerView;
    }

    /**
     * set offsets for item views inside the RecyclerView
     *
     * @param leftAndRight   recyclerView左右padding
     * @param topAndBottom   recyclerView上下padding
     * @param betweenOfItems item间隙同时clipToPadding false, 所以padding也减去它的一半
     */
    public void setPadding(final int leftAndRight, final int topAndBottom, final int betweenOfItems) {
        // All three values, including the vertical one, are converted with the width ratio.
        final int leftAndRightFin = AutoUtils.getDisplayWidthValue(leftAndRight);
        final int topAndBottomFin = AutoUtils.getDisplayWidthValue(topAndBottom);
        // Each item gets half the gap on every side, so two neighbours together are separated by
        // the full gap.
        final int betweenOfItemsfin = AutoUtils.getDisplayWidthValue(betweenOfItems) / 2;

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The same offset applies to every item, including those at the edges.
                outRect.set(betweenOfItemsfin, betweenOfItemsfin, betweenOfItemsfin, betweenOfItemsfin);
            }
        });

        // Edge items already carry half a gap of offset, so the padding is reduced by it to keep
        // the visible outer margin at the requested value. For example, padding 20 and gap 16 give
        // padding 12 plus offset 8. Negative results are clamped to 0.
        int paddingTopAndBottom = topAndBottomFin - betweenOfItemsfin;
        int paddingLeftAndRight = leftAndRightFin - betweenOfItemsfin;
        if (paddingTopAndBottom < 0) paddingTopAndBottom = 0;
        if (paddingLeftAndRight < 0) paddingLeftAndRight = 0;
        recyclerView.setPadding(paddingLeftAndRight, paddingTopAndBottom, paddingLeftAndRight, paddingTopAndBottom);
        // With clipping off, items scroll through the padding area instead of being cut off at its
        // edge.
        recyclerView.setClipToPadding(false);
    }

    public QMUIRecyclerViewBuilder setAdapter(final Adapter adapter) {
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(adapter.getItemLayoutId(viewType), parent, false);
                // Each inflated item view is scaled once, at creation. Bound views are reused, so
                // binding does not scale them again.
                AutoUtils.auto(view);
                return adapter.createHolder(view);
            }

            @Override
            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                adapter.onBindView(holder,position);
            }

            @Override
            public int getItemCount() {
                return adapter.getItemCount();
            }
        });
        // Returns the builder so that calls can be chained.
        return this;
    }

    public QMUIRecyclerViewBuilder setViewPagerStyle() {
        // Snaps scrolling so that a single item settles centred, like pages.
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        return this;
    }

    private void setOrientation(boolean isVertical) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), isVertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
    }

    private void setGridOrientation(int spanCount, boolean isVertical) {
        // spanCount gives the number of columns for a vertical grid, or rows for a horizontal one.
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), spanCount, isVertical ? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL, false));
    }

    /**
     * The implementation supplies a layout id for each view type and builds a holder from the
     * inflated, already scaled view. Position-based calls are passed straight through.
     */
    public interface Adapter {
        int getItemViewType(int position);

        int getItemLayoutId(int viewType);

        RecyclerView.ViewHolder createHolder(View view);

        int getItemCount();

        void onBindView(RecyclerView.ViewHolder holder, int position);

    }
}
