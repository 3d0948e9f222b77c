/*
 * A text label for one pixel record that hides itself by hit state, level and screen bounds. The
 * static fields are shared by all instances: the highest level seen, the screen offset, the
 * visible rectangle, and one factor that drives both the level cut and the text size.
 */
package com.norvomex.svgpixelnative;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

public class PixelTextView extends AppCompatTextView {
     public int pixelColor;
     public int pixelLabel;
     public int cx,cy,fontSize = 1,level,bHitted;
     /**
      * Highest level of any instance constructed so far; bGone compares against it.
      */
     private static int AllLevel;
     public static int[] screenLocation;
     public static Rect edgeRect;
     public static final int maxFontSize = 60;
     private static final float minLevelFactor = 0.125f;
     private static volatile float factor = 1.0f;
     private static volatile float levelFactor = 1.0f;
     public static final float TranslationRate = 0.001f;
    public PixelTextView(Context context, PixelNumber data) {
        super(context);
        super.setTextColor(Color.BLACK);
        super.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pixelColor = data.pixelColor;
        pixelLabel = data.pixelLabel;
        cx = data.cx;
        cy = data.cy;
        fontSize = level = data.level;
        bHitted = data.bHitted;
        AllLevel = Math.max(level,AllLevel);
        // An int times a float truncates back to an int: level 7 with fontFactor 1.5 gives 10.
        fontSize *= LabelController.fontFactor;
    }
    public void modifyLocation(int screenx,int screeny,boolean bModifySize)
    {
        // Size in px is fontSize divided by levelFactor (floored at 0.125), capped at 60. fontSize
        // 10 with levelFactor 0.25 gives 40; with 0.05 it gives 80, capped to 60.
        if (bModifySize)
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(maxFontSize,(int)(fontSize / Math.max(levelFactor,minLevelFactor))));
        if (bGone(screenx,screeny)){
            super.setVisibility(GONE);return;
        }
        super.setVisibility(VISIBLE);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //宽度和高度设定为WRAP_CONTENT
        //Location放置在计算出的x,y坐标处，设置在params的 topMargin 和 leftMargin 属性中
        textParams.topMargin = screeny - (getMeasuredHeight() / 2);
        textParams.leftMargin = screenx - (getMeasuredWidth() / 2);
        setLayoutParams(textParams);
    }

    /**
     * Hidden if the label was hit, its level is 0, its level is at or below AllLevel times factor,
     * or it lies outside edgeRect once the screen offset is added. For example, AllLevel 8 with
     * factor 0.5 hides levels up to 4.
     */
    boolean bGone(int x,int y)
    {
        return (
            (bHitted == 1) || (level == 0) ||
            (level <= AllLevel * factor) ||
            (!edgeRect.contains(x + screenLocation[0],y + screenLocation[1])));
    }
    // 改变层级筛选参数
    public static void setLevelFactor(float value)
    {
        // abs mirrors negative values; larger values hide more levels and shrink the text.
        levelFactor = factor = Math.abs(value);
    }
    @Override
    protected boolean onSetAlpha(int value) {
        return false;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
