/*
 * Scales the sizes, padding, margins and text sizes of a view tree from a design draft to the
 * current window. setSize must run first: it stores width, height and diagonal ratios in static
 * fields that every later call reads. Before it runs, the ratios are 0 and every scaled value
 * becomes 0. auto walks a view and, recursively, every descendant, rewriting values in place, so
 * running it twice on the same tree scales twice.
 */
package com.qmuiteam.qmui.widget.grouplist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

//
//        屏幕适配核心代码：
//        通过方法setSize(Activity activity, boolean hasStatusBar,int designWidth, int designHeight) 指定设计稿参数
//        然后对View的宽高、padding、margin以及textSize进行自动缩放，不需要动布局文件代码

public class AutoUtils {
    /**
     * Window width divided by design width; used for every horizontal conversion, while radioH
     * serves the vertical ones.
     */
    private static float radioW;
    private static float radioH;
    /**
     * Ratio of the window diagonal to the design diagonal, applied to text so that it follows both
     * axes.
     */
    private static double textPixelsRate;

    /**
     * 通过一个设计参数来适配所有屏幕
     * designWidth     参考设计稿宽
     * designHeight    参考设计稿的非状态栏高
     * hasStatusBar    内容区域是否有状态栏
     */
    public static void setSize(Activity act, boolean hasStatusBar, int designWidth, int designHeight) {
        if (act == null || designWidth < 1 || designHeight < 1) {
            throw new RuntimeException("act " + act + " designWidth " + designWidth + " designHeight " + designHeight);
        }

        Display defaultDisplay = act.getWindowManager().getDefaultDisplay();
        int windowWidth = defaultDisplay.getWidth();
        int windowHeight = defaultDisplay.getHeight();

        // The design height excludes the status bar, so the window height is reduced to match it.
        if (hasStatusBar) {
            windowHeight -= getStatusBarHeight(act);
        }

        radioW = (float) windowWidth / designWidth;
        radioH = (float) windowHeight / designHeight;

        // For example, a 1080x1920 window against a 540x960 design gives a rate of 2.0, the same
        // as each axis ratio when the aspect ratios agree.
        textPixelsRate = Math.sqrt(Math.pow(windowWidth, 2) + Math.pow(windowHeight, 2))
                / Math.sqrt(Math.pow(designWidth, 2) + Math.pow(designHeight, 2));
    }

    public static int getStatusBarHeight(Context ctx) {
        int result = 0;
        try {
            // Looks up the platform dimension by name. If it does not exist, the id is 0 and the
            // result stays 0.
            int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = ctx.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void auto(Activity act) {
        auto(act.getWindow().getDecorView());
    }

    public static void auto(View view) {
        if (view == null) {
            return;
        }

        autoTextSize(view);
        autoSize(view);
        autoPadding(view);
        autoMargin(view);

        // The parent is scaled before its children, each through the same four steps.
        if (view instanceof ViewGroup) {
            auto((ViewGroup) view);
        }
    }

    private static void auto(ViewGroup group) {
        for (int idx = 0, size = group.getChildCount(); idx < size; idx++) {
            final View tempView = group.getChildAt(idx);
            if (tempView != null) {
                auto(tempView);
            }
        }
    }

    public static void autoMargin(View view) {
        // Only layout params that carry margins are scaled. Left and right margins use the width
        // ratio; top and bottom use the height ratio.
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            return;
        }

        layoutParams.leftMargin = getDisplayWidthValue(layoutParams.leftMargin);
        layoutParams.topMargin = getDisplayHeightValue(layoutParams.topMargin);
        layoutParams.rightMargin = getDisplayWidthValue(layoutParams.rightMargin);
        layoutParams.bottomMargin = getDisplayHeightValue(layoutParams.bottomMargin);
    }

    public static void autoPadding(View view) {
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        view.setPadding(getDisplayWidthValue(paddingLeft), getDisplayHeightValue(paddingTop), getDisplayWidthValue(paddingRight), getDisplayHeightValue(paddingBottom));
    }

    public static void autoSize(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        // Equality is checked before width is changed, so a square such as 100x100 stays square by
        // copying the scaled width instead of using radioH. Special negative values such as
        // MATCH_PARENT fail the > 0 checks and are left as they are.
        boolean sameWH = params.width == params.height;
        if (params.width > 0) {
            params.width = getDisplayWidthValue(params.width);
        }
        if (params.height > 0) {
            if (sameWH) {
                params.height = params.width;
            } else {
                params.height = getDisplayHeightValue(params.height);
            }
        }
    }

    public static void autoTextSize(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // getTextSize returns pixels, so the result is set back with COMPLEX_UNIT_PX; for
            // example, 20px at a rate of 1.5 becomes 30px.
            double currentTextSize = textView.getTextSize();
            double result = textPixelsRate * currentTextSize;
            textView.setIncludeFontPadding(false);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) result);
        }
    }

    public static int getDisplayWidthValue(int value) {
        // The cast truncates toward zero, so 15 at a ratio of 1.5 gives 22.5, which becomes 22.
        return (int) (value * radioW);
    }

    public static int getDisplayHeightValue(int value) {
        return (int) (value * radioH);
    }

    public static float getDisplayTextSize(float textSize) {
        return (float) (textPixelsRate * textSize);
    }
}
