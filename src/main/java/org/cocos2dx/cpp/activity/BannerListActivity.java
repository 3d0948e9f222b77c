/*
 * Lists every banner in the fourth of the lists from SavedMaster, with BannerAdapter drawing the
 * tiles and handling taps. The layout is set only after the lists load, and a failed load closes
 * the screen. Leaving the screen, through the back view or the system back, goes through
 * onBackPressed, which requests the theme-back interstitial first.
 */
package org.cocos2dx.cpp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.color.by.number.color.ly.number.draw.R;
import com.qmuiteam.qmui.widget.grouplist.QMUIRecyclerViewBuilder;

import java.util.ArrayList;

import org.cocos2dx.cpp.BaseActivity;

public class BannerListActivity extends BaseActivity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, BannerListActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getEntities();
    }

    private void getEntities() {
        SavedMaster.getEntities(new Downloader.ListResultListener() {
            @Override
            public void onSuccess(ArrayList<ArrayList<Banner>> entities) {
                setup(entities);
            }

            @Override
            public void onFailure() {
                finish();
            }
        });
    }

    private void setup(ArrayList<ArrayList<Banner>> entities) {
        setContentView(R.layout.banner_list_activity);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Index 3 holds the banner list, the same index BannerActivity searches.
        ArrayList<Banner> banners = entities.get(3);

        QMUIRecyclerViewBuilder builder=new QMUIRecyclerViewBuilder(findViewById(R.id.recyclerView),true);
        builder.setPadding(69,45,45);
        BannerAdapter adapter = new BannerAdapter();
        builder.setAdapter(adapter);
        // The built view goes to the adapter before notifyDataSetChanged, which refreshes through
        // it.
        adapter.setRecyclerView(builder.build());
        adapter.notifyDataSetChanged(banners);
    }

    @Override
    public void onBackPressed() {
        AdMaster.showThemeBackFull();
        super.onBackPressed();
    }
}
