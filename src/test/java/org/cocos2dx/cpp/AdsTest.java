/*
 * Checks the interstitial path from the loading screen to a free picture: each show is expected to
 * raise the intershow_ counter kept in Cache by one and log a track event carrying the new count,
 * and clicks do the same with interclick_. A VIP user opens pictures with no ad logged and no
 * unlock dialog.
 */
package org.cocos2dx.cpp;

import androidx.recyclerview.widget.RecyclerView;

import com.color.by.number.color.ly.number.draw.R;

import org.cocos2dx.cpp.activity.LoadingActivity;
import org.cocos2dx.cpp.activity.MainActivity;
import org.cocos2dx.cpp.activity.MyApplication;
import org.cocos2dx.cpp.activity.SavedMaster;
import org.cocos2dx.cpp.utils.Cache;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Ad placements and the show / click counters; a free picture opens with an interstitial. */
public class AdsTest extends ScreenTestBase {
    @Test
    public void interstitialsAreShownAndCounted() throws Exception {
        // Stores the same flag that GuideTest sees cleared once the guide is done, so no guide is
        // pending when loading starts.
        Cache.cache().saveObject("require-guide", false);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // Four seconds of main-looper time let the loading screen's delayed steps run up to its
        // full_loading ad.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(sdkLogged("ad shown full_loading type 1"));
        // The counter is read after the loading show, and every later check is relative to it, so
        // counts left by earlier tests don't matter.
        int shows = Cache.cache().getInt("intershow_", 0);
        assertTrue(sdkLogged("track intershow_" + shows));

        MainActivity home = home(started(MainActivity.class));
        cell(section(home, "Nature"), 2).performClick();
        assertEquals("cs_house", started(AppActivity.class).getStringExtra(AppActivity.EXTRA_ID));
        assertTrue(sdkLogged("ad shown full_start_color type 1"));
        assertEquals(shows + 1, Cache.cache().getInt("intershow_", 0));
        assertTrue(sdkLogged("track intershow_" + (shows + 1)));

        // The click baseline is read only after this first click, so the assertion below covers
        // the second click alone.
        MyApplication.adEventListener.onAdClicked("full_start_color", "full_start_color", 1);
        int clicks = Cache.cache().getInt("interclick_", 0);
        MyApplication.adEventListener.onAdClicked("full_start_color", "full_start_color", 1);
        assertEquals(clicks + 1, Cache.cache().getInt("interclick_", 0));
        assertTrue(sdkLogged("track interclick_" + (clicks + 1)));
    }

    @Test
    public void vipUserOpensPicturesWithoutAds() throws Exception {
        SavedMaster.setVIP(true);
        MainActivity home = home();
        RecyclerView nature = section(home, "Nature");
        cell(nature, 2).performClick();
        assertEquals("cs_house", started(AppActivity.class).getStringExtra(AppActivity.EXTRA_ID));
        cell(nature, 0).performClick();
        assertEquals("cs_tree", started(AppActivity.class).getStringExtra(AppActivity.EXTRA_ID));
        assertFalse(sdkLogged("ad shown"));
        assertNull(showing(R.string.dialog_unlock_title));
    }
}
