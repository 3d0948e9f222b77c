package org.cocos2dx.cpp;

import com.norvomex.svgpixelnative.SvgPixelHelper;

import org.cocos2dx.cpp.activity.BinderHelper;
import org.cocos2dx.cpp.activity.Downloader;
import org.cocos2dx.cpp.activity.MainActivity;
import org.cocos2dx.cpp.activity.MyApplication;
import org.cocos2dx.cpp.activity.SavedMaster;
import org.cocos2dx.cpp.utils.Cache;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

import static org.junit.Assert.fail;

/**
 * Every test runs in the app that Robolectric creates from the manifest. The app keeps its state
 * in statics (Cache, SavedMaster, Downloader), which outlive one test in the sandbox, so each test
 * points them at its own fresh files again. The content-server stand-in listens on the port the
 * build's proxy setting names; one server serves every test that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static ContentServer server;

    protected MyApplication app;

    @Before
    public void resetApp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        Cache.cache().makeValid(app);
        Field saved = SavedMaster.class.getDeclaredField("savedEntityHashMap");
        saved.setAccessible(true);
        ((Map<?, ?>) saved.get(null)).clear();
        Field binders = BinderHelper.class.getDeclaredField("map"); // the last test's screens
        binders.setAccessible(true);
        ((Map<?, ?>) binders.get(BinderHelper.helper())).clear();
        SavedMaster.clearAll();
        SavedMaster.init();
        Downloader.loaded = false;
        Downloader.loading = false;
        waitFor(() -> MainActivity.localPixelData.size() > 0);
        for (MainActivity.LocalPixelData data : MainActivity.localPixelData) {
            data.WriteToCache(app);
        }
        ShadowLooper.idleMainLooper();
    }

    @After
    public void releaseHelper() {
        SvgPixelHelper.unInitInstance();
    }

    /** The next MyApplication.onCreate reads the cache this test leaves: leave it unpaid, day theme. */
    @After
    public void leaveUnpaid() {
        SavedMaster.setVIP(false);
        SavedMaster.applyVIPTheme(false, null);
        Cache.cache().deleteObject("show_vip_success");
    }

    protected static synchronized void startServer() throws Exception {
        if (server == null) {
            server = ContentServer.start(Integer.getInteger("content.port"), new File(System.getProperty("content.data")));
        }
    }

    protected static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper until the condition holds, giving background threads (downloads,
     * parsing, the GL thread) time to post their results; fails after ten seconds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }
}
