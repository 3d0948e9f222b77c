/*
 * Finishes a two-region picture and follows what comes after: the completed dialog leads to the
 * share panel, which copies the tag, sends a readable image, saves it and leaves, and the next
 * home screen asks for a rating once and clears the request flag. The picture is built from inline
 * SVG and put in Cache, so no server content is needed to colour it.
 */
package org.cocos2dx.cpp;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.color.by.number.color.ly.number.draw.R;

import org.cocos2dx.cpp.activity.MainActivity;
import org.cocos2dx.cpp.activity.SavedMaster;
import org.cocos2dx.cpp.utils.Cache;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finishing a picture. */
public class FinishTest extends AppTestBase {
    /** Two regions side by side in the middle of a 4 x 4 grid: red (label 1), then blue (label 2). */
    private static final String TWO = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"4\" height=\"4\" viewBox=\"0 0 4 4\">"
            + "<rect x=\"1\" y=\"1\" width=\"1\" height=\"2\" fill=\"#ff0000\"/>"
            + "<rect x=\"2\" y=\"1\" width=\"1\" height=\"2\" fill=\"#0000ff\"/></svg>";

    /**
     * Leaves the screen open on a finished picture; callers must close it.
     */
    private ColouringScreen colourAll() throws InterruptedException {
        Cache.cache().cache("pictures/two.svg", TWO.getBytes(), false);
        ColouringScreen s = new ColouringScreen(app, "two", "pictures/two.svg");
        // Taps the centre of each rectangle in picture fractions: red spans x 1 to 2 and y 1 to 3
        // of 4, so its centre is 1.5/4 = 0.375 by 2/4 = 0.5, and blue's is 2.5/4 = 0.625 by 0.5.
        s.tap(0.375f, 0.5f);
        s.tap(0.625f, 0.5f); // the next colour was selected by itself
        // Gives delayed work after the last region 100 ms to run, so the completed dialog is up.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return s;
    }

    /**
     * Null when the dialog has no title view, so dialogs of other layouts count as untitled.
     */
    private static String title(Dialog dialog) {
        TextView title = dialog.findViewById(R.id.dialog_title);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void completedDialogOpensTheShareView() throws Exception {
        ColouringScreen s = colourAll();
        try {
            Dialog done = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.dialog_completed_title), title(done));
            done.findViewById(R.id.dialog_ok).performClick();
            // OK swaps the picture view for the share panel and marks the picture complete.
            assertEquals(View.VISIBLE, s.activity.findViewById(R.id.share_panel).getVisibility());
            assertEquals(View.GONE, s.image.getVisibility());
            assertTrue(SavedMaster.isComplete("two"));

            s.click(R.id.text_tag);
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("#Color.ly", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            s.click(R.id.button_share_to);
            // The started intent wraps the ACTION_SEND in EXTRA_INTENT, as a chooser does; its
            // stream must decode as a bitmap.
            Intent send = shadowOf(s.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(picture)));

            s.click(R.id.button_download_share);
            assertEquals(app.getString(R.string.dialog_saved), ShadowToast.getTextOfLatestToast());
            s.click(R.id.button_download_continue);
            assertTrue(s.activity.isFinishing());
        } finally {
            s.close();
        }
    }

    @Test
    public void homeScreenAsksForARatingOnceAfterACompletion() throws Exception {
        ColouringScreen s = colourAll();
        try {
            // Cancelling the completed dialog and quitting leaves the rating request for the home
            // screen.
            ShadowDialog.getLatestDialog().cancel();
            s.click(R.id.button_quit);
        } finally {
            s.close();
        }
        // The home screen is opened with the shared content server running.
        startServer();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            assertEquals(1, rateDialogs());
            // A pause and resume must not show the rating dialog a second time.
            home.pause().resume();
            assertEquals(1, rateDialogs());
            assertFalse(Cache.cache().hasObject("_REQUIRE_RATE_"));
        } finally {
            home.pause().stop().destroy();
        }
    }

    /**
     * Counts every dialog shown so far whose title is the rating title.
     */
    private int rateDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            n += app.getString(R.string.dialog_rate_title).equals(title(d)) ? 1 : 0;
        }
        return n;
    }
}
