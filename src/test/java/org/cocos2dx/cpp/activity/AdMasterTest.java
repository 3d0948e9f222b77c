/*
 * Tests when AdMaster shows a full-screen ad: never to VIP users, never for a place missing from
 * remote config, and only once the configured interval has passed. Shows are counted by the
 * "intershow_" integer that the app's ad listener stores in Cache. Before each test the listener's
 * in-memory count is reset and the listener is registered again, so every test counts from what is
 * stored.
 */
package org.cocos2dx.cpp.activity;

import com.android.client.AndroidSdk;

import org.cocos2dx.cpp.AppTestBase;
import org.cocos2dx.cpp.utils.Cache;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** AdMaster.showFull: VIP, the remote-config gate and the interval, counted as the app counts shows. */
public class AdMasterTest extends AppTestBase {
    /**
     * The same key names the remote-config interval and the Cache entry holding the last show
     * time, in seconds.
     */
    private static final String INTERVAL = "full_loading_interval";

    @Before
    public void countShows() throws Exception {
        // The app's listener keeps its count in memory from the stored one; start it from the store.
        Field count = MyApplication.adEventListener.getClass().getDeclaredField("fcount");
        count.setAccessible(true);
        count.setInt(MyApplication.adEventListener, -1);
        // Registering the listener is what makes each show land in the stored count.
        AndroidSdk.registerAdEventListener(MyApplication.adEventListener);
    }

    private static int shows() {
        return Cache.cache().getInt("intershow_", 0);
    }

    @Test
    public void vipUsersAndUnconfiguredPlacesGetNoFullAd() {
        AdMaster.showFull("full_not_in_remote_config");
        SavedMaster.setVIP(true);
        AdMaster.showLoadingFull();
        // Neither the unconfigured place nor the loading ad for a VIP user counts as a show.
        assertEquals(0, shows());
        SavedMaster.setVIP(false);
        AdMaster.showLoadingFull();
        assertEquals(1, shows());
    }

    @Test
    public void fullAdWaitsForItsInterval() throws Exception {
        RemoteConfig.with(INTERVAL, "60", () -> {
            // Whole seconds, the unit in which the last show time is stored.
            int now = (int) (System.currentTimeMillis() / 1000);
            // A show 30 s ago with a 60 s interval is too recent, so the ad is skipped.
            Cache.cache().saveObject(INTERVAL, now - 30);
            AdMaster.showLoadingFull();
            assertEquals(0, shows());
            assertEquals("a skipped call does not restart the wait", now - 30, Cache.cache().getInt(INTERVAL, 0));
            // Exactly 60 s ago meets the interval, so one show is counted.
            Cache.cache().saveObject(INTERVAL, now - 60);
            AdMaster.showLoadingFull();
            assertEquals(1, shows());
            // The show just stored a new time, so an immediate second call is skipped.
            AdMaster.showLoadingFull();
            assertEquals("the show restarted the wait", 1, shows());
        });
    }
}
