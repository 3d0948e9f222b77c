/*
 * Robolectric tests of the Mine tab on MainActivity. `openMine` starts the local server, builds
 * the home activity, waits until `Downloader.loaded` is set, then switches to the tab. The helpers
 * read each page by child index: the placeholder is the page's last child, and the list is its
 * RecyclerView. `tap` clicks a list item and returns the newest dialog; `pressed` clicks a dialog
 * button and returns the activity that click started. Each test seeds SavedMaster before opening
 * the screen, and the `home` controller is shared with `closeHome`, which tears it down after each
 * test.
 */
package org.cocos2dx.cpp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.color.by.number.color.ly.number.draw.R;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppTestBase;
import org.cocos2dx.cpp.ColouringScreen;
import org.cocos2dx.cpp.utils.Cache;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mine, the home screen's second tab. */
public class MineTest extends AppTestBase {
    /**
     * Stays null until `openMine` runs. A test that closes the screen itself sets it back to null,
     * so `closeHome` does not destroy it a second time.
     */
    private ActivityController<MainActivity> home;

    private MainActivity openMine() throws Exception {
        startServer();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        // The tab is only switched after the downloader reports it has loaded.
        waitFor(() -> Downloader.loaded);
        main.findViewById(R.id.tab3).performClick();
        // The tab click's effects reach the views only after the main looper has run.
        ShadowLooper.idleMainLooper();
        return main;
    }

    @After
    public void closeHome() {
        if (home != null) {
            home.pause().stop().destroy();
        }
    }

    /** Page 0, my pictures, or 1, collected. */
    private static ViewGroup page(MainActivity main, int page) {
        // This assumes the pager's child index equals the page index, as the page comment above
        // states.
        return (ViewGroup) main.viewPagerMine.getChildAt(page);
    }

    private static String placeholder(MainActivity main, int page) {
        View last = page(main, page).getChildAt(page(main, page).getChildCount() - 1);
        // Returns null when the page's last child is not a TextView.
        return last instanceof TextView ? ((TextView) last).getText().toString() : null;
    }

    private static RecyclerView list(MainActivity main, int page) {
        return page(main, page).findViewById(R.id.list_view);
    }

    /** Taps a picture of the list; answers the continue dialog it opens. */
    private static Dialog tap(MainActivity main, int page, int position) {
        // `position` indexes the RecyclerView's laid-out children, not the adapter's items.
        list(main, page).getChildAt(position).performClick();
        // If the tap opened no dialog, this returns whatever dialog was shown last, which may be
        // an older one or null.
        return ShadowDialog.getLatestDialog();
    }

    private static Intent pressed(MainActivity main, Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        // Returns null when the click started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void colouringAPictureMineShowedBeforeItClosedStillSaves() throws Exception {
        // Seeds version 1 of the apple; its photo path points to no file.
        SavedMaster.drawing(ColouringScreen.APPLE_ID, 1, "/none/apple.png");
        assertEquals(1, list(openMine(), 0).getChildCount());
        home.pause().stop().destroy(); // back: the app's process lives on
        // Cleared so `closeHome` does not destroy the finished controller again.
        home = null;
        ColouringScreen s = new ColouringScreen(app, ColouringScreen.APPLE_ID, ColouringScreen.APPLE);
        try {
            s.selectColour(3);
            s.tapApple(4, 4);
            // Colouring one cell and quitting saves the picture again.
            s.click(R.id.button_quit);
        } finally {
            s.close();
        }
        // The version rises from the seeded 1 to 2, even though the Mine screen that listed the
        // picture has already been destroyed.
        assertEquals(2, SavedMaster.version(ColouringScreen.APPLE_ID));
    }

    @Test
    public void emptyListsShowPlaceholders() throws Exception {
        MainActivity main = openMine();
        // Tab 3 is the home pager's item 1.
        assertEquals(1, main.pager.getCurrentItem());
        assertEquals(main.getString(R.string.tip_no_picture), placeholder(main, 0));
        assertEquals(main.getString(R.string.tip_no_collected), placeholder(main, 1));
    }

