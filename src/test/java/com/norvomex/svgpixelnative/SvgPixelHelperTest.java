/*
 * Drives SvgPixelHelper on a 3 by 2 picture drawn in a 300 px GPUImageView. open parses an SVG and
 * waits for onParseEnd; tap sends one ACTION_DOWN and returns the label that onTouchEnd reported.
 * The tests check that painting lowers the counts, that serializationOfSvg reloads with the same
 * progress, and that empty or truncated SVG yields no labels. Where a test opens a second helper,
 * it first calls unInitInstance.
 */
package com.norvomex.svgpixelnative;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.cocos2dx.cpp.AppTestBase;
import org.junit.Test;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The native library through SvgPixelHelper, as the colouring screen drives it. */
public class SvgPixelHelperTest extends AppTestBase {
    /** 3 x 2 cells: red regions 1 (two cells) and 3 are label 1, green region 2 is label 2; cell (1, 1) is empty. */
    private static final String PICTURE = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"3\" height=\"2\" viewBox=\"0 0 3 2\">"
            + "<rect x=\"0\" y=\"0\" width=\"2\" height=\"1\" fill=\"#ff0000\"/>"
            + "<rect x=\"2\" y=\"0\" width=\"1\" height=\"2\" fill=\"#00ff00\"/>"
            + "<rect x=\"0\" y=\"1\" width=\"1\" height=\"1\" fill=\"#ff0000\"/></svg>";
    private static final int SIZE = 300;

    private GPUImageView view;
    /**
     * Volatile so that waitFor, polling for a non-null value, sees the array written in
     * onParseEnd.
     */
    private volatile SvgPixelHelper.LabelData[] labels;
    /**
     * tap resets this to -1 and reads it right after dispatching the event, so the tests rely on
     * onTouchEnd being called during dispatch.
     */
    private int touched;

    private SvgPixelHelper open(String svg) throws InterruptedException {
        view = new GPUImageView(app);
        view.setLayoutParams(new FrameLayout.LayoutParams(SIZE, SIZE));
        labels = null;
        SvgPixelHelper helper = SvgPixelHelper.initInstance(view, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), new SvgPixelHelper.HelpListener() {
            @Override
            public void onParseEnd(SvgPixelHelper.LabelData[] parsed) {
                labels = parsed;
            }

            @Override
            public void onTouchEnd(boolean hit, int label) {
                touched = label;
            }

            @Override
            public void onMultiTouchsMoved(int[] id, float[] x, float[] y) {
            }
        });
        helper.parseSvgString(svg.getBytes());
        waitFor(() -> labels != null);
        return helper;
    }

    /** Touches the cell at column, row; answers the label painted, 0 for none. */
    private int tap(float column, float row) {
        touched = -1;
        // A cell position scales to pixels, so (2.5, 0.5) becomes x 250, y 75 and (3.5, 0.5)
        // becomes x 350, outside the 300 px view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, column / 3 * SIZE, row / 2 * SIZE, 0));
        return touched;
    }

    @Test
    public void paintingARegionOfTheCurrentLabelCountsItDown() throws Exception {
        SvgPixelHelper helper = open(PICTURE);
        helper.currentColorLabel(1);
        assertEquals(0, tap(2.5f, 0.5f)); // label 2
        assertEquals(0, tap(1.5f, 1.5f)); // no region
        assertEquals(0, tap(3.5f, 0.5f)); // outside the picture
        assertEquals(1, tap(0.5f, 0.5f));
        assertEquals(0, tap(1.5f, 0.5f)); // the same region again
        // The counts are the regions still to paint for each label: label 1 went from 2 to 1, and
        // label 2 stays at 1.
        assertArrayEquals(new short[]{1, 1}, helper.nativeGetLabelCount(helper.nativeObj));
        PixelNumber[] numbers = helper.getStatusOfPixelNumber(helper.nativeObj);
        // Numbers are indexed by region minus one: index 0 is the painted region 1, and index 2 is
        // the untouched region 3.
        assertEquals(1, numbers[0].bHitted);
        assertEquals(0, numbers[2].bHitted);
    }

    @Test
    public void savedPictureReloadsWithTheSameCounts() throws Exception {
        SvgPixelHelper helper = open(PICTURE);
        helper.currentColorLabel(1);
        tap(0.5f, 1.5f); // region 3
        String saved = helper.serializationOfSvg();
        SvgPixelHelper.unInitInstance();
        helper = open(saved);
        // After reloading, label 1 still has 1 of its 2 regions left, and its red 255 comes from
        // #ff0000.
        assertEquals(2, labels.length);
        assertEquals(1, labels[0].count);
        assertEquals(2, labels[0].totals);
        assertEquals(255, labels[0].red);
        assertEquals(1, labels[1].count);
        // Region 3, painted before saving, is still marked painted after the reload.
        assertEquals(1, helper.getStatusOfPixelNumber(helper.nativeObj)[2].bHitted);
    }

    @Test
    public void emptyOrBrokenPictureHasNoLabels() throws Exception {
        // An empty string and an SVG cut off in the middle of an attribute.
        for (String text : new String[]{"", "<svg width=\"2\" height=\"2\"><rect x=\"0\" y="}) {
            SvgPixelHelper helper = open(text);
            assertEquals(0, labels.length);
            helper.currentColorLabel(1);
            // With no labels there is no region whose centre could be returned.
            assertNull(helper.getLabelCenter());
            assertEquals(0, tap(0.5f, 0.5f));
            SvgPixelHelper.unInitInstance();
        }
    }
}
