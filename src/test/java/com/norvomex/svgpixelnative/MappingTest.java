/*
 * Checks when PixelTextView hides a number and how TouchHistory reads two pointers. The first test
 * uses reflection to set the process-wide AllLevel to 0, and in finally it restores AllLevel and
 * resets the level factor to 1, so the static state other tests see is unchanged.
 */
package com.norvomex.svgpixelnative;

import android.graphics.Rect;

import org.cocos2dx.cpp.AppTestBase;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Where the numbers over the picture show, and how two fingers are read. */
public class MappingTest extends AppTestBase {
    private PixelTextView number(int level, int hit) {
        PixelNumber data = new PixelNumber();
        data.level = level;
        data.bHitted = hit;
        return new PixelTextView(app, data);
    }

    @Test
    public void numberHidesWhenPaintedTooSmallOrOffTheView() throws Exception {
        Field all = PixelTextView.class.getDeclaredField("AllLevel"); // the largest level so far, process-wide
        all.setAccessible(true);
        int before = all.getInt(null);
        all.setInt(null, 0);
        try {
            PixelTextView big = number(40, 0), small = number(10, 0), painted = number(40, 1);
            PixelTextView.screenLocation = new int[]{0, 100};
            PixelTextView.edgeRect = new Rect(0, 100, 300, 400);
            PixelTextView.setLevelFactor(0.25f); // numbers of level 10 and less hide
            assertFalse(big.bGone(150, 150));
            assertTrue(small.bGone(150, 150));
            assertTrue(painted.bGone(150, 150));
            // 350 plus the screen offset of 100 gives 450, which is below edgeRect's bottom of
            // 400.
            assertTrue(big.bGone(150, 350)); // 450 on screen
            PixelTextView.setLevelFactor(0.2f);
            assertFalse(small.bGone(150, 150));
        } finally {
            all.setInt(null, before);
            PixelTextView.setLevelFactor(1);
        }
    }

    @Test
    public void twoFingersAreReadByPointerIdInAnyOrder() {
        // Pointer 0 is at (0.2, 0.2) and pointer 1 at (0.6, 0.5). The centre is (0.4, 0.35), and
        // the distance is hypot(0.4, 0.3) = 0.5 plus 0.001. Pointer ids 0 and 2 do not make a
        // pair, so the second history is not kept.
        TouchHistory pinch = new TouchHistory(new int[]{1, 0}, new float[]{0.6f, 0.2f}, new float[]{0.5f, 0.2f});
        assertTrue(pinch.bTouchHistory);
        assertArrayEquals(new float[]{0.4f, 0.35f}, pinch.centerXY, 1e-6f);
        assertEquals(0.5f + 0.001f, pinch.currentDistance, 1e-6f);
        assertFalse(new TouchHistory(new int[]{0, 2}, new float[]{0, 1}, new float[]{0, 1}).bTouchHistory);
    }
}
