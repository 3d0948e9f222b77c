// A stand-in for the DonutProgress widget (com.github.lzyzsd:circleprogress): a ring filled
// clockwise from the top by the progress percent, with a text in its middle. The colour given to
// setBackgroundColor fills the disc inside the ring instead of the whole rectangle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private static final int FINISHED_COLOR = 0xFF4CAF50;
    private static final int UNFINISHED_COLOR = 0xFFDDDDDD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress = 0;
    private String text = "";
    private int innerColor = Color.TRANSPARENT;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Percent, clamped to 0..100.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        innerColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        float stroke = Math.max(2f, size * 0.1f);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2f;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(innerColor);
        canvas.drawCircle(cx, cy, radius - stroke / 2f, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(UNFINISHED_COLOR);
        canvas.drawArc(ring, -90 + progress * 3.6f, 360 - progress * 3.6f, false, paint);
        paint.setColor(FINISHED_COLOR);
        canvas.drawArc(ring, -90, progress * 3.6f, false, paint);

        // The library draws this text in its own settable text colour; this stub has no text
        // colour of its own and chooses black or white from the inner fill.
        if (!text.isEmpty()) {
            // Black text on light fills, white on dark ones.
            int luminance = (Color.red(innerColor) * 299 + Color.green(innerColor) * 587 + Color.blue(innerColor) * 114) / 1000;
            boolean light = Color.alpha(innerColor) < 128 || luminance > 150;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(light ? Color.BLACK : Color.WHITE);
            paint.setTextSize(size * 0.35f);
            canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }
}
