// A stand-in for the project's QMUI fork: QMUITopBar, a bar that can get a back button at its
// left.
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;

public class QMUITopBar extends FrameLayout {

    public QMUITopBar(Context context) {
        this(context, null);
    }

    public QMUITopBar(Context context, AttributeSet attrs) {
        // The attributes reach only FrameLayout in this stub, unlike QMUI's top bar, which also
        // reads its own styled attributes from them.
        super(context, attrs);
    }

    /**
     * Adds a 48dp square button with a white back arrow, vertically centred at the left.
     */
    public QMUIAlphaImageButton addLeftBackImageButton() {
        float density = getResources().getDisplayMetrics().density;
        QMUIAlphaImageButton button = new QMUIAlphaImageButton(getContext());
        button.setBackground(null);
        // This stub draws a fixed white chevron in code, unlike QMUI, which loads the back icon as
        // a drawable set by the theme.
        button.setImageDrawable(new BackArrow(density));
        int size = (int) (48 * density + 0.5f);
        addView(button, new LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));
        return button;
    }

    /**
     * A "<" chevron drawn in the middle of its bounds.
     */
    private static class BackArrow extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final float density;

        BackArrow(float density) {
            this.density = density;
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX(), cy = bounds.exactCenterY(), half = 7 * density;
            path.reset();
            path.moveTo(cx + half / 2, cy - half);
            path.lineTo(cx - half / 2, cy);
            path.lineTo(cx + half / 2, cy + half);
            canvas.drawPath(path, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return (int) (24 * density);
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) (24 * density);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
