// A stand-in for the project's QMUI fork: QMUIEmptyView, a frame that can show a loading spinner
// or a custom placeholder view over its content.
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class QMUIEmptyView extends FrameLayout {
    private ProgressBar loading;
    private View customView;

    public QMUIEmptyView(Context context) {
        this(context, null);
    }

    public QMUIEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the view visible, with the spinner when loading is true.
     */
    public void show(boolean loading) {
        if (loading && this.loading == null) {
            this.loading = new ProgressBar(getContext());
            addView(this.loading, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        if (this.loading != null) {
            this.loading.setVisibility(loading ? VISIBLE : GONE);
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        if (loading != null) {
            loading.setVisibility(GONE);
        }
        setVisibility(GONE);
    }

    /**
     * Replaces any earlier custom view; the new one is centred on top of the other children and
     * keeps its own width and height.
     */
    public void showCustomView(View view) {
        hideCustomView();
        customView = view;
        ViewGroup.LayoutParams old = view.getLayoutParams();
        LayoutParams params = old instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) old)
                : old != null ? new LayoutParams(old)
                : new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(view, params);
        setVisibility(VISIBLE);
    }

    public void hideCustomView() {
        if (customView != null) {
            removeView(customView);
            customView = null;
        }
    }
}
