/*
 * Tests of the Cache singleton: its key-value store, URL downloads from the local test server, the
 * loading window kept in `loadingMap`, and writes that first go to a ".td" file. Answer records
 * each callback's outcome, the thread it ran on, and whether its URL still counted as loading at
 * that moment. Its fields are volatile because callbacks run on a worker thread while the test
 * polls them with `waitFor`.
 */
package org.cocos2dx.cpp.utils;

import android.os.Looper;

import org.cocos2dx.cpp.AppTestBase;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Cache: the key-value store, the URL cache with its loading window, the .td rename. */
public class CacheTest extends AppTestBase {
    /**
     * The server serves this from `pictures/cs_heart.svg` under the "content.data" directory,
     * which `served` reads.
     */
    private static final String PICTURE = "http://colorapi.example/pictures/cs_heart.svg";
    private final Cache cache = Cache.cache();

    /** Records one callback: its result, where it ran and whether the URL still counted as loading. */
    private class Answer implements Cache.CacheCallback {
        final String url;
        volatile boolean done, ok, loading;
        volatile String file;
        volatile Thread thread;

        Answer(String url) {
            this.url = url;
        }

        @Override
        public void onSuccess(int tag, String fileName) {
            file = fileName;
            ok = true;
            finish();
        }

        @Override
        public void onFailure(int tag) {
            finish();
        }

        private void finish() {
            // Read inside the callback, so a test can tell that a success still counts as loading
            // and a failure no longer does.
            loading = cache.isLoading(url);
            thread = Thread.currentThread();
            done = true;
        }
    }

    private static byte[] served(String path) throws IOException {
        // Reads the file the test server sends, to compare it byte for byte with the cached copy.
        return Files.readAllBytes(new File(System.getProperty("content.data"), path).toPath());
    }

    @Test
    public void keyValueStoreKeepsValuesAndFallsBackToDefaults() {
        cache.saveObject("count", 7);
        cache.saveObject("flag", true);
        cache.saveObject("name", "heart");
        assertEquals(7, cache.getInt("count", 0));
        assertTrue(cache.getBoolean("flag", false));
        assertEquals("heart", cache.getString("name", null));
        // A missing file or unparsable content gives the default.
        assertEquals(3, cache.getInt("missing", 3));
        assertTrue(cache.getBoolean("missing", true));
        assertNull(cache.getString("missing", null));
        // "heart" does not parse as an int, so the default 5 comes back.
        assertEquals(5, cache.getInt("name", 5));
        // A null value and deleteObject remove the key; deleting a missing key is harmless.
        cache.saveObject("count", null);
        cache.deleteObject("flag");
        cache.deleteObject("never-saved");
        assertFalse(cache.hasObject("count"));
        assertFalse(cache.hasObject("flag"));
        assertTrue(cache.hasObject("name"));
    }

    @Test
    public void cacheUrlDownloadsOnceThenAnswersFromTheFile() throws Exception {
        startServer();
        Answer first = new Answer(PICTURE);
        cache.cacheUrl(1, PICTURE, false, first);
        waitFor(() -> first.done);
        assertTrue(first.ok);
        // The URL is still marked as loading while `onSuccess` runs, and is cleared only
        // afterwards.
        assertTrue("loading until the callback has run", first.loading);
        assertEquals(cache.makeName(PICTURE, false), first.file);
        assertArrayEquals(served("pictures/cs_heart.svg"), Files.readAllBytes(new File(first.file).toPath()));
        waitFor(() -> !cache.isLoading(PICTURE));

        // A cached URL needs no server, and its answer still comes on a worker thread.
        stopServer();
        Answer second = new Answer(PICTURE);
        cache.cacheUrl(1, PICTURE, false, second);
        waitFor(() -> second.done);
        assertTrue(second.ok);
        assertNotSame(Looper.getMainLooper().getThread(), second.thread);
        assertFalse(cache.isLoading(PICTURE));
    }

    @Test
    public void requestUrlOverwritesTheCopyAndReportsAMissingFile() throws Exception {
        startServer();
        // `cacheUrl` would answer from this stale copy, but `requestUrl` downloads again and
        // overwrites it.
        cache.cache(PICTURE, "stale".getBytes(), false);
        Answer fresh = new Answer(PICTURE);
        cache.requestUrl(2, PICTURE, false, fresh);
        waitFor(() -> fresh.done);
        assertTrue(fresh.ok);
        assertArrayEquals(served("pictures/cs_heart.svg"), Files.readAllBytes(new File(fresh.file).toPath()));

        String missing = "http://colorapi.example/pictures/none.svg";
        Answer lost = new Answer(missing);
        cache.requestUrl(3, missing, false, lost);
        waitFor(() -> lost.done);
        assertFalse(lost.ok);
        // On failure the loading mark is gone before `onFailure` runs, and no file is left behind.
        assertFalse("no longer loading inside onFailure", lost.loading);
        assertFalse(cache.has(missing, false));
    }

    @Test
    public void aStartedDownloadCountsAsLoadingFor180Seconds() throws Exception {
        Field field = Cache.class.getDeclaredField("loadingMap");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Integer> loading = (Map<String, Integer>) field.get(cache);
        // The map stores start times in whole seconds, so "now" is taken in seconds too.
        int now = (int) (System.currentTimeMillis() / 1000);
        try {
            loading.put(PICTURE, now - 178);
            assertTrue(cache.isLoading(PICTURE));
            // At 178 s the URL counts as loading; at exactly 180 s it no longer does, so the
            // window is below 180 s.
            loading.put(PICTURE, now - 180);
            assertFalse("a stalled download may be started again", cache.isLoading(PICTURE));
            // A null URL is never loading.
            assertFalse(cache.isLoading(null));
        } finally {
            loading.remove(PICTURE);
        }
    }

    @Test
    public void aFinishedDownloadIsRenamedFromTdAndABrokenOneLeavesNoFile() throws Exception {
        assertTrue(cache.cacheInputStream(PICTURE, new ByteArrayInputStream("<svg/>".getBytes()), true));
        String name = cache.makeName(PICTURE, true);
        assertEquals("<svg/>", new String(Files.readAllBytes(new File(name).toPath())));
        // The finished write is renamed, so no ".td" file remains.
        assertFalse(new File(name + ".td").exists());

        // Delivers ten 'a' bytes, then fails as a dropped connection would.
        InputStream cut = new InputStream() {
            int sent;

            @Override
            public int read() throws IOException {
                if (sent++ < 10) {
                    return 'a';
                }
                throw new IOException("connection reset");
            }
        };
        String other = "http://colorapi.example/pictures/cs_boat.svg";
        assertFalse(cache.cacheInputStream(other, cut, false));
        // A failed copy returns false and leaves nothing `has()` can find under the final name.
        assertFalse("has() never sees a partly written file", cache.has(other, false));
    }
}
