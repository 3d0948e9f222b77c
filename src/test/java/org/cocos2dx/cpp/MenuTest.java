/*
 * Robolectric tests that drive the home screen's drawer, the toolbar's VIP item and the guide's
 * payment callback. They check which intent each entry starts and what VIP state SavedMaster
 * reports afterwards. Views are found by their shown text and dialogs by their title, through the
 * ScreenTestBase helpers. opened and started each take the next queued start, so every click that
 * opens something must be matched by exactly one of them, in click order. The purchase test also
 * follows the VIP theme into night mode, which recreates the activities.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.color.by.number.color.ly.number.draw.R;

import org.cocos2dx.cpp.activity.GuideActivity;
import org.cocos2dx.cpp.activity.MainActivity;
import org.cocos2dx.cpp.activity.SavedMaster;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer, the VIP menu item, the VIP purchase and the VIP theme. */
public class MenuTest extends ScreenTestBase {
    @Test
    public void drawerEntriesOpenTheirPages() throws Exception {
        MainActivity home = home();
        View drawer = home.findViewById(R.id.navigation);
        click(drawer, "Rate us");
        // Rate us only opens a dialog; the store page is started by that dialog's "Rate now"
        // button, so the button is searched under the dialog's window, not the drawer.
        click(dialog(R.string.dialog_rate_title).getWindow().getDecorView(), "Rate now");
        // Each opened call takes the oldest intent still queued, so every assertion here checks
        // the entry clicked just before it.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), opened(Intent.ACTION_VIEW));
        click(drawer, "Privacy policy");
        assertEquals("https://colorly.example/privacy", opened(Intent.ACTION_VIEW));
        click(drawer, "Terms of use");
        assertEquals("https://colorly.example/terms", opened(Intent.ACTION_VIEW));
        click(drawer, "Feedback");
        assertEquals("mailto:feedback@app.example", opened(Intent.ACTION_SENDTO));
        click(drawer, "About");
        assertEquals("https://www.facebook.com/example.page/", opened(Intent.ACTION_VIEW));

        click(drawer, "VIP theme");
        AlertDialog vip = dialog(R.string.dialog_vip_title);
        click(vip.getWindow().getDecorView(), "Close");
        // Closing the VIP dialog without buying dismisses it and leaves both the VIP flag and the
        // VIP theme off.
        assertFalse(vip.isShowing());
        assertFalse(SavedMaster.isVIP());
        assertFalse(SavedMaster.isVIPThemeNow());
    }

    @Test
    public void vipMenuItemOffersVipThatStaysUnpaid() throws Exception {
        MainActivity home = home();
        Toolbar toolbar = home.findViewById(R.id.tool_bar);
        click(toolbar, "VIP");
        AlertDialog vip = dialog(R.string.dialog_vip_title);
        click(vip.getWindow().getDecorView(), "Monthly: US$19.99");
        // With no store the monthly plan is logged as unpaid, yet the dialog still closes.
        assertTrue(sdkLogged("pay 2: no store, unpaid"));
        assertFalse(vip.isShowing());
        assertFalse(SavedMaster.isVIP());
        // The buy_vip item stays in the menu while the user is not VIP; after a purchase it is
        // gone (see the next test).
        assertNotNull(toolbar.getMenu().findItem(R.id.buy_vip));
    }

    @Test
    public void purchaseInTheGuideGivesVipAndItsTheme() throws Exception {
        // A change of night mode recreates every live AppCompat activity; those left started by
        // earlier tests hold windows of a reset looper, so only this test's are kept in the set.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActiveDelegates");
        // The field is private and static, so it is opened first and then read with a null
        // instance.
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Plan 1 is the weekly one, as the toast text checked below shows.
        guide.onPaymentSuccess(1);
        assertTrue(SavedMaster.isVIP());
        assertEquals(guide.getString(R.string.tip_sub_weekly_success), ShadowToast.getTextOfLatestToast());

        // The home screen is built from the intent the guide started, so it opens as it would
        // after the guide.
        MainActivity home = home(started(MainActivity.class));
        assertNull(((Toolbar) home.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.buy_vip));
        // The OK of the purchase-success dialog is what switches the VIP theme on.
        click(dialog(R.string.dialog_vip_success_title).getWindow().getDecorView(), "OK");
        assertTrue(SavedMaster.isVIPThemeNow());

        // A fresh home screen after the switch must come up with night mode on and the VIP title
        // shown.
        MainActivity night = home();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(View.VISIBLE, night.findViewById(R.id.vip_title).getVisibility());
        click(night.findViewById(R.id.navigation), "VIP theme");
        // Picking the VIP theme entry again turns the theme off, both for now and as the stored
        // choice.
        assertFalse(SavedMaster.isVIPThemeNow());
        assertFalse(SavedMaster.useVIPTheme());
    }

    /** The data of the next page or app started, asserting its action. */
    private String opened(String action) {
        // Unlike peek, this removes the intent from the queue, so the next call sees the following
        // start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing opened", intent);
        assertEquals(action, intent.getAction());
        return intent.getDataString();
    }
}
