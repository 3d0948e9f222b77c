/*
 * Sets up the app process and holds shared static state. onCreate starts AndroidSdk, then starts a
 * background thread that installs a home-screen shortcut (only when Cache has no isInstallShortcut
 * entry) and loads local data. It also initializes SavedMaster, resolves the external save folder
 * and picks night mode for the VIP theme. A static ad listener counts ad shows and clicks, stores
 * the counts in Cache and reports each new count. Static fields also hold a list of registered
 * activities and a weak reference to the current activity.
 */
package org.cocos2dx.cpp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.android.client.AdEventListener;
import com.android.client.AndroidSdk;
import com.support.our.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2dx.cpp.utils.Cache;

public class MyApplication extends MultiDexApplication {
    private static Context context;
    public static String SAVEPATH;
    public static AdEventListener adEventListener = new AdEventListener() {
        // A value of -1 means the count has not yet been read from Cache; the first increment
        // loads the stored value.
        int vcount = -1;
        int fcount = -1;
        int vclick = -1;
        int fclick = -1;

        private HashMap<String, Object> dummyObj = new HashMap<>();

        @Override
        public void onAdShow(String adId, String adName, int adType) {
            super.onAdShow(adId, adName, adType);
            // type 2 is a video ad
            if (adType == 2) {
                // Only type 2 counts as video; every other type is tallied as interstitial.
                vcount = increment("videoshow_", vcount);
            } else {
                fcount = increment("intershow_", fcount);
            }
        }

        // For example, with 4 stored under "videoshow_" and the field at -1, this loads 4, stores
        // 5 and tracks "videoshow_5". The caller keeps the returned 5, so later calls skip the
        // Cache read.
        private int increment(String text, int i) {
            if (i == -1) {
                i = Cache.cache().getInt(text, 0);
            }
            i++;
            Cache.cache().saveObject(text, i);
            AndroidSdk.track(text + i, dummyObj);
            return i;
        }

        @Override
        public void onAdClicked(String adId, String adName, int adType) {
            super.onAdClicked(adId, adName, adType);
            if (adType == 2) {
                vclick = increment("videoclick_", vclick);
            } else {
                fclick = increment("interclick_", fclick);
            }
        }
    };


    public static MyApplication _instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        context = getApplicationContext();
        AndroidSdk.onCreate(this);
        // Shortcut installation and local data loading run off the main thread, and any exception
        // from addShortcut is swallowed.
        new Thread(() -> {
            if (!Cache.cache().hasObject("isInstallShortcut")) {
                try {
                    addShortcut(context.getApplicationContext());
                } catch (Exception e) {

                }
            }

            MainActivity.GetLocalData(getApplicationContext());
        }).start();
        // SavedMaster.init runs before isVIP and useVIPTheme are read below.
        SavedMaster.init();
        try {
            // getExternalFilesDir returns null when external storage is unavailable; the resulting
            // NullPointerException is caught and leaves SAVEPATH null, so users of SAVEPATH must
            // handle null.
            SAVEPATH = getExternalFilesDir(".pixelart").getAbsolutePath() + "/";
        } catch (NullPointerException e) {
            SAVEPATH = null;
        }
        // Night mode is turned on only when the user is VIP and the VIP theme is enabled;
        // otherwise it is forced off.
        if (SavedMaster.isVIP() && SavedMaster.useVIPTheme()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Normally returns the instance stored in onCreate; the double-checked lock guards creation
     * only when none has been stored yet.
     */
    public static MyApplication getInstance() {
        if (_instance == null) {
            synchronized (MyApplication.class) {
                if (_instance == null) {
                    _instance = new MyApplication();
                }
            }
        }
        return _instance;
    }

    public static ArrayList<Activity> activities = new ArrayList<>();

    /**
     * Held weakly so the stored activity can still be garbage-collected. getActivity returns null
     * when nothing has been set, because the NullPointerException is caught, and also once the
     * activity has been collected.
     */
    private static WeakReference<Activity> activity = null;

    public static Activity getActivity() {
        try {
            return activity.get();
        } catch (Exception e) {
            return null;
        }
    }

    public static void setActivity(Activity act) {
        activity = new WeakReference<>(act);
    }

    /**
     * The contains check keeps each activity in the list at most once.
     */
    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    /**
     * Removes the given activity, then finishes every other registered one. The finished
     * activities stay in the list unless removeActivity is called for them.
     */
    public void clearActivity(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
        for (Activity act : activities) {
            act.finish();
        }
    }

    public static void addShortcut(Context context) {
        Intent shortcutIntent;
        // Before Android 8.0 the shortcut is requested by a launcher broadcast carrying the name,
        // icon and launch intent; both paths open LoadingActivity.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcutIntent.putExtra("duplicate", false);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.app_name));
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context, com.color.by.number.color.ly.number.draw.R.drawable.ic_launcher);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
            Intent intent = new Intent(context, LoadingActivity.class);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            context.sendBroadcast(shortcutIntent);
        } else {
            // Android 8.0+ pins the shortcut through ShortcutManager
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            Intent intent = new Intent(context, LoadingActivity.class);
            intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("duplicate", false);
            // The app name string serves as the shortcut id as well as both labels.
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, context.getString(R.string.app_name))

                    .setShortLabel(context.getString(R.string.app_name))

                    .setLongLabel(context.getString(R.string.app_name))

                    .setIcon(Icon.createWithResource(context, com.color.by.number.color.ly.number.draw.R.drawable.ic_launcher))

                    // the intent needs an action, otherwise the shortcut is rejected
                    .setIntent(intent);
            ShortcutInfo shortcutInfo = builder.build();
            shortcutManager.requestPinShortcut(shortcutInfo, null);
        }
    }
}
