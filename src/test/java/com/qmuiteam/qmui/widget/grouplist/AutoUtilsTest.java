/*
 * Checks AutoUtils against Robolectric's default window, whose display width and height are read
 * before each test. The first test declares a design half as wide as the window: horizontal sizes
 * double, vertical ones stay, a square follows its width, and text scales by the ratio of the
 * diagonals. The second checks that the status bar is taken out of the height, and that a zero
 * design width throws without changing the scale set just before.
 */
package com.qmuiteam.qmui.widget.grouplist;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cocos2dx.cpp.AppTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** AutoUtils: scaling a view tree from a design size to the window. */
public class AutoUtilsTest extends AppTestBase {
    private Activity activity;
    private int width, height;

    @Before
    public void window() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Display display = activity.getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
    }

    @Test
    public void viewTreeScalesByWidthHeightAndDiagonal() {
        // The horizontal factor is 2 and the vertical factor is 1.
        AutoUtils.setSize(activity, false, width / 2, height); // the window is twice as wide, as high
        LinearLayout root = new LinearLayout(activity);
        root.setPadding(10, 10, 10, 10);
        TextView text = new TextView(activity);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
        LinearLayout.LayoutParams box = new LinearLayout.LayoutParams(100, 50);
        box.setMargins(1, 2, 3, 4);
        root.addView(text, box);
        View square = new View(activity);
        root.addView(square, new LinearLayout.LayoutParams(40, 40));
        View fill = new View(activity);
        root.addView(fill, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AutoUtils.auto(root);

        // Padding 10 becomes 20 horizontally and stays 10 vertically. The margins 1, 2, 3, 4
        // become 2, 2, 6, 4 in the same way.
        assertEquals(20, root.getPaddingLeft());
        assertEquals(10, root.getPaddingTop());
        assertEquals(200, box.width);
        assertEquals(50, box.height);
        assertEquals(2, box.leftMargin);
        assertEquals(2, box.topMargin);
        assertEquals(6, box.rightMargin);
        assertEquals(4, box.bottomMargin);
        // 40 by 40 becomes 80 by 80, because a square's height takes the width factor.
        assertEquals("a square stays square", 80, square.getLayoutParams().height);
        // The negative MATCH_PARENT and WRAP_CONTENT constants are left unscaled.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fill.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, fill.getLayoutParams().height);
        // Text scales by the diagonal ratio: 10 times hypot(width, height) over hypot(width / 2,
        // height).
        assertEquals(10 * Math.hypot(width, height) / Math.hypot(width / 2, height), text.getTextSize(), 0.01);
    }

    @Test
    public void statusBarIsLeftOutOfTheHeightAndAZeroDesignIsRefused() {
        int statusBar = AutoUtils.getStatusBarHeight(activity);
        assertTrue(statusBar > 0);
        // A 1 by 1 design with the status bar excluded makes one design unit the full width, and
        // the height minus the status bar.
        AutoUtils.setSize(activity, true, 1, 1);
        assertEquals(width, AutoUtils.getDisplayWidthValue(1));
        assertEquals(height - statusBar, AutoUtils.getDisplayHeightValue(1));
        try {
            AutoUtils.setSize(activity, false, 0, 1920);
            fail("a zero design width divides by zero");
        } catch (RuntimeException expected) {
            // The failed call leaves the 1 by 1 scale in place.
            assertEquals(height - statusBar, AutoUtils.getDisplayHeightValue(1));
        }
        // A null view is ignored and nothing is thrown.
        AutoUtils.auto((View) null);
    }
}
