/*
 * Acts as a fullscreen splash screen with the navigation bar hidden. When the cached
 * "require-guide" flag is true (it defaults to true when absent), it opens the guide and finishes
 * at once. Otherwise it reads an "id" query parameter from the launching URI and shows either the
 * VIP or the normal loading layout. After 4 seconds it shows a full-screen ad, opens MainActivity
 * with or without that id, and finishes. The id field is written in onCreate and read later by the
 * delayed runnable.
 */
package org.cocos2dx.cpp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.client.AndroidSdk;
import com.color.by.number.color.ly.number.draw.R;
import com.qmuiteam.qmui.widget.grouplist.AutoUtils;

import org.cocos2dx.cpp.BaseActivity;
import org.cocos2dx.cpp.pay.SDKBuilder;
import org.cocos2dx.cpp.utils.Cache;
import org.cocos2dx.cpp.utils.MainHandler;

public class LoadingActivity extends BaseActivity {
    /**
     * Starts empty, but getQueryParameter returns null when the URI has no id, so the runnable
     * checks for both null and empty.
     */
    String id = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before any setContentView call, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideNavigationBar();

        AndroidSdk.onCreate(this, SDKBuilder.getInstance().getBuilder());
        if (Cache.cache().getBoolean("require-guide", true)) {
            GuideActivity.launch(this);
            finish();
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    this.id = uri.getQueryParameter("id");
                }
            }
            if (SavedMaster.isVIP()) {
                AutoUtils.setSize(this, false, 1080, 1920);
                setContentView(R.layout.activity_load_vip);
                AutoUtils.auto(this);
            } else {
                SavedMaster.applyVIPTheme(false, this);
                setContentView(R.layout.activity_load);
            }
            AndroidSdk.registerAdEventListener(MyApplication.adEventListener);
            // Example: a URI ending "?id=abc" launches MainActivity with "abc", while "?id=" or no
            // URI at all launches it without an id.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdMaster.showLoadingFull();
                    if (id == null) {
                        MainActivity.launch(LoadingActivity.this);
                    } else {
                        if (id.isEmpty())
                            MainActivity.launch(LoadingActivity.this);
                        else
                            MainActivity.launch(LoadingActivity.this, id);
                    }
                    finish();
                }
            }, 4000);
        }
    }

    private void hideNavigationBar() {
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // The sticky immersive flag only exists from API 19 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The current flags are ORed in so that flags already set on the decor view are kept.
        uiFlags |= getWindow().getDecorView().getSystemUiVisibility();
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

}
