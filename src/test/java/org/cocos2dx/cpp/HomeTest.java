package org.cocos2dx.cpp;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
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
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 3, 4 and 17: the home screen, the banner and category screens, the launcher shortcut. */
public class HomeTest extends ScreenTestBase {
    @Test
    public void homeListsTheServersPictures() throws Exception {
        MainActivity home = home();
        ViewGroup list = home.findViewById(R.id.list_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i += 2) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(List.of("Recommended", "Premium", "All", "Themes", "Nature", "Fun"), titles);
        RecyclerView recommended = section(home, "Recommended");
        assertEquals(3, recommended.getAdapter().getItemCount());
        assertEquals(1, recommended.getAdapter().getItemViewType(0));
        text(recommended.getChildAt(0), "Daily");
        assertEquals(View.INVISIBLE, more(home, "Recommended").getVisibility());
        assertEquals(4, section(home, "All").getAdapter().getItemCount());
        assertEquals(2, section(home, "Fun").getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.netStatus_Text).getVisibility());
        dialog(R.string.dialog_welcome_title);
    }

    @Test
    public void serverDownShowsTheBundledPictures() throws Exception {
        stopServer();
        MainActivity home = launchHome(new Intent(app, MainActivity.class));
        waitFor(() -> find(home.getWindow().getDecorView(), LocalView.class, view -> true) != null);
        RecyclerView local = find(find(home.getWindow().getDecorView(), LocalView.class, view -> true), RecyclerView.class, view -> true);
        assertEquals(1, local.getAdapter().getItemCount());
        View label = home.findViewById(R.id.netStatus_Text);
        waitFor(() -> label.getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.list_view)).getChildCount());
    }

    @Test
    public void bannersOpenTheirPictures() throws Exception {
        MainActivity home = home();
        row(section(home, "Recommended"), 1).performClick();
        Intent spring = started(BannerActivity.class);
        assertEquals("Spring", spring.getStringExtra(BannerActivity.EXTRA_ID));
        BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, spring).setup().get();
        RecyclerView pictures = banner.findViewById(R.id.recyclerView);
        assertEquals(2, pictures.getAdapter().getItemCount());

        more(home, "Themes").performClick();
        BannerListActivity all = Robolectric.buildActivity(BannerListActivity.class, started(BannerListActivity.class)).setup().get();
        RecyclerView banners = all.findViewById(R.id.recyclerView);
        assertEquals(1, banners.getAdapter().getItemCount());
        row(banners, 0).performClick();
        assertEquals("Sea", started(BannerActivity.class).getStringExtra(BannerActivity.EXTRA_ID));
        all.findViewById(R.id.back).performClick();
        assertTrue(all.isFinishing());
        assertTrue(sdkLogged("ad shown full_theme_back"));
    }

    @Test
    public void categoryMoreOpensItsTab() throws Exception {
        MainActivity home = home();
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
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Color.ly", pinned.get(0).getShortLabel().toString());
        Intent intent = pinned.get(0).getIntent();
        assertEquals(LoadingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, intent.getAction());
    }
}
