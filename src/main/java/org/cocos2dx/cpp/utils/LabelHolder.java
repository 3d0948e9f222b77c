/*
 * Holds one label row's views plus a copy of its label, remaining count and total, which
 * LabelAdapter changes directly. update() fills the copies from a LabelData and sets the colour,
 * the selection bitmap and either the number or the completed mark; updateStatus() redraws the
 * number and donut progress from the copies, so callers change count first and then call it.
 */
package org.cocos2dx.cpp.utils;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.norvomex.svgpixelnative.SvgPixelHelper;

public class LabelHolder extends RecyclerView.ViewHolder {
    public volatile int label = 0;
    public volatile int count = 0;
    /**
     * Starts at 1 so getProgress has a nonzero divisor before update() runs.
     */
    public volatile int totalCounts = 1;

    FrameLayout layoutRoot;
    DonutProgress viewProgress;
    ImageView iconView;
    ImageView completeView;

    public LabelHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void update(SvgPixelHelper.LabelData data, int position) {
        label = data.label;
        count = data.count;
        totalCounts = data.totals;

        viewProgress.setBackgroundColor(Color.argb(255, data.red, data.green, data.blue));
        // Claims the static selectedHolder when this row shows the selected label, so a rebind
        // keeps the selection tied to the visible row.
        if (label == LabelAdapter.selectedlabel) {
            iconView.setImageBitmap(LabelAdapter.selected);
            LabelAdapter.selectedHolder = this;
        } else {
            iconView.setImageBitmap(LabelAdapter.unSelected);
        }
        // A finished label shows the completed icon instead of its number and skips the rest.
        if (count <= 0) {
            completed();
            return;
        }

        viewProgress.setText(String.valueOf(label));
        completeView.setVisibility(View.INVISIBLE);
    }

    void completed() {
        viewProgress.setText("");
        completeView.setVisibility(View.VISIBLE);
    }

    /**
     * Percent done from the holder's copies, truncated: count 3 of totals 12 gives (1 - 0.25) *
     * 100 = 75; a count of zero or less gives 100.
     */
    int getProgress() {
        if (count <= 0)
            return 100;
        return (int) ((1 - 1.0f * count / totalCounts) * 100.0f);
    }

    public void updateStatus() {
        String labelText = String.valueOf(label);
        if (count <= 0) {
            viewProgress.setText("");
        } else {
            viewProgress.setText(labelText);
        }
        viewProgress.setProgress(getProgress());
    }
}
