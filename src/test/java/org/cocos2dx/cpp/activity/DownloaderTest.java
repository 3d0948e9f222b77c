package org.cocos2dx.cpp.activity;

import org.cocos2dx.cpp.AppTestBase;
import org.cocos2dx.cpp.utils.Cache;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Downloader.parse through downloadList: new pictures, all_free, the daily picture, failures. */
public class DownloaderTest extends AppTestBase {
    private static final String PICTURES = "http://colorapi.example/pictures/";

    /**
     * Its fields are volatile because the callback may run on another thread while waitFor polls
     * from the test thread.
     */
    private static class Lists implements Downloader.ListResultListener {
        volatile ArrayList<ArrayList<Banner>> lists;
        volatile boolean failed;

        @Override
        public void onSuccess(ArrayList<ArrayList<Banner>> entities) {
            lists = entities;
        }

        @Override
        public void onFailure() {
            failed = true;
        }
    }

    private static Lists load() throws InterruptedException {
        Lists result = new Lists();
        Downloader.downloadList(result);
        waitFor(() -> result.lists != null || result.failed);
        return result;
    }

    private static List<String> ids(List<Banner.Entity> entities) {
        List<String> ids = new ArrayList<>();
        for (Banner.Entity entity : entities) {
            // A "*" marks a new picture, so one string list checks both the order and newness.
            ids.add(entity.id + (entity.isNew ? "*" : ""));
        }
        return ids;
    }

    /** Lets the downloads the list started finish and answer, so that none answers into the next test. */
    private static void settle(String... urls) throws InterruptedException {
        // Each address must be cached and no longer loading.
        waitFor(() -> Arrays.stream(urls).allMatch(url -> Cache.cache().has(url, false) && !Cache.cache().isLoading(url)));
        // Then the callbacks those downloads posted to the main looper are run.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstDownloadPutsNewPicturesFirstAndPicksADailyPicture() throws Exception {
        startServer();
        for (String drawn : new String[]{"cs_tree", "cs_house", "cs_flower"}) {
            // Three pictures are marked as drawn, so they must sort last and lose their new mark.
            SavedMaster.drawing(drawn, 1, "/pictures/" + drawn + "1.png");
        }
        Lists result = load();
        assertEquals(5, result.lists.size());
        List<Banner.Entity> all = result.lists.get(2).get(0).entities;
        List<String> ids = ids(all);
        assertEquals("served pictures, then the bundled ones, pictures being drawn last and not new",
                new HashSet<>(Arrays.asList("cs_heart*", "cs_smiley*", "cs_boat*", "locald_apple*", "locald_mushroom*")),
                new HashSet<>(ids.subList(0, 5)));
        assertEquals(new HashSet<>(Arrays.asList("cs_tree", "cs_house", "cs_flower")), new HashSet<>(ids.subList(5, 8)));
        for (Banner.Entity entity : all) {
            // With all_free off, only the two VIP-priced pictures keep isVip.
            assertEquals("all_free is off: " + entity.id, entity.id.equals("cs_smiley") || entity.id.equals("cs_boat"), entity.isVip);
        }
        assertFalse("copyright section", result.lists.get(1).isEmpty());

        Banner daily = result.lists.get(0).get(0);
        assertTrue(daily.daily);
        assertEquals("the one picture neither VIP nor being drawn", "cs_heart", daily.entities.get(0).id);
        // Picking the daily picture also starts downloading its image.
        settle(PICTURES + "cs_heart.svg"); // the daily picture is fetched
    }

