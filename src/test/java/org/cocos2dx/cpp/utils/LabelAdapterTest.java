/*
 * Builds a LabelAdapter from three colours and checks what it reports: the order of labelDatas
 * (read directly), which entry goes to the change listener as the selection, and getProgressOfAll,
 * which is a percent of all items done, rounded down.
 */
package org.cocos2dx.cpp.utils;

import com.norvomex.svgpixelnative.SvgPixelHelper;

import org.cocos2dx.cpp.AppTestBase;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The colour list: order, the next colour, progress. */
public class LabelAdapterTest extends AppTestBase {
    private static SvgPixelHelper.LabelData colour(int label, int count, int totals) {
        SvgPixelHelper.LabelData data = new SvgPixelHelper.LabelData();
        data.label = (short) label;
        data.count = (short) count;
        data.totals = (short) totals;
        return data;
    }

    private static List<Integer> order(LabelAdapter adapter) {
        List<Integer> labels = new ArrayList<>();
        for (SvgPixelHelper.LabelData data : adapter.labelDatas) {
            labels.add((int) data.label);
        }
        return labels;
    }

    @Test
    public void finishedColoursGoLastAndTheNextIsSelected() {
        LabelAdapter adapter = new LabelAdapter(app, new SvgPixelHelper.LabelData[]{colour(3, 2, 4), colour(1, 0, 2), colour(2, 1, 2)});
        List<Integer> selected = new ArrayList<>();
        // Packs each selection into one number, label*10+position, so one list records both; this
        // only works while positions stay below 10.
        adapter.setOnLabelChangeListener((label, position) -> selected.add(label * 10 + position));
        assertEquals(Arrays.asList(2, 3, 1), order(adapter));
        assertEquals(Arrays.asList(20), selected); // label 2 at position 0
        // 5 of 8 done is 62.5, expected as 62.
        assertEquals(62, adapter.getProgressOfAll()); // 3 of 8 left

        // Label 2 has one item left, so one call is expected to finish it. It then moves to the
        // end, label 3 becomes the selection at position 0 (30), and 6 of 8 done gives 75.
        adapter.updateStatus(2);
        assertEquals(Arrays.asList(3, 1, 2), order(adapter));
        assertEquals(Arrays.asList(20, 30), selected);
        assertEquals(75, adapter.getProgressOfAll());

        // Label 3 had two items left, so two calls finish it, and with it every colour.
        adapter.updateStatus(3);
        adapter.updateStatus(3);
        assertTrue(adapter.isCompleted());
        assertEquals(100, adapter.getProgressOfAll());
    }
}
