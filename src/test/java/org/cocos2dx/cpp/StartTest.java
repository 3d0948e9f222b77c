/*
 * Tests how LoadingActivity routes at start. Without a stored "require-guide" of false, it goes
 * straight to GuideActivity. With that flag stored, it waits on the main looper and then opens
 * MainActivity, passing the id from a share link as the "id" extra. In both cases the loading
 * screen finishes itself.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.net.Uri;

import org.cocos2dx.cpp.activity.GuideActivity;
import org.cocos2dx.cpp.activity.LoadingActivity;
import org.cocos2dx.cpp.activity.MainActivity;
import org.cocos2dx.cpp.utils.Cache;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start. */
public class StartTest extends AppTestBase {
    @Test
    public void firstRunOpensTheGuide() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void laterRunShowsLoadingThenHomeWithTheLinkId() {
        // Storing false marks the guide as already seen.
        Cache.cache().saveObject("require-guide", false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://colorly.example/share?id=cs_heart"));
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, link).setup().get();
        // Nothing is started at once; the start to home is delayed work on the main looper.
        assertNull(shadowOf(loading).peekNextStartedActivity());
        // Advancing the looper by four seconds runs that delayed start.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The link's id query value reaches home as the "id" extra.
        assertEquals("cs_heart", next.getStringExtra("id"));
        assertTrue(loading.isFinishing());
    }
}
