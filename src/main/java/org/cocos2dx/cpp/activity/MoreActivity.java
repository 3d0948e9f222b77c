/*
 * Shows a picture browser with an "All" tab followed by one tab per category, each tab paging a
 * MainListAdapter-backed recycler view. Entities are loaded asynchronously through
 * SavedMaster.getEntities. The UI is built only when loading succeeds, and the screen closes if
 * loading fails. The tab whose category name equals the id extra is selected when the screen
 * opens.
 */
package org.cocos2dx.cpp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.color.by.number.color.ly.number.draw.R;
import com.qmuiteam.qmui.widget.QMUIPagerAdapter;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.qmuiteam.qmui.widget.grouplist.QMUIRecyclerViewBuilder;

import java.util.ArrayList;

import org.cocos2dx.cpp.BaseActivity;
import org.cocos2dx.cpp.utils.Tools;

public class MoreActivity extends BaseActivity {
    public static final String EXTRA_ID = "id";

    /**
     * id is compared with category names in setup; a null id or a name with no match leaves the
     * "All" tab selected.
     */
    public static void launch(Context context, String id) {
        Intent intent = new Intent(context, MoreActivity.class);
        intent.putExtra(EXTRA_ID, id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // setup runs only from onSuccess, so no tabs or pager exist until the data arrives.
        SavedMaster.getEntities(new Downloader.ListResultListener() {
            @Override
            public void onSuccess(ArrayList<ArrayList<Banner>> banners) {
                setup(banners);
            }

            @Override
            public void onFailure() {
                finish();
            }
        });
    }

    private void setup(ArrayList<ArrayList<Banner>> banners) {
        String id = getIntent().getStringExtra(EXTRA_ID);
        // Group 2 supplies the "All" list and the last group supplies the categories. This
        // requires at least three groups and a non-empty group 2, whose first banner backs tab 0.
        ArrayList<Banner> allList = banners.get(2);
        ArrayList<Banner> categories = banners.get(banners.size() - 1);

        final Banner allBanner = allList.get(0);

        final QMUITabSegment mTabSegment = findViewById(R.id.tab_segment);
        QMUITabSegment.Tab t = new QMUITabSegment.Tab(getResources().getString(R.string.main_title_all));
        int colorFrom = getResources().getColor(R.color.A1);
        int colorTo = getResources().getColor(R.color.A2);
        t.setTextColor(colorFrom, colorTo);
        int size = Tools.scaleDp2Px(this, 14);
        t.setTextSize(size);
        mTabSegment.addTab(t);

        // Tab index of the category to select; tab 0 is "All", so category i maps to tab i + 1.
        // For example, if the id equals categories[2].name, selected is 3. With duplicate names,
        // the last match wins.
        int selected = 0;

        for (int i = 0; i < categories.size(); i++) {
            Banner category = categories.get(i);
            t = new QMUITabSegment.Tab(category.name);
            t.setTextSize(size);
            t.setTextColor(colorFrom, colorTo);
            mTabSegment.addTab(t);

            if (category.name.equals(id)) {
                selected = i + 1;
            }
        }
        // scroll mode
        mTabSegment.setMode(0);
        mTabSegment.setHasIndicator(true);

        int spacing = Tools.scaleDp2Px(this, 20);

        mTabSegment.setItemSpaceInScrollMode(spacing);
        mTabSegment.setPadding(spacing, 0, spacing, 0);

        final ViewPager mContentViewPager = findViewById(R.id.view_pager);
        // Each page gets its own MainListAdapter. hydrate creates the adapter and builds its
        // recycler view, populate fills it and adds it to the container, and destroy removes it.
        // isViewFromObject matches a page by identity of that recycler view.
        mContentViewPager.setAdapter(new QMUIPagerAdapter() {
            @Override
            protected Object hydrate(ViewGroup container, int position) {
                QMUIRecyclerViewBuilder builder = new QMUIRecyclerViewBuilder(container.getContext(), true);
                builder.setPadding(22, 22, 22);
                MainListAdapter adapter = new MainListAdapter(R.layout.item_double_layout_v);
                builder.setAdapter(adapter);
                adapter.setRecyclerView(builder.build());
                return adapter;
            }

            @Override
            protected void populate(ViewGroup container, Object item, int position) {
                MainListAdapter adapter = (MainListAdapter) item;
                Banner banner;
                // Page 0 shows allBanner and page n shows categories[n - 1], which matches
                // getCount returning categories.size() + 1.
                if (position == 0) {
                    banner = allBanner;
                } else {
                    banner = categories.get(position - 1);
                }
                adapter.notifyDataSetChanged(banner);
                container.addView(adapter.getRecyclerView());
            }

            @Override
            protected void destroy(ViewGroup container, int position, Object item) {
                MainListAdapter adapter = (MainListAdapter) item;
                container.removeView(adapter.getRecyclerView());
            }

            @Override
            public int getCount() {
                return categories.size() + 1;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                MainListAdapter adapter = (MainListAdapter) object;
                return adapter.getRecyclerView() == view;
            }
        });
        // The initial tab is selected only after the pager is linked to the tab segment.
        mTabSegment.setupWithViewPager(mContentViewPager, false);
        mTabSegment.selectTab(selected);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The rate-us check runs on every resume, not only on first open.
        ContinueDialog.requireRateUs(this);
    }
}
