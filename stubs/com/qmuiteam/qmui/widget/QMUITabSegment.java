// A stand-in for the project's QMUI fork: QMUITabSegment, a row of text (and icon) tabs with an
// indicator under the selected one, optionally linked to a ViewPager.
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class QMUITabSegment extends HorizontalScrollView {
    /**
     * Mode 0 lets tabs keep their own width and scroll; mode 1 (the default) shares the width
     * equally.
     */
    private static final int MODE_SCROLLABLE = 0;
    private static final int MODE_FIXED = 1;
    private static final int NORMAL_COLOR = 0xFF666666;

    private final LinearLayout row;
    private final List<Tab> tabs = new ArrayList<>();
    private int mode = MODE_FIXED;
    private int itemSpace = 0;
    private int selectedColor = 0xFF2196F3;
    private boolean hasIndicator = true;
    private int selected = -1;
    private ViewPager viewPager;
    /**
     * The library also moves its indicator along while a page is being dragged; this stub reacts
     * only once a page is selected, so the indicator jumps to the new tab.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public QMUITabSegment(Context context) {
        this(context, null);
    }

    public QMUITabSegment(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public QMUITabSegment addTab(final Tab tab) {
        tab.view = new TabView(getContext());
        tab.view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tabs.indexOf(tab));
            }
        });
        tabs.add(tab);
        row.addView(tab.view);
        layoutTabs();
        if (selected < 0) {
            selectTab(0);
        } else {
            applyState(tab, false);
        }
        return this;
    }

    public void setMode(int mode) {
        this.mode = mode;
        layoutTabs();
    }

    public void setItemSpaceInScrollMode(int space) {
        itemSpace = space;
        layoutTabs();
    }

    /**
     * Text and indicator colour of the selected tab, for tabs without their own colours.
     */
    public void setDefaultSelectedColor(int color) {
        selectedColor = color;
        refresh();
    }

    public void setHasIndicator(boolean hasIndicator) {
        this.hasIndicator = hasIndicator;
        refresh();
    }

    /**
     * Marks the tab and, when linked, shows its page. Out-of-range indices are ignored.
     */
    public void selectTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        selected = index;
        refresh();
        if (viewPager != null && viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index);
        }
        final View tabView = tabs.get(index).view;
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(Math.max(0, tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2), 0);
            }
        });
    }

    /**
     * Links tabs and pages both ways. With useAdapterTitle the tabs are rebuilt from the adapter's
     * page titles; otherwise the tabs already added stay, one per page.
     */
    public void setupWithViewPager(ViewPager pager, boolean useAdapterTitle) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        if (pager == null) return;
        PagerAdapter adapter = pager.getAdapter();
        // The library also watches the adapter and rebuilds the tabs when its data changes; this
        // stub reads the titles only here, so later adapter changes leave the tabs as they are.
        if (useAdapterTitle && adapter != null) {
            tabs.clear();
            row.removeAllViews();
            selected = -1;
            for (int i = 0; i < adapter.getCount(); i++) {
                addTab(new Tab(String.valueOf(adapter.getPageTitle(i))));
            }
        }
        pager.addOnPageChangeListener(pageListener);
        selectTab(pager.getCurrentItem());
    }

    private void layoutTabs() {
        for (int i = 0; i < tabs.size(); i++) {
            LinearLayout.LayoutParams params;
            if (mode == MODE_SCROLLABLE) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.leftMargin = i == 0 ? 0 : itemSpace;
            } else {
                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            }
            tabs.get(i).view.setLayoutParams(params);
        }
    }

    private void refresh() {
        for (int i = 0; i < tabs.size(); i++) {
            applyState(tabs.get(i), i == selected);
        }
    }

    private void applyState(Tab tab, boolean on) {
        int color = on ? (tab.hasColors ? tab.selectedColor : selectedColor) : tab.normalColor;
        TextView view = tab.view;
        view.setText(tab.text);
        view.setTextColor(color);
        if (tab.textSize > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, tab.textSize);
        }
        Drawable icon = on && tab.selectedIcon != null ? tab.selectedIcon : tab.normalIcon;
        if (icon != null && tab.tintIcon) {
            icon = icon.mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        view.setSelected(on);
        view.invalidate();
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * One tab's label; draws the indicator along its bottom edge while selected.
     */
    private class TabView extends TextView {
        private final Paint paint = new Paint();

        TabView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setSingleLine();
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            setPadding(dp(8), dp(10), dp(8), dp(10));
            setCompoundDrawablePadding(dp(4));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (hasIndicator && isSelected()) {
                paint.setColor(getCurrentTextColor());
                canvas.drawRect(getScrollX(), getHeight() - dp(2), getScrollX() + getWidth(), getHeight(), paint);
            }
        }
    }

    public static class Tab {
        private final Drawable normalIcon;
        private final Drawable selectedIcon;
        private final CharSequence text;
        private final boolean tintIcon;
        private int normalColor = NORMAL_COLOR;
        private int selectedColor;
        private boolean hasColors;
        private int textSize;
        private TextView view;

        public Tab(String text) {
            this(null, null, text, false);
        }

        /**
         * selectedIcon replaces normalIcon while selected; tintIcon paints the icon in the current
         * text colour.
         */
        public Tab(Drawable normalIcon, Drawable selectedIcon, String text, boolean tintIcon) {
            this.normalIcon = normalIcon;
            this.selectedIcon = selectedIcon;
            this.text = text;
            this.tintIcon = tintIcon;
        }

        public void setTextColor(int normalColor, int selectedColor) {
            this.normalColor = normalColor;
            this.selectedColor = selectedColor;
            hasColors = true;
        }

        /**
         * In px.
         */
        public void setTextSize(int size) {
            textSize = size;
        }
    }
}
