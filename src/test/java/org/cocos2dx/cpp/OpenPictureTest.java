/*
 * Robolectric tests that tap picture cells on the home screen and check what opening each kind of
 * picture does. Cells are found by section title and index, using the fixed layout described in
 * the class comment. An ad picture is unlocked by a reward ad, and an unpaid VIP picture stays
 * closed unless remote config offers a video. A started picture asks to continue, a long press
 * toggles collection, and an id passed at launch is saved and offered. The results are read from
 * the SDK log lines, SavedMaster state, the latest dialog and the queue of started activities;
 * peekNextStartedActivity checks that queue without consuming it.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.color.by.number.color.ly.number.draw.R;

import org.cocos2dx.cpp.activity.MainActivity;
import org.cocos2dx.cpp.activity.RemoteConfig;
import org.cocos2dx.cpp.activity.SavedMaster;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening a picture by its price (a free one in AdsTest), collecting it, a picture
 * shared by link.
 * The "Nature" row holds cs_tree (ad), cs_flower (ad), cs_house (free); "Fun" cs_heart (free),
 * cs_smiley (vip), cs_boat (vip).
 */
public class OpenPictureTest extends ScreenTestBase {
    @Test
    public void videoPictureIsUnlockedByARewardAd() throws Exception {
        MainActivity home = home();
        // Index 0 is the top cell of row 0, which is cs_tree, an ad picture, so its video tip is
        // shown.
        View tree = cell(section(home, "Nature"), 0);
        assertEquals(View.VISIBLE, tree.findViewById(R.id.tip_video).getVisibility());
        tree.performClick();
        // Tapping a locked picture starts nothing; it only shows the unlock dialog.
        assertNull(shadowOf(app).peekNextStartedActivity());
        AlertDialog unlock = dialog(R.string.dialog_unlock_title);
        click(unlock.getWindow().getDecorView(), "Watch a video");
        assertTrue(sdkLogged("ad shown video_unlock_image type 2"));
        assertTrue(SavedMaster.isUnlocked("cs_tree"));
        // The picture is marked unlocked and only then is the drawing screen started, with the
        // picture id as EXTRA_ID.
        assertEquals("cs_tree", started(AppActivity.class).getStringExtra(AppActivity.EXTRA_ID));
    }

    @Test
    public void unpaidVipPictureStaysClosedUnlessTheConfigOffersAVideo() throws Exception {
        MainActivity home = home();
        // Index 1 is the bottom cell of row 0: cs_smiley, a VIP picture.
        cell(section(home, "Fun"), 1).performClick();
        AlertDialog vip = dialog(R.string.dialog_vip_title);
        click(vip.getWindow().getDecorView(), "Weekly: US$5.99");
        assertTrue(sdkLogged("pay 1: no store, unpaid"));
        assertFalse(vip.isShowing());
        assertFalse(SavedMaster.isVIP());
        // The VIP dialog is still the latest one, so no unlock dialog followed the failed payment.
        assertEquals(vip, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).peekNextStartedActivity());

        // With video_unlock_vip true, the same failed payment is followed by an unlock dialog
        // carrying the VIP message, and still nothing is started.
        RemoteConfig.with("video_unlock_vip", "true", () -> {
            cell(section(home, "Fun"), 1).performClick();
            click(dialog(R.string.dialog_vip_title).getWindow().getDecorView(), "Weekly: US$5.99");
            AlertDialog unlock = dialog(R.string.dialog_unlock_title);
            text(unlock.getWindow().getDecorView(), home.getString(R.string.dialog_unlock_vip_message));
            assertNull(shadowOf(app).peekNextStartedActivity());
        });
    }

    @Test
    public void startedPictureAsksToContinue() throws Exception {
        // Records cs_house as being drawn, so tapping its cell (index 2, top of row 1) asks to
        // continue instead of opening it directly.
        SavedMaster.drawing("cs_house", 1, "house.png");
        MainActivity home = home();
        cell(section(home, "Nature"), 2).performClick();
        // This dialog has no title lookup here; it is taken as the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog.getWindow().getDecorView(), "Continue");
        assertFalse(dialog.isShowing());
        assertEquals("cs_house", started(AppActivity.class).getStringExtra(AppActivity.EXTRA_ID));
        // Continuing a free picture shows no ad at all.
        assertFalse(sdkLogged("ad shown"));
    }

    @Test
    public void longPressCollectsAndUncollects() throws Exception {
        MainActivity home = home();
        RecyclerView nature = section(home, "Nature");
        // A handled long press returns true; the first one collects the picture and shows its
        // star.
        assertTrue(cell(nature, 2).performLongClick());
        assertEquals(home.getString(R.string.tip_collected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, cell(nature, 2).findViewById(R.id.tip_collect).getVisibility());
        assertEquals("cs_house", SavedMaster.collectedEntities.get(0).id);

        // The cell is fetched again, because the row may have been rebound; a second long press
        // removes the picture and empties the collected list.
        assertTrue(cell(nature, 2).performLongClick());
        assertEquals(home.getString(R.string.tip_collect_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, cell(nature, 2).findViewById(R.id.tip_collect).getVisibility());
        assertTrue(SavedMaster.collectedEntities.isEmpty());
    }

    @Test
    public void sharedPictureIsKeptAndOfferedForColouring() throws Exception {
        // The "id" extra is the one LoadingActivity passes on from a shared link (see StartTest).
        home(new Intent(app, MainActivity.class).putExtra("id", "cs_heart"));
        // The shared picture is handled asynchronously, so the test waits for its pop-up to be
        // tracked before reading the dialog.
        waitFor(() -> sdkLogged("track FB_pop-ups"));
        AlertDialog shared = dialog(R.string.dialog_fb_title);
        // The picture is saved before the user chooses anything in the dialog.
        assertEquals("cs_heart", SavedMaster.savedEntities.get(0).id);
        click(shared.getWindow().getDecorView(), "Color it now");
        assertEquals("cs_heart", started(AppActivity.class).getStringExtra(AppActivity.EXTRA_ID));
    }

    @Test
    public void unknownSharedIdShowsNothing() throws Exception {
        home(new Intent(app, MainActivity.class).putExtra("id", "cs_none"));
        AlertDialog welcome = dialog(R.string.dialog_welcome_title);
        // The id is unknown to the server, so its request fails with 404.
        waitFor(() -> sdkLogged("request failed 404"));
        // Running the posted main-looper work lets any dialog that follows the failure appear
        // before the check.
        idle();
        assertTrue(SavedMaster.savedEntities.isEmpty());
        // No dialog replaced the welcome dialog and nothing was saved.
        assertEquals(welcome, ShadowAlertDialog.getLatestAlertDialog());
    }
}