    @Test
    public void cachedListMarksWhatTheOldListLackedAsNewAndKeepsTodaysDailyPicture() throws Exception {
        startServer();
        Cache cache = Cache.cache();
        // An old list holding only cs_tree is saved first, so every other picture in the served
        // list counts as new.
        cache.cache(Downloader.URL, ("{other: [{data: [{origin: '" + PICTURES + "cs_tree.svg', price: 'ad'}]}]}").getBytes(), false);
        Downloader.saveOldData();
        // The served list is read from the directory named by the content.data system property.
        cache.cache(Downloader.URL, Files.readAllBytes(new File(System.getProperty("content.data"), "Api/getHappyColorData.json").toPath()), false);
        Downloader.saveUpdateTime();
        cache.saveObject(Downloader.VERSION_URL + "_OLD_", 1); // the served version: no new download
        cache.saveObject("DAILY_TIME", (int) (System.currentTimeMillis() / 1000));
        // A daily picture already chosen today is kept, not picked again.
        cache.saveObject("DAILY_PICTURE", "cs_heart");
        // all_free removes the VIP price from the pictures in the all section.
        RemoteConfig.with("all_free", "true", () -> {
            Lists result = load();
            List<Banner.Entity> all = result.lists.get(2).get(0).entities;
            // New pictures first, then the ones the old list had, which are not marked new.
            assertEquals(Arrays.asList("cs_flower*", "cs_house*", "cs_heart*", "cs_smiley*", "cs_boat*", "locald_apple*",
                    "cs_tree", "locald_mushroom"), ids(all));
            // The id map holds the freshly listed object, not the one parsed from the old list.
            assertSame("the listed cs_tree, not the old list's", all.get(6), SavedMaster.allEntitiesMap.get("cs_tree"));
            for (Banner.Entity entity : all) {
                assertFalse(entity.id, entity.isVip);
            }
            assertTrue("cs_smiley is free", all.get(3).isFree);
            // The VIP section's own pictures keep their price.
            assertTrue("the VIP section keeps its price", result.lists.get(1).get(0).entities.get(0).isVip);
            Banner daily = result.lists.get(0).get(0);
            assertTrue(daily.daily);
            assertEquals("cs_heart", daily.entities.get(0).id);
        });
        // The version check ran here too, so its download is also waited for.
        settle(Downloader.VERSION_URL, PICTURES + "cs_heart.svg");
    }

    @Test
    public void serverDownWithNothingCachedFailsEveryWaitingRequestAndLetsALaterOneRetry() throws Exception {
        stopServer();
        Lists first = new Lists();
        Lists queued = new Lists();
        // The second request arrives while the first is still loading and waits on it; both must
        // fail.
        Downloader.downloadList(first);
        Downloader.downloadList(queued);
        waitFor(() -> first.failed && queued.failed);
        // A failed download leaves nothing cached.
        assertFalse(Cache.cache().has(Downloader.URL, false));
        // A later request tries again and fails in turn, rather than waiting forever.
        assertTrue(load().failed);
    }

    @Test
    public void aFailedVersionCheckLeavesTheCachedListLoadingUntilItIsParsed() throws Exception {
        stopServer();
        // A list is cached but the server is down, so the version check fails.
        Cache.cache().cache(Downloader.URL, Files.readAllBytes(new File(System.getProperty("content.data"), "Api/getHappyColorData.json").toPath()), false);
        List<MainActivity.LocalPixelData> bundled = MainActivity.localPixelData;
        // An empty bundled list makes the parse wait, which keeps loading true while it is
        // checked.
        MainActivity.localPixelData = new ArrayList<>(); // the parse waits for the bundled pictures
        Lists result = new Lists();
        try {
            Downloader.downloadList(result);
            // The failed version check downloads the list again, saving the cached one as old first.
            waitFor(() -> Cache.cache().has(Downloader.URL + "old", false));
            ShadowLooper.idleMainLooper();
            assertTrue(Downloader.loading);
        } finally {
            // Restoring the bundled pictures lets the waiting parse finish.
            MainActivity.localPixelData = bundled;
        }
        waitFor(() -> result.lists != null);
        // The loading flag is cleared only once the parse has answered.
        assertFalse(Downloader.loading);
    }

    @Test
    public void aBrokenCachedListFailsNowAndForLaterRequests() throws Exception {
        startServer();
        // A truncated JSON list cannot be parsed.
        Cache.cache().cache(Downloader.URL, "{\"banner1\": [".getBytes(), false);
        // The stored version matches the served one, so the broken cached list is parsed instead
        // of downloaded again.
        Cache.cache().saveObject(Downloader.VERSION_URL + "_OLD_", 1);
        assertTrue(load().failed);
        Lists later = new Lists();
        Downloader.downloadList(later);
        // The later request fails right away, with no waiting, because the failure is already
        // known.
        assertTrue(later.failed);
        assertNull(later.lists);
        // The version check started by the first request is let finish here.
        settle(Downloader.VERSION_URL);
    }
}
