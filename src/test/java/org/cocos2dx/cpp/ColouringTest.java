/*
 * Drives the bundled apple through ColouringScreen, which opens AppActivity and taps in picture
 * fractions. It checks that only cells of the selected colour paint, that zoom, drag, pinch and
 * restore keep the picture aligned under the fingers, and that quitting or the home key saves
 * progress for reopening. Hints cost one tip each and zoom to a cell; VIP users see 99+, and at
 * zero tips the gift dialog's video adds one. Each test closes its screen in finally, so the next
 * test starts without a live activity.
 */
package org.cocos2dx.cpp;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.color.by.number.color.ly.number.draw.R;

import org.cocos2dx.cpp.activity.SavedMaster;
import org.cocos2dx.cpp.utils.Cache;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.cocos2dx.cpp.ColouringScreen.APPLE;
import static org.cocos2dx.cpp.ColouringScreen.APPLE_ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Colouring, the home key, the tips and the gift dialog. */
public class ColouringTest extends AppTestBase {
    /**
     * The middle of the picture, in picture fractions, as returned by under.
     */
    private static final float[] CENTRE = {0.5f, 0.5f};

    /**
     * Each call opens a new colouring screen on the apple; the caller must close it.
     */
    private ColouringScreen apple() throws InterruptedException {
        return new ColouringScreen(app, APPLE_ID, APPLE);
    }

    @Test
    public void tapsPaintOnlyCellsOfTheSelectedColour() throws Exception {
        ColouringScreen s = apple();
        try {
            assertEquals(4, s.colours.getChildCount());
            s.tapApple(4, 4); // red, while cream (the first colour) is selected
            assertEquals(0, s.progress());
            // Position 3 is the fourth colour, red.
            s.selectColour(3);
            s.tapApple(4, 4);
            assertEquals(3, s.progress()); // 1 of 33 regions
            // A second tap on a region already painted adds nothing.
            s.tapApple(4, 4);
            assertEquals(3, s.progress());
            // Cell 4, 5 is another red region, so two of 33 give 6.06, shown as 6.
            s.tapApple(4, 5);
            assertEquals(6, s.progress());
        } finally {
            s.close();
        }
    }

