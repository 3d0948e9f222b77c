/*
 * Walks the four-page guide with Next and with Skip: each way ends on the offer page and then on
 * home, clearing require-guide. Only the offer button logs a purchase attempt, which with no store
 * leaves the user unpaid.
 */
package org.cocos2dx.cpp;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.color.by.number.color.ly.number.draw.R;

import org.cocos2dx.cpp.activity.GuideActivity;
import org.cocos2dx.cpp.activity.LoadingActivity;
import org.cocos2dx.cpp.activity.MainActivity;
import org.cocos2dx.cpp.utils.Cache;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guide. */
public class GuideTest extends ScreenTestBase {
    @Test
    public void nextThroughTipsThenUnpaidOfferOpensHomeOnce() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pages = guide.findViewById(R.id.view_pager);
        assertEquals(4, pages.getAdapter().getCount());
        TextView next = guide.findViewById(R.id.next_ok);
        // Each Next moves one page, up to the last, page 3.
        for (int page = 1; page <= 3; page++) {
            assertEquals("Next", next.getText().toString());
            next.performClick();
            assertEquals(page, pages.getCurrentItem());
        }
        String offer = next.getText().toString();
        // On the last page the same button becomes the priced offer.
        assertTrue(offer, offer.startsWith("Start") && offer.contains("US$5.99 per week"));

        next.performClick();
        assertTrue(sdkLogged("pay 1: no store, unpaid"));
        started(MainActivity.class);
        assertTrue(guide.isFinishing());
        assertFalse(Cache.cache().getBoolean("require-guide", true));

        // A loading screen built afterwards, with no idling, starts nothing right away and stays
        // open.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertNull(shadowOf(loading).peekNextStartedActivity());
        assertFalse(loading.isFinishing());
    }

    @Test
    public void skipJumpsToTheOfferThenLeavesIt() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pages = guide.findViewById(R.id.view_pager);
        // From page 0 one Skip jumps to the offer page without leaving the guide.
        guide.findViewById(R.id.skip).performClick();
        assertEquals(3, pages.getCurrentItem());
        assertNull(shadowOf(app).peekNextStartedActivity());

        // A second Skip on the offer page opens home with no purchase attempt.
        guide.findViewById(R.id.skip).performClick();
        assertFalse(sdkLogged("pay"));
        started(MainActivity.class);
        assertFalse(Cache.cache().getBoolean("require-guide", true));
    }
}
