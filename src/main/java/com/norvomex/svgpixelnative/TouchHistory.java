/*
 * Takes one multi-touch snapshot as parallel arrays of pointer ids and coordinates. When pointer
 * ids 0 and 1 are both present, it records their midpoint and the distance between them.
 */
package com.norvomex.svgpixelnative;

public class TouchHistory {

    public final boolean bTouchHistory;
    public float[] centerXY = null;
    public float currentDistance = 0f;

    public TouchHistory(int[] pointerId, float[] touchX, float[] touchY) {
        float[] pointer1XY = null;

        boolean hasPointer0 = false;
        boolean hasPointer1 = false;

        for (int idx = 0; idx < pointerId.length; idx++) {
            if (pointerId[idx] == 0) {
                centerXY = new float[]{touchX[idx], touchY[idx]};
                hasPointer0 = true;
            } else if (pointerId[idx] == 1) {
                pointer1XY = new float[]{touchX[idx], touchY[idx]};
                hasPointer1 = true;
            }
        }
        // Both ids must appear. Otherwise centerXY may still hold pointer 0's raw position alone,
        // and currentDistance stays 0.
        bTouchHistory = hasPointer0 && hasPointer1;

        if (bTouchHistory) {
            // The differences are taken before centerXY is overwritten with the midpoint, because
            // at this point it still holds pointer 0.
            final float dx = centerXY[0] - pointer1XY[0];
            final float dy = centerXY[1] - pointer1XY[1];

            centerXY[0] = (centerXY[0] + pointer1XY[0]) / 2f;
            centerXY[1] = (centerXY[1] + pointer1XY[1]) / 2f;

            // The 0.001 offset keeps the distance above zero even when both points coincide; for
            // example, dx = dy = 0 gives 0.001.
            currentDistance = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
        }
    }
}