    @Test
    public void emptyPictureFileClosesWithAMessage() {
        // A zero-byte file under the path the launch will read.
        Cache.cache().cache("pictures/empty.svg", new byte[0], false);
        AppActivity.launch(app, "empty", "pictures/empty.svg", false);
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        try {
            // The screen is already finishing after setup, and the load-failed toast is the latest
            // one.
            assertTrue(c.get().isFinishing());
            assertEquals(app.getString(R.string.dialog_load_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            c.destroy();
        }
    }

    @Test
    public void zoomDragAndPinchKeepThePictureUnderTheFingers() throws Exception {
        ColouringScreen s = apple();
        try {
            float span = s.span();
            s.click(R.id.button_ZoomIn);
            // Zoom in shrinks the visible width by 8.75 per cent: a span of 1 becomes 0.9125.
            assertEquals(span * (1 - 0.0875f), s.span(), 1e-5);
            assertArrayEquals(CENTRE, s.under(0.5f, 0.5f), 1e-5f);
            s.click(R.id.button_ZoomOut);
            assertEquals(span, s.span(), 1e-5);

            s.click(R.id.button_ZoomIn);
            // A drag from the middle to 0.6, 0.55 must carry the picture centre along with the
            // finger.
            s.touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
            s.touch(MotionEvent.ACTION_MOVE, 0.6f, 0.55f);
            assertArrayEquals(CENTRE, s.under(0.6f, 0.55f), 1e-5f);

            float before = s.span();
            float[] between = s.under(0.3f, 0.5f);
            // The finger gap grows from 0.1 to 0.2 to 0.3 around x 0.3; the asserted result is a
            // visible width of 95 per cent, with the point between the fingers fixed.
            s.pinch(0.5f, 0.25f, 0.35f, 0.2f, 0.4f, 0.15f, 0.45f); // spreading about x 0.3
            assertEquals(before * 0.95f, s.span(), 1e-5);
            assertArrayEquals(between, s.under(0.3f, 0.5f), 1e-5f);

            s.selectColour(3);
            // Tapping through getPointOnView still finds the red cell while zoomed and dragged.
            s.tapApple(5, 5);
            assertEquals(3, s.progress());
            s.click(R.id.button_restore);
            assertEquals(span, s.span(), 1e-5);
            assertArrayEquals(CENTRE, s.under(0.5f, 0.5f), 1e-5f);
        } finally {
            s.close();
        }
    }

    @Test
    public void hintShowsACellOfTheColourUpCloseForATip() throws Exception {
        ColouringScreen s = apple();
        try {
            float span = s.span();
            // With the fresh cache set up before each test, an unpaid user shows five tips.
            assertEquals("5", s.tips());
            s.click(R.id.button_located);
            assertEquals("4", s.tips());
            // A hint spends a tip and zooms to one eighth of the starting width.
            assertEquals(span / 8, s.span(), 1e-5);
            s.tapView(0.5f, 0.5f); // a cream cell is now in the middle
            assertEquals(3, s.progress());
            s.click(R.id.button_restore);
            assertEquals(span, s.span(), 1e-5);
            assertArrayEquals(CENTRE, s.under(0.5f, 0.5f), 1e-5f);
        } finally {
            s.close();
        }
    }

    @Test
    public void quitSavesAndReopeningContinues() throws Exception {
        ColouringScreen s = apple();
        try {
            s.selectColour(3);
            s.tapApple(4, 4);
            s.tapApple(4, 5);
            // Quit finishes the screen; the checks below show it saved both the drawing state and
            // a picture file.
            s.click(R.id.button_quit);
            assertTrue(s.activity.isFinishing());
        } finally {
            s.close();
        }
        assertTrue(SavedMaster.isDrawing(APPLE_ID));
        assertTrue(new File(SavedMaster.photoUrl(APPLE_ID)).exists());
        s = apple();
        try {
            // The reopened apple resumes at its two painted red regions, 6, and the painted cell
            // stays painted.
            assertEquals(6, s.progress());
            s.selectColour(3);
            s.tapApple(4, 4);
            assertEquals(6, s.progress());
        } finally {
            s.close();
        }
    }

    @Test
    public void homeKeySavesThePicture() throws Exception {
        ColouringScreen s = apple();
        try {
            s.selectColour(3);
            s.tapApple(4, 4);
            // The broadcast the system sends when home is pressed, with the homekey reason.
            Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
            // Robolectric hands registered receivers a ContextImpl; the system gives the activity.
            for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                if (w.intentFilter.hasAction(home.getAction())) {
                    w.broadcastReceiver.onReceive(s.activity, home);
                }
            }
            assertTrue(SavedMaster.isDrawing(APPLE_ID));
            assertTrue(new File(SavedMaster.photoUrl(APPLE_ID)).exists());
        } finally {
            s.close();
        }
    }

    @Test
    public void vipHintsNeverRunOut() throws Exception {
        SavedMaster.setVIP(true);
        ColouringScreen s = apple();
        try {
            // VIP users see 99+, and a hint neither lowers it nor opens a dialog.
            assertEquals("99+", s.tips());
            s.click(R.id.button_located);
            assertEquals("99+", s.tips());
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            s.close();
        }
    }

    @Test
    public void noHintLeftOffersTheGiftWhoseVideoAddsOne() throws Exception {
        // No tips left before the screen opens.
        Cache.cache().saveObject(IvyAppActivity.tipsKey, 0);
        ColouringScreen s = apple();
        try {
            float span = s.span();
            assertEquals("+", s.tips());
            s.click(R.id.button_located);
            // With no tip the hint does not zoom; it opens the gift dialog instead.
            assertEquals(span, s.span(), 1e-6);
            Dialog gift = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.dialog_gift_title), ((TextView) gift.findViewById(R.id.dialog_title)).getText().toString());
            gift.findViewById(R.id.dialog_ok).performClick(); // watch the video
            // The video adds exactly one tip, which the next hint spends on a zoom.
            assertEquals("1", s.tips());
            s.click(R.id.button_located);
            assertEquals(span / 8, s.span(), 1e-5);
        } finally {
            s.close();
        }
    }
}
