/*
 * Opens the home screen against the content server and checks its sections, their counts and the
 * links to banner, theme list and category screens, plus the launcher shortcut it pins. With the
 * server stopped, home falls back to the bundled pictures, or to an empty list when they cannot be
 * read. Other tests check the network test on an old device with wifi down, and that the home
 * screen's Timer threads end with it. Statics changed here, such as the bundled list and SDK_INT,
 * are put back in finally.
 */
package org.cocos2dx.cpp;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.color.by.number.color.ly.number.draw.R;

import org.cocos2dx.cpp.activity.BannerActivity;
import org.cocos2dx.cpp.activity.BannerListActivity;
import org.cocos2dx.cpp.activity.LoadingActivity;
import org.cocos2dx.cpp.activity.LocalView;
import org.cocos2dx.cpp.activity.MainActivity;
import org.cocos2dx.cpp.activity.MoreActivity;
import org.cocos2dx.cpp.utils.NetWorkStateReceiver;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, the banner and category screens, the launcher shortcut. */
public class HomeTest extends ScreenTestBase {
    @Test
    public void homeListsTheServersPictures() throws Exception {
        MainActivity home = home();
        ViewGroup list = home.findViewById(R.id.list_view);
        List<String> titles = new ArrayList<>();
        // Steps by two and reads the title view of every other child, in list order.
        for (int i = 0; i < list.getChildCount(); i += 2) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(List.of("Recommended", "Premium", "All", "Themes", "Nature", "Fun"), titles);
        RecyclerView recommended = section(home, "Recommended");
        assertEquals(3, recommended.getAdapter().getItemCount());
        // The first Recommended item has view type 1 and shows Daily.
        assertEquals(1, recommended.getAdapter().getItemViewType(0));
        text(recommended.getChildAt(0), "Daily");
        // Recommended's more button is hidden, not gone.
        assertEquals(View.INVISIBLE, more(home, "Recommended").getVisibility());
        assertEquals(4, section(home, "All").getAdapter().getItemCount());
        assertEquals(2, section(home, "Fun").getAdapter().getItemCount());
        // With the server up, the offline label stays gone.
        assertEquals(View.GONE, home.findViewById(R.id.netStatus_Text).getVisibility());
        dialog(R.string.dialog_welcome_title);
    }

    @Test
    public void serverDownShowsTheBundledPictures() throws Exception {
        // Stops the one shared server, so this home gets no content and falls back.
        stopServer();
        MainActivity home = launchHome(new Intent(app, MainActivity.class));
        waitFor(() -> find(home.getWindow().getDecorView(), LocalView.class, view -> true) != null);
        RecyclerView local = find(find(home.getWindow().getDecorView(), LocalView.class, view -> true), RecyclerView.class, view -> true);
        // One bundled picture fills the fallback list; the server list stays empty.
        assertEquals(1, local.getAdapter().getItemCount());
        View label = home.findViewById(R.id.netStatus_Text);
        waitFor(() -> label.getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.list_view)).getChildCount());
    }

    @Test
    public void bundledPicturesThatCannotBeReadLeaveTheFallbackListEmpty() throws Exception {
        List<MainActivity.LocalPixelData> bundled = MainActivity.localPixelData;
        // An empty static list lets GetLocalData fill it anew; the real list is restored in
        // finally because later tests read it.
        MainActivity.localPixelData = new ArrayList<>();
        try {
            // A context whose getAssets returns null makes reading the bundled pictures fail.
            MainActivity.GetLocalData(new ContextWrapper(app) {
                @Override
                public AssetManager getAssets() {
                    return null;
                }
            });
            stopServer();
            MainActivity home = launchHome(new Intent(app, MainActivity.class));
            waitFor(() -> find(home.getWindow().getDecorView(), LocalView.class, view -> true) != null);
            LocalView local = find(home.getWindow().getDecorView(), LocalView.class, view -> true);
            assertEquals(0, find(local, RecyclerView.class, view -> true).getAdapter().getItemCount());
        } finally {
            MainActivity.localPixelData = bundled;
        }
    }

    @Test
    public void anOldDeviceWithoutAMobileRadioIsOfflineWhenItsWifiIs() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Wifi is reported disconnected, and there is no mobile network info at all.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        int sdk = Build.VERSION.SDK_INT;
        // Pretends a KitKat device so CheckNetStatus takes its old-device path; SDK_INT is put
        // back in finally, as every later test would see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            assertFalse(NetWorkStateReceiver.CheckNetStatus(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Counts live threads whose names start with Timer-, the default names java.util.Timer gives
     * its threads.
     */
    private static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void theNetworkLabelsCheckStopsWithTheHomeScreen() throws Exception {
        // The baseline is taken before home starts, so the count must fall back to it once home is
        // destroyed.
        long before = timers();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Switches to another tab and back to the home tab before the screen is torn down.
        controller.get().findViewById(R.id.tab3).performClick();
        controller.get().findViewById(R.id.tab1).performClick();
        idle();
        controller.pause().stop().destroy();
        waitFor(() -> timers() <= before);
    }

    @Test
    public void bannersOpenTheirPictures() throws Exception {
        MainActivity home = home();
        // Row 1 of Recommended is the Spring banner, which holds two pictures.
        row(section(home, "Recommended"), 1).performClick();
        Intent spring = started(BannerActivity.class);
        assertEquals("Spring", spring.getStringExtra(BannerActivity.EXTRA_ID));
        BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, spring).setup().get();
        RecyclerView pictures = banner.findViewById(R.id.recyclerView);
        assertEquals(2, pictures.getAdapter().getItemCount());

        // The Themes more button leads to a list of one banner, Sea.
        more(home, "Themes").performClick();
        BannerListActivity all = Robolectric.buildActivity(BannerListActivity.class, started(BannerListActivity.class)).setup().get();
        RecyclerView banners = all.findViewById(R.id.recyclerView);
        assertEquals(1, banners.getAdapter().getItemCount());
        row(banners, 0).performClick();
        assertEquals("Sea", started(BannerActivity.class).getStringExtra(BannerActivity.EXTRA_ID));
        // Back finishes the list and shows the full_theme_back ad.
        all.findViewById(R.id.back).performClick();
        assertTrue(all.isFinishing());
        assertTrue(sdkLogged("ad shown full_theme_back"));
    }

    @Test
    public void categoryMoreOpensItsTab() throws Exception {
        MainActivity home = home();
        // Fun's more button opens a three-tab screen already on its third tab, index 2.
        more(home, "Fun").performClick();
        Intent fun = started(MoreActivity.class);
        assertEquals("Fun", fun.getStringExtra(MoreActivity.EXTRA_ID));
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, fun).setup().get();
        ViewGroup tabs = more.findViewById(R.id.tab_segment);
        text(tabs, "All");
        text(tabs, "Nature");
        assertTrue(text(tabs, "Fun").isSelected());
        ViewPager pages = more.findViewById(R.id.view_pager);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(2, pages.getCurrentItem());
    }

    @Test
    public void homePinsTheLauncherShortcut() throws Exception {
        home();
        // One shortcut is pinned, named Color.ly, whose intent starts LoadingActivity with
        // ACTION_CREATE_SHORTCUT.
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Color.ly", pinned.get(0).getShortLabel().toString());
        Intent intent = pinned.get(0).getIntent();
        assertEquals(LoadingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, intent.getAction());
    }
}
