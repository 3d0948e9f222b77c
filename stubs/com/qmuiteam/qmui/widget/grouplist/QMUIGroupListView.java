// A stand-in for the project's QMUI fork: QMUIGroupListView, a vertical list of sections, each a
// title view above a content view. It does not scroll by itself; put it in a ScrollView.
package com.qmuiteam.qmui.widget.grouplist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class QMUIGroupListView extends LinearLayout {

    public QMUIGroupListView(Context context) {
        this(context, null);
    }

    public QMUIGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public static Section newSection(Context context) {
        return new Section();
    }

    public static class Section {
        private View titleView;
        private View customView;
        private int titleLeft;
        private int titleRight;

        public Section setCustomTitleView(View view) {
            titleView = view;
            return this;
        }

        public Section setCustomView(View view) {
            customView = view;
            return this;
        }

        /**
         * Left and right margins of the title in px; works before or after addTo.
         */
        public Section setTitleMargin(int left, int right) {
            titleLeft = left;
            titleRight = right;
            if (titleView != null && titleView.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams params = (MarginLayoutParams) titleView.getLayoutParams();
                params.leftMargin = left;
                params.rightMargin = right;
                titleView.setLayoutParams(params);
            }
            return this;
        }

        /**
         * Appends the title, then the content, each as wide as the list.
         */
        public void addTo(QMUIGroupListView listView) {
            if (titleView != null) {
                listView.addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                setTitleMargin(titleLeft, titleRight);
            }
            if (customView != null) {
                listView.addView(customView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