    @Test
    public void myPicturesComeNewestFirstAndContinue() throws Exception {
        SavedMaster.drawing("cs_tree", 1, "/none/tree.png");
        SavedMaster.drawing("cs_heart", 1, "/none/heart.png");
        // The tree was saved first. After this shift its `drawingTime` is later than the heart's,
        // so newest-first puts the tree at position 0, which the `"id"` extra checks below.
        SavedMaster.getEntity("cs_tree").drawingTime += 60; // drawn again a minute later
        MainActivity main = openMine();
        assertEquals(2, list(main, 0).getChildCount());
        Dialog dialog = tap(main, 0, 0);
        // On My pictures the dialog's delete button carries the delete label; on the collected
        // page the same button is relabelled.
        assertEquals(main.getString(R.string.dialog_delete), ((Button) dialog.findViewById(R.id.dialog_delete)).getText().toString());
        Intent colour = pressed(main, dialog, R.id.dialog_continue);
        assertEquals(AppActivity.class.getName(), colour.getComponent().getClassName());
        assertEquals("cs_tree", colour.getStringExtra("id"));
    }

    @Test
    public void restartDropsTheProgressAndDeleteEmptiesTheList() throws Exception {
        SavedMaster.drawing("cs_heart", 1, "/none/heart.png");
        MainActivity main = openMine();
        // The saved progress is cached under the picture's origin plus `"_new"`, and Restart must
        // remove it.
        String progress = SavedMaster.allEntitiesMap.get("cs_heart").origin + "_new";
        Cache.cache().cache(progress, "<svg/>".getBytes(), false);
        Intent colour = pressed(main, tap(main, 0, 0), R.id.dialog_restart);
        assertEquals("cs_heart", colour.getStringExtra("id"));
        assertFalse(Cache.cache().hasObject(progress));
        // Deleting the only picture leaves the list empty, so its placeholder appears.
        pressed(main, tap(main, 0, 0), R.id.dialog_delete);
        assertFalse(SavedMaster.isDrawing("cs_heart"));
        assertEquals(main.getString(R.string.tip_no_picture), placeholder(main, 0));
    }

    @Test
    public void uncollectEmptiesOnlyTheCollectedList() throws Exception {
        SavedMaster.drawing("cs_tree", 1, "/none/tree.png");
        SavedMaster.collect("cs_tree", true);
        MainActivity main = openMine();
        // The first child of the tab segment holds the tab buttons; child 1 is the collected tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_segment)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        assertEquals(1, main.viewPagerMine.getCurrentItem());
        Dialog dialog = tap(main, 1, 0);
        assertEquals(main.getString(R.string.dialog_uncollect), ((Button) dialog.findViewById(R.id.dialog_delete)).getText().toString());
        pressed(main, dialog, R.id.dialog_delete);
        assertEquals(main.getString(R.string.tip_no_collected), placeholder(main, 1));
        // Uncollecting removes only the collection entry: the drawing stays saved and My pictures
        // still lists it.
        assertTrue(SavedMaster.isDrawing("cs_tree"));
        assertEquals(1, list(main, 0).getChildCount());
    }

    @Test
    public void aPictureNoListServesStillShowsAndTappingItDoesNothing() throws Exception {
        SavedMaster.drawing("cs_heart", 1, "/none/heart.png");
        SavedMaster.collect("cs_heart", true);
        MainActivity main = openMine();
        // The picture is added after the screen opened and has no photo path; the tab switch then
        // refreshes both lists to two entries.
        SavedMaster.drawing("cs_gone", 1, null);
        SavedMaster.collect("cs_gone", true);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_segment)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list(main, 0).getChildCount());
        assertEquals(2, list(main, 1).getChildCount());
        // The dialog current before the tap; `assertSame` then shows that the tap opened no new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        assertSame(before, tap(main, 0, 0));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
