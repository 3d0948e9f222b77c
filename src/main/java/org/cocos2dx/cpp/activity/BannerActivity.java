/*
 * Shows one banner's pictures under a collapsing, coloured header. launch passes the banner name
 * as the "id" extra, and onCreate finishes at once without it. Otherwise it asks SavedMaster for
 * the lists and builds the layout only once they arrive. setup looks up the name, colours the
 * header with the banner's colour and preview, and fills a grid through MainListAdapter. A failed
 * load or an unknown name closes the screen.
 */
package org.cocos2dx.cpp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.android.client.Cocos;
import com.bumptech.glide.Glide;
import com.color.by.number.color.ly.number.draw.R;
import com.qmuiteam.qmui.widget.QMUICollapsingTopBarLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.grouplist.QMUIRecyclerViewBuilder;

import java.util.ArrayList;

import org.cocos2dx.cpp.BaseActivity;

public class BannerActivity extends BaseActivity {
    public static final String EXTRA_ID = "id";
    /**
     * The id passed here is matched against Banner.name, not against an entity id.
     */
    public static void launch(Context context, String id) {
        Intent intent = new Intent(context, BannerActivity.class);
        intent.putExtra(EXTRA_ID, id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String bannerName = getIntent().getStringExtra(EXTRA_ID);
        if (bannerName == null) {
            finish();
            return;
        }
        // This class sets its layout only in setup, after the lists have loaded.
        getEntities(bannerName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cocos.onResume(this);
    }

    private void getEntities(final String bannerName) {
        SavedMaster.getEntities(new Downloader.ListResultListener() {
            @Override
            public void onSuccess(ArrayList<ArrayList<Banner>> entities) {
                setup(bannerName, entities);
            }

            @Override
            public void onFailure() {
                finish();
            }
        });
    }

    /**
     * The lists are indexed 0 hot, 1 copyright and 3 banners. Index 2 is not used here.
     */
    private void setup(String bannerName, ArrayList<ArrayList<Banner>> entities) {
        setContentView(R.layout.banner_activity);
        ArrayList<Banner> hot = entities.get(0);
        ArrayList<Banner> copyright = entities.get(1);
        ArrayList<Banner> banners = entities.get(3);
        Banner banner = null;
        for (int k = 0; k < hot.size(); k++) {
            if (bannerName.equals(hot.get(k).name)) {
                banner = hot.get(k);
                break;
            }
        }
        // The search order is hot, then only the first copyright entry, then the banner list. The
        // first name match wins.
        if (banner == null) {
            if (copyright.size() > 0 && bannerName.equals(copyright.get(0).name)) {
                banner = copyright.get(0);
            }
            if (banner == null) {
                for (int k = 0; k < banners.size(); k++) {
                    if (bannerName.equals(banners.get(k).name)) {
                        banner = banners.get(k);
                        break;
                    }
                }
            }
        }

        // A name found in none of the searched lists closes the screen instead of showing an empty
        // page.
        if (banner == null) {
            finish();
            return;
        }

        // The banner colour fills the container, the app bar and both scrims, so body and header
        // share one colour whether the header is expanded or collapsed.
        findViewById(R.id.container).setBackgroundColor(banner.color);
        findViewById(R.id.appbar).setBackgroundColor(banner.color);
        ImageView image = findViewById(R.id.image);
        Glide.with(this).load(banner.preview).into(image);

        QMUITopBar topBar = findViewById(R.id.topbar);
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        QMUICollapsingTopBarLayout mCollapsingTopBarLayout = findViewById(R.id.collapsing_topbar_layout);
        mCollapsingTopBarLayout.setTitle("");
        mCollapsingTopBarLayout.setContentScrimColor(banner.color);
        mCollapsingTopBarLayout.setStatusBarScrimColor(banner.color);
        mCollapsingTopBarLayout.setScrimAnimationDuration(200);
        QMUIRecyclerViewBuilder builder=new QMUIRecyclerViewBuilder(findViewById(R.id.recyclerView),true);
        builder.setPadding(22,9,22);
        // Free banners use the banner item layout, and all others use the seek layout.
        MainListAdapter adapter = new MainListAdapter(banner.isFree ? R.layout.item_double_layout_banner_v:R.layout.item_double_layout_seek_v);
        builder.setAdapter(adapter);
        adapter.setRecyclerView(builder.build());
        adapter.notifyDataSetChanged(banner);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Every return to this screen passes through requireRateUs.
        ContinueDialog.requireRateUs(this);
    }
}
