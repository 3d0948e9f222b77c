/*
 * Drives a RecyclerView list of colour labels, one row per LabelData entry, and tracks which label
 * the user is painting with. The selection lives in static fields that LabelHolder also reads and
 * writes while binding, so a rebound row shows the selected bitmap and claims selectedHolder. A
 * tap on a row that still has cells moves the selection and reports it to the
 * OnLabelChangeListener. updateStatus is called as each cell of a label is filled; when a label
 * runs out it re-sorts the data, picks the first unfinished label and rebinds the list.
 */
package org.cocos2dx.cpp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.color.by.number.color.ly.number.draw.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.norvomex.svgpixelnative.SvgPixelHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LabelAdapter extends RecyclerView.Adapter<LabelHolder> {
    Context context = null;
    /**
     * Replaced by sortLabelData with unfinished labels first, then finished ones, each group in
     * ascending label order; entries' count fields are decremented in place by updateStatus.
     */
    SvgPixelHelper.LabelData[] labelDatas = null;

    /**
     * Static so LabelHolder.update can compare against it and claim selectedHolder; these outlive
     * any one adapter, which is why clear() resets them.
     */
    public static volatile int selectedlabel = 0;
    public static volatile int selectedPosition = -1;
    static volatile LabelHolder selectedHolder = null;

    /**
     * Decoded by the first adapter constructed and kept for the process; later adapters skip
     * decoding.
     */
    static Bitmap selected = null;
    static Bitmap unSelected = null;
    
    private OnLabelChangeListener onLabelChangeListener;

    /**
     * Sum of every entry's totals at construction, the denominator of getProgressOfAll; it is not
     * recomputed later.
     */
    final int totalCounts;

    public LabelAdapter(Context context, SvgPixelHelper.LabelData[] labelDatas) {
        this.context = context;
        this.labelDatas = labelDatas;
        int total = 0;
        for (int i = 0; i < labelDatas.length; i++) {
            total += labelDatas[i].totals;
        }
        totalCounts = total;

        // Sorts labelDatas and picks the first unfinished label before any row is bound, so the
        // first bind already highlights it.
        selectedlabel = getNextLabel();
        if (selected == null) {
            selected = BitmapFactory.decodeResource(context.getResources(), R.drawable.color_select);
        }
        if (unSelected == null) {
            unSelected = BitmapFactory.decodeResource(context.getResources(), R.drawable.color_bg);
        }
    }

    /**
     * Sorts, then returns the label of the first entry with count above zero and stores its index
     * in selectedPosition. Since unfinished entries sort first, this is the smallest unfinished
     * label: labels 3 (count 0), 1 (count 5) and 2 (count 2) sort to 1, 2, 3 and yield 1 at
     * position 0. With nothing left it returns 0 and leaves selectedPosition unchanged; the caller
     * overwrites the -1 set here with the return value.
     */
    private int getNextLabel() {
        sortLabelData();
        selectedlabel = -1;
        short nextLabel = 0;
        for (int i = 0; i < labelDatas.length; i++) {
            if (labelDatas[i].count > 0) {
                nextLabel = (short) labelDatas[i].label;
                selectedPosition = i;
                break;
            }
        }
        return nextLabel;
    }

    /**
     * Inflates one row and wires its views into the holder; every new row starts with the
     * unselected bitmap, and update() swaps it during binding when the row holds the selected
     * label.
     */
    @NonNull
    @Override
    public LabelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_label, parent, false);
        final LabelHolder holder = new LabelHolder(view);
        holder.layoutRoot = view.findViewById(R.id.label_root);
        holder.viewProgress = view.findViewById(R.id.selected_label_icon);
        holder.iconView = view.findViewById(R.id.selected_label_progress);
        holder.iconView.setImageBitmap(unSelected);
        holder.completeView = view.findViewById(R.id.completed_label_icon);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull LabelHolder holder, final int position) {
        // update() copies label, count and totals into the holder and may claim selectedHolder;
        // updateStatus() then redraws the text and donut progress from those copies.
        holder.update(labelDatas[position], position);
        holder.updateStatus();
        holder.layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finished labels can't be selected.
                if (holder.count <= 0) return;
                // Reverts the previous selected row's icon before this row takes the selected
                // bitmap.
                cancelCurrentSelected();
                holder.iconView.setImageBitmap(selected);
                selectedlabel = holder.label;
                // position is the binding position captured by this listener; notifyDataSetChanged
                // after a re-sort rebinds every row and so installs listeners with the new
                // positions.
                selectedPosition = position;
                selectedHolder = holder;
                if (null != onLabelChangeListener) {
                    onLabelChangeListener.onLabelChanged(holder.label, selectedPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return labelDatas == null ? 0 : labelDatas.length;
    }

    /**
     * Records one filled cell of label: decrements that entry's count and, if the selected holder
     * shows that label, its copy too, then refreshes that row. When the entry reaches zero the
     * next unfinished label is chosen, the listener hears of it and the whole list is rebound. For
     * example, a label with count 1 drops to 0, updated becomes true, and the selection moves to
     * the lowest remaining label.
     */
    public void updateStatus(int label) {
        boolean updated = false;
        for (int i = 0; i < labelDatas.length; i++) {
            if (labelDatas[i].label == label) {
                labelDatas[i].count--;
                if (labelDatas[i].count <= 0) updated = true;
                break;
            }
        }
        if (selectedHolder != null) {
            if (selectedHolder.label == label) {
                selectedHolder.count--;
                selectedHolder.updateStatus();
            }
            // Checked even when the selected holder shows another label, so a selected row already
            // at zero is marked complete and dropped from the selection.
            if (selectedHolder.count <= 0) {
                selectedHolder.completed();
                selectedHolder = null;
            }
        }
        if (updated) {
            // selectedlabel becomes 0 when every label is finished.
            selectedlabel = getNextLabel();
            if (null != onLabelChangeListener) {
                onLabelChangeListener.onLabelChanged(selectedlabel, selectedPosition);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Reports the current selection at once so the caller can sync with the label chosen in the
     * constructor; skipped when every label is finished.
     */
    public void setOnLabelChangeListener(OnLabelChangeListener onLabelChangeListener) {
        this.onLabelChangeListener = onLabelChangeListener;
        if (null != this.onLabelChangeListener && !isCompleted()) {
            this.onLabelChangeListener.onLabelChanged(selectedlabel, selectedPosition);
        }
    }

    /**
     * A null array gives false, while an empty array has no unfinished entry and gives true.
     */
    public boolean isCompleted() {
        if (labelDatas == null) return false;
        for (int i = 0; i < labelDatas.length; i++) {
            if (labelDatas[i].count > 0) return false;
        }
        return true;
    }

    /**
     * Percentage of cells filled across all labels, truncated: with totalCounts 200 and 50 cells
     * remaining, (1 - 50/200) * 100 gives 75. Counts at or below zero add nothing, no remaining
     * cells give 100, and a zero total gives 0 instead of dividing by zero.
     */
    public int getProgressOfAll() {
        int restCount = 0;
        for (int i = 0; i < labelDatas.length; i++) {
            if (labelDatas[i].count > 0) {
                restCount += labelDatas[i].count;
            }
        }
        if (restCount == 0) {
            return 100;
        }
        if (totalCounts == 0) return 0;
        return (int) ((1 - 1.0f * restCount / totalCounts) * 100.0f);
    }

    /**
     * Resets the static selection so a later adapter or holder doesn't pick up a stale row; data
     * and bitmaps are left alone.
     */
    public void clear() {
        selectedHolder = null;
        selectedlabel = 0;
        selectedPosition = -1;
    }

    void cancelCurrentSelected() {
        if (selectedHolder != null) {
            selectedHolder.iconView.setImageBitmap(unSelected);
        }
    }

    /**
     * Entries with count at or below zero go after the others, and each group is sorted by
     * ascending label.
     */
    void sortLabelData() {
        List<SvgPixelHelper.LabelData> unfinished = new ArrayList<>();
        List<SvgPixelHelper.LabelData> finished = new ArrayList<>();
        for (int i = 0; i < labelDatas.length; i++) {
            if (labelDatas[i].count <= 0) {
                finished.add(labelDatas[i]);
            } else {
                unfinished.add(labelDatas[i]);
            }
        }

        Comparator<SvgPixelHelper.LabelData> comparator = new Comparator<SvgPixelHelper.LabelData>() {
            @Override
            public int compare(SvgPixelHelper.LabelData o1, SvgPixelHelper.LabelData o2) {
                return Integer.valueOf(o1.label).compareTo(Integer.valueOf(o2.label));
            }
        };

        Collections.sort(unfinished, comparator);
        Collections.sort(finished, comparator);

        unfinished.addAll(finished);
        // The list holds exactly as many elements as labelDatas, so toArray writes the new order
        // back into that same array.
        labelDatas = unfinished.toArray(labelDatas);
    }

    /**
     * Called with the new label and its adapter position on a tap, when a finished label moves the
     * selection, and when a listener is registered.
     */
    public interface OnLabelChangeListener {
        void onLabelChanged(int label, int position);
    }
}
