/*
 * Runs the app's home screen: an outer pager with two pages, where page 0 is built from a remote
 * list download and page 1 shows the user's saved and collected pictures in two inner tabs.
 * onCreate wires the payment and SDK callbacks, the drawer, the toolbar and the pager in an order
 * the later steps rely on, since setupToolBar needs the support action bar that
 * setupNavigationView installs. When the list download succeeds, the page is filled with banner
 * and list sections and any picture id from the launch intent is fetched. When it fails, pictures
 * bundled under the locald asset folder, which GetLocalData reads into a shared static list, are
 * shown through GetLocalBanner. A timer polls network status to show or hide an error label, and a
 * picture delivered to success() opens a dialog on the UI thread.
 */
package org.cocos2dx.cpp.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.android.client.AndroidSdk;
import com.color.by.number.color.ly.number.draw.R;
import com.google.android.material.navigation.NavigationView;
import com.qmuiteam.qmui.listener.ResultListener;
import com.qmuiteam.qmui.util.QMUIDeviceHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUIPagerAdapter;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.grouplist.AutoUtils;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;
import com.qmuiteam.qmui.widget.grouplist.QMUIRecyclerViewBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.cocos2dx.cpp.BaseActivity;
import org.cocos2dx.cpp.pay.IPayCallback;
import org.cocos2dx.cpp.pay.PaymentListener;
import org.cocos2dx.cpp.pay.SDKBuilder;
import org.cocos2dx.cpp.utils.Cache;
import org.cocos2dx.cpp.utils.FbActivityListner;
import org.cocos2dx.cpp.utils.MainHandler;
import org.cocos2dx.cpp.utils.NetWorkStateReceiver;
import org.cocos2dx.cpp.utils.RingReceiver;
import org.cocos2dx.cpp.utils.Tools;
import org.cocos2dx.cpp.utils.UtilsPicture;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two listener interfaces whose callbacks are fail, success and dismissImediately
 * below, and registers itself with FbActivityListner in onCreate.
 */
public class MainActivity extends BaseActivity implements Downloader.downloadListener, ContinueDialog.ChooseListener {
    /**
     * Handed to Downloader and ContinueDialog so they can reach this activity without holding it
     * strongly; it is set at the start of onCreate, before any download can report back.
     */
    private WeakReference<MainActivity> mainActivityWeakReference;
    private LottieAnimationView lottieAnimationView;
    private View decorView;
    /**
     * Flags last computed by hideNavigationBar; they are rebuilt from scratch on every call.
     */
    private int uiOptions;
    /**
     * Label shown when the device is offline or after a failed list download; only the polling
     * timer in setupToolBar changes its visibility.
     */
    TextView netErrortView;
    /**
     * Outer two-page pager: page 0 is the downloaded list, page 1 the user's pictures.
     */
    QMUIViewPager pager;
    /**
     * Inner pager of the pictures page; it stays null until page 1 of the outer pager is first
     * built, hence the null check in dismissImediately.
     */
    QMUIViewPager viewPagerMine;
    /**
     * -1 means no tab is selected yet, which lets selectTab skip deselecting on its first call.
     */
    int selectedPos = -1;
    /**
     * One view per outer page, filled by setupTab in page order; its length must match the outer
     * pager's count of two.
     */
    View[] tabs = new View[2];
    /**
     * Kept from onCreateOptionsMenu so the VIP purchase callback can remove the buy item later.
     */
    private Menu menu;

    /**
     * Starts the home screen with no picture id, using the same slide animation pair as the
     * overload below.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.security_slide_in_left,R.anim.security_slide_right);
    }

    /**
     * Same as launch(Activity) but passes a picture id as the "id" extra; getFbSource later reads
     * it and, when it is non-empty, asks Downloader to fetch that picture.
     */
    public static void launch(Activity activity, String id) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.security_slide_in_left,R.anim.security_slide_right);
    }




    /**
     * Opens a fixed social post and tracks the click. The inner try prefers the native app's link
     * scheme: getApplicationInfo throws when the package com.facebook.katana is absent, and a
     * disabled app is skipped too, so in both cases intent stays null and the plain web address is
     * used. If no activity can handle the chosen intent, the exception is printed and nothing else
     * happens.
     */
    public void onFbReward(View view) {
        try {
            AndroidSdk.track("FB_click");
            Intent intent = null;
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                if (ai.enabled) {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/example.page/posts/1000000000000001"));
                }
            } catch (Exception e) {
            }
            if (intent == null) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/example.page/posts/1000000000000001"));
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalStateException | SecurityException e) {
        }
    }


    /**
     * A failed single-picture download needs no handling here.
     */
    @Override
    public void fail() {

    }

    /**
     * Receives a downloaded picture. Its origin is queued into the cache only when it is neither
     * cached nor already loading, so repeated deliveries of the same picture start at most one
     * load. The saved-state lookup runs on the calling thread and the dialogs go through
     * runOnUiThread, which runs at once on the UI thread and posts otherwise.
     */
    @Override
    public void success(final Banner.Entity entity) {
        if (!Cache.cache().hasObject(entity.origin) && !Cache.cache().isLoading(entity.origin)) {
            Cache.cache().cacheUrl(entity.origin, false);
        }
        // A null result is treated the same as a picture that is not being drawn.
        final Banner.Entity.SavedEntity entitySave = SavedMaster.checkSavedAndCollected(entity.id, entity.origin);
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        AndroidSdk.track("FB_pop-ups");
                        // A picture not drawn yet is stored as saved before its dialog opens. One
                        // already drawn goes straight to the continue dialog.
                        if (entitySave == null || !entitySave.isDrawing){
                            SavedMaster.saveOriginFb(entity);
                            ContinueDialog.showFbDialog(MainActivity.this , entity , mainActivityWeakReference);
                        }else{
                            ContinueDialog.showContinue(MainActivity.this , entity, true , false , true);
                        }
                    }
                }
        );
    }

    /**
     * Moves the outer pager to the pictures page and its inner pager to the first tab, the saved
     * pictures. Both are null-checked because viewPagerMine exists only once the pictures page has
     * been built, and exceptions are printed rather than thrown.
     */
    @Override
    public void dismissImediately() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if (pager != null){
                                pager.setCurrentItem(1);
                            }
                            if (viewPagerMine != null){
                                viewPagerMine.setCurrentItem(0);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    //本地data.json
    public static class LocalPixelData{
        public String folderName;//文件夹名
        public String imageName;//原图图片名
        public String svgName;//svg文件名

        /**
         * Asset path of the SVG, used to open it in WriteToCache. Example: folderName "a" and
         * svgName "b.svg" give "locald/a/b.svg".
         */
        public String getPixelId(){
            return String.format("locald/%s/%s" , folderName , svgName);
        }

        /**
         * Asset path of the source image; it is also the cache key that marks the image as already
         * exported.
         */
        public String getPhotoUrl(){
            return String.format("locald/%s/%s" , folderName , imageName);
        }

        /**
         * Copies one bundled picture into the app cache. The SVG text is read synchronously and
         * stored under a key that inserts "locald_" before the file name, e.g.
         * "locald/a/locald_b.svg", which is the same string getJsonData reports as origin. Read
         * errors are swallowed, leaving that key absent so a later call tries again.
         */
        public void WriteToCache(Context context){
            String cacheSvgKey = String.format("locald/%s/locald_%s", folderName , svgName);
            if (!Cache.cache().has(cacheSvgKey ,  false)){
                //svg缓存
                try{
                    InputStream stream = context.getAssets().open(getPixelId());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line terminators, so the cached SVG is the file's lines
                    // joined with nothing between them.
                    while((line = reader.readLine()) != null){
                        sb.append(line);
                    }
                    reader.close();
                    Cache.cache().cache(cacheSvgKey , sb.toString().getBytes() , false);
                }catch (Exception ignore){

                }
            }
            //图片缓存
            if (!Cache.cache().hasObject(getPhotoUrl())){
                //没有缓存数据 ， 写掉数据
                MainHandler.getInstance().post(() -> {
                    // Decoding and saving run later on MainHandler, so the PNG may not exist yet
                    // when getJsonData's preview path is first used. The file is named after the
                    // folder plus "0.png" under the app's save folder.
                    Bitmap bitmap = UtilsPicture.getBitmapFromAsset(context, getPhotoUrl());
                    if (bitmap != null) {
                        UtilsPicture.savePicture(bitmap, Tools.getSavePath() + Tools.getFileName() + "/" + folderName + "0.png");
                        // Marker entry keyed by the image's asset path that makes later calls skip
                        // the export; it is written only after a bitmap was decoded, so a failed
                        // decode is retried next time.
                        Cache.cache().saveObject(getPhotoUrl(), 0);
                    }
                });
            }
        }

        /**
         * Builds the JSON that Banner.Entity is constructed from in GetLocalBanner: origin matches
         * the SVG cache key, preview points at the PNG that WriteToCache exports, and price is
         * "free". Returns null only if JSONObject.put throws.
         */
        public JSONObject getJsonData(){
            JSONObject object = new JSONObject();

            String preview = Tools.getSavePath() + Tools.getFileName() + "/" + folderName + "0.png";
            try{
                object.put("origin" , String.format("locald/%s/locald_%s" , folderName , svgName));
                object.put("preview" , preview);
                object.put("price" , "free");
            }catch (JSONException e){
                return null;
            }

            return object;
        }
    }


    /**
     * Shared list of bundled pictures. Empty means not loaded yet; GetLocalData replaces it with
     * null on any load error, which is how GetLocalBanner learns to stop waiting.
     */
    public static List<LocalPixelData> localPixelData = new ArrayList<>();

    /**
     * 得到本地图片
     * */
    public static Banner GetLocalBanner(){
        // Blocks the calling thread, polling every 10 ms, until GetLocalData has filled the shared
        // list. It never returns while the list is empty, unless loading failed and left it null.
        while (localPixelData != null && localPixelData.size() == 0){
            try{
                Thread.sleep(10);
            }catch (Exception ignore){
            }
        }
        // Each bundled picture becomes one entity; with a null list the loop adds nothing and an
        // empty Banner is returned.
        ArrayList<Banner.Entity> list_entity = new ArrayList<>();
        for (int i = 0 ; localPixelData != null && i < localPixelData.size() ; i ++){
            list_entity.add(new Banner.Entity(false , localPixelData.get(i).getJsonData()));
        }
        // Registers every entity by id in SavedMaster's map and runs its saved and collected check
        // with an empty origin, so bundled pictures are known there just as downloaded ones are.
        for (Banner.Entity e : list_entity){
            SavedMaster.allEntitiesMap.put(e.id , e);
            SavedMaster.checkSavedAndCollected(e.id , "");
        }
        return new Banner(list_entity);
    }

    /**
     * 得到本地数据
     * */
    public static void GetLocalData(Context context){
        // Loads only once: a non-empty list means an earlier call already succeeded.
        if (localPixelData.size() != 0){
            return;
        }

        try {
            List<LocalPixelData> pixelDataList = new ArrayList<>();
            // The asset is one JSON object keyed by folder name, and each value holds "image" and
            // "svg" file names, e.g. {"a":{"image":"a.png","svg":"b.svg"}} yields one entry with
            // folderName "a".
            InputStream stream = context.getAssets().open("locald/data.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null){
                sb.append(line);
            }
            reader.close();
            JSONObject jsonObject = new JSONObject(sb.toString());
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()){
                String folderName = iterator.next();
                JSONObject json = jsonObject.getJSONObject(folderName);
                LocalPixelData pixelData = new LocalPixelData();
                pixelData.folderName = folderName;
                pixelData.imageName = json.getString("image");
                pixelData.svgName = json.getString("svg");
                pixelDataList.add(pixelData);
            }
            // Every entry is cached before the list is published with addAll, so GetLocalBanner,
            // which waits on the list size, sees entries only after their SVGs are cached and
            // their image exports are queued.
            for (int i = 0 ; i < pixelDataList.size() ; i ++){
                pixelDataList.get(i).WriteToCache(context);
            }
            localPixelData.addAll(pixelDataList);
        } catch (Exception e) {
            // Any failure, such as a missing asset, bad JSON or a missing key, sets the list to
            // null rather than leaving it empty. This releases GetLocalBanner's wait, and the
            // partly built list is discarded.
            localPixelData = null;
        }
    }


    /**
     * Alarm service handle, fetched on the first AlarmSetter call and reused after that.
     */
    static AlarmManager am = null;
    /**
     * Schedules one RTC_WAKEUP broadcast to RingReceiver at the next 20:00 local time. With
     * FLAG_CANCEL_CURRENT and the fixed request code 0, each call cancels the previous pending
     * intent, so calling it on every onCreate leaves a single alarm.
     */
    public static void AlarmSetter(Context context){
        if (am == null){
            am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        }
        Calendar calendar = Calendar.getInstance();
        // From 20:00 onward today's slot has passed. Adding five hours always crosses midnight
        // before the hour is set to 20: 21:30 becomes 02:30 next day and then 20:00 next day,
        // while 15:00 skips this branch and becomes 20:00 today.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 20){
            //次日八点重新激发。
            calendar.add(Calendar.HOUR_OF_DAY , 5);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND , 0);

        Intent intent = new Intent(context, RingReceiver.class);
        intent.setAction("com.color.by.number.color.ly.number.draw_alarm_notification.RING");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // From KitKat on, setExact keeps delivery at the set time; older versions use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        }
    }

    /**
     * Keeps the VIP flag in step with payment results: success sets it and failure clears it,
     * while cancels, system errors and price data leave it unchanged.
     */
    private IPayCallback iPayCallback = new IPayCallback() {
        @Override
        public void onPaymentSuccess(int billId) {
            SavedMaster.setVIP(true);//是vip
        }

        @Override
        public void onPaymentFail(int failCode) {
            SavedMaster.setVIP(false);//不是vip
        }

        @Override
        public void onPaymentCanceled(int c) {

        }

        @Override
        public void onPaymentSystemError(int errorCode, String message) {

        }

        @Override
        public void onReceiveBillPrices(String data) {

        }

        // Once the payment system reports it is ready, purchase records are requested for bill ids
        // 1, 2 and 3.
        @Override
        public void onPaymentSystemValid() {
            //请求购买记录
            AndroidSdk.query(1);
            AndroidSdk.query(2);
            AndroidSdk.query(3);
        }
    };
    /**
     * The weak reference is set before anything that can call back with it. setContentView must
     * come before the view lookups. setupNavigationView installs the support action bar that
     * setupToolBar, which it calls, needs, and decorView is read before hideNavigationBar uses it.
     * AlarmSetter runs on every creation.
     */
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        PaymentListener.getInstance().register(iPayCallback);
        mainActivityWeakReference = new WeakReference<MainActivity>(MainActivity.this);
        FbActivityListner.getInstance().setListener(this);
        QMUIDeviceHelper.hideNavigationBar(this);
        hideStatusbar();
        // Clears the launcher badge count and any shown reminder notification whenever the home
        // screen opens.
        ShortcutBadger.removeCount(getApplicationContext());
        RingReceiver.cancelNotification(getApplicationContext());

        if (!Cache.cache().hasObject("isInstallShortcut")){
            // The flag is written before the shortcut is added, so the shortcut is attempted only
            // on the first launch.
            Cache.cache().saveObject("isInstallShortcut",true);
            MyApplication.addShortcut(getApplicationContext());
        }

        AndroidSdk.onCreate(this, SDKBuilder.getInstance().getBuilder());
        AlarmSetter(this);
        AndroidSdk.registerAdEventListener(MyApplication.adEventListener);
        AutoUtils.setSize(this, false, 1080, 1920);
        setContentView(R.layout.main_activity);
        lottieAnimationView = findViewById(R.id.lotte_fb);
        netErrortView = findViewById(R.id.netStatus_Text);
        setupNavigationView();
        decorView = getWindow().getDecorView();
        hideNavigationBar();
        setupTabSegment();
        if (!Cache.cache().hasObject("self_first_open")){
            Cache.cache().saveObject("self_first_open" , true);
            AndroidSdk.track("self_first_open", new HashMap<>());
        }
        AndroidSdk.track("app_launch", new HashMap<>());
    }

    /**
     * Fetches the picture named by the intent's "id" extra, if it is present and non-empty,
     * through Downloader; the result comes back in success(). It runs for the launch intent only
     * after the list download succeeds, and for later intents from onNewIntent.
     */
    private void getFbSource(Intent intent) {
        String id = intent.getStringExtra("id");
        if (id != null && !id.isEmpty()) {
            Downloader.downSourceById(id, mainActivityWeakReference);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getFbSource(intent);
    }

    /**
     * Unregisters the payment callback and the listener, and cancels the polling timer, whose task
     * would otherwise keep posting to this activity after it is gone.
     */
    @Override
    protected void onDestroy() {
        PaymentListener.getInstance().unregister(iPayCallback);
        FbActivityListner.getInstance().unRegister();
        if (netStatusTimer != null) {
            netStatusTimer.cancel();
        }
        AndroidSdk.onDestroy();
        super.onDestroy();
    }


    /**
     * Back presses are passed to AndroidSdk.onQuit instead of going to the default handling.
     */
    @Override
    public void onBackPressed() {
        AndroidSdk.onQuit();
    }

    /**
     * Each resume forwards to the SDK and to the rate prompt check. The "show_vip_success" flag is
     * deleted before its dialog opens, so the dialog shows once per flag write, and accepting it
     * applies the VIP theme.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        AndroidSdk.onResume(this);
        ContinueDialog.requireRateUs(this);

        if (Cache.cache().getBoolean("show_vip_success" , false)){
            Cache.cache().deleteObject("show_vip_success");
            ContinueDialog.showVIPSuccess(MainActivity.this, new ResultListener() {
                @Override
                public void onSuccess() {
                    SavedMaster.applyVIPTheme(true , MainActivity.this);
                }
            });
        }
    }

    /**
     * Builds page 0. The inflated root must be a ViewGroup, since a centered loading view is added
     * to it and removed once the download reports back. The view is returned at once, and the
     * callback fills in the sections later.
     */
    private View setupListView(ViewGroup container) {
        View viewInflate = getLayoutInflater().inflate(R.layout.main_list, container, false);
        EmptyLoadingView emptyView = new EmptyLoadingView(this);
        ((ViewGroup) viewInflate).addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        emptyView.show(true);
        Downloader.downloadList(new Downloader.ListResultListener() {
            @Override
            public void onSuccess(ArrayList<ArrayList<Banner>> banners) {
                // The launch intent's picture id is handled only now, after the list is available.
                getFbSource(getIntent());
                emptyView.hide();
                ((ViewGroup) viewInflate).removeView(emptyView);
                QMUIGroupListView listView = viewInflate.findViewById(R.id.list_view);
                Context context = viewInflate.getContext();
                int titles[] = {
                        R.string.main_header_recommand,
                        R.string.main_title_all,
                        R.string.main_title_banner2,
                        R.string.main_title_copyright
                };
                createBannerSegment(context, listView, titles[0], banners.get(0),null);

                ArrayList<Banner> bannerCopyright = banners.get(1);
                if (bannerCopyright.size() > 0){
                    final Banner copyRight = bannerCopyright.get(0);
                    createListSegment(context, listView, copyRight.name, copyRight, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BannerActivity.launch(MainActivity.this,copyRight.name);
                        }
                    });
                }

                //获取全部
                createListSegment(context, listView, getResources().getString(titles[1]), banners.get(2).get(0), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MoreActivity.launch(MainActivity.this, "all");
                    }
                });
                //获取全部banner
                createBannerSegment(context, listView,titles[2],banners.get(3),new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BannerListActivity.launch(MainActivity.this);
                    }
                });
                // Each banner in the last group gets its own list section, whose "more" action
                // opens that banner by name.
                ArrayList<Banner> bannerTribe = banners.get(banners.size() - 1);
                for (int i = 0; i < bannerTribe.size(); i++) {
                    final Banner banner = bannerTribe.get(i);
                    createListSegment(context, listView, banner.name, banner, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MoreActivity.launch(MainActivity.this, banner.name);
                        }
                    });
                }


                // The welcome dialog shows only once: the remote flag must be on and no
                // "_WELCOME_" marker may be cached, and the marker is written right after the
                // dialog opens.
                if (AndroidSdk.getRemoteConfigBoolean("welcome") &&
                !Cache.cache().hasObject("_WELCOME_")){
                    //有欢迎语 ， 激发
                    ContinueDialog.showWelcome(MainActivity.this);
                    Cache.cache().saveObject("_WELCOME_" , true);
                }
            }

            // Adds a titled horizontal banner row to the group list. With a null actionListener,
            // the "more" label is made INVISIBLE, which keeps its space in the header. The data is
            // pushed last, after the adapter has its RecyclerView and the section is attached.
            private void createBannerSegment(Context context, QMUIGroupListView listView, int header, ArrayList<Banner> group, View.OnClickListener actionListener) {
                QMUIGroupListView.Section section = QMUIGroupListView.newSection(context);
                View groupHeader = getLayoutInflater().inflate(R.layout.main_list_header, null, false);
                ((TextView) groupHeader.findViewById(R.id.title)).setText(context.getString(header));
                TextView more = groupHeader.findViewById(R.id.action_more);
                if (actionListener == null) {
                    more.setVisibility(View.INVISIBLE);
                } else {
                    more.setOnClickListener(actionListener);
                }
                section.setCustomTitleView(groupHeader);
                QMUIRecyclerViewBuilder horizontalBuilder = new QMUIRecyclerViewBuilder(context, false);
                horizontalBuilder.setPadding(48, 12, 30);
                horizontalBuilder.setViewPagerStyle();

                BannerAdapter bannerAdapterInner = new BannerAdapter();
                horizontalBuilder.setAdapter(bannerAdapterInner);
                RecyclerView binnerList = horizontalBuilder.build();
                bannerAdapterInner.setRecyclerView(binnerList);
                section.setCustomView(binnerList);
                section.addTo(listView);
                section.setTitleMargin(Tools.scaleDp2Px(MainActivity.this, 6), 0);
                bannerAdapterInner.notifyDataSetChanged(group);
            }

            // Like createBannerSegment but for a single Banner shown through MainListAdapter; the
            // header's "more" label always stays visible and gets actionListener.
            private void createListSegment(Context context, QMUIGroupListView groupListView, CharSequence header, Banner bannerGroup, View.OnClickListener actionListener) {
                QMUIGroupListView.Section section = QMUIGroupListView.newSection(context);
                View groupHeader = getLayoutInflater().inflate(R.layout.main_list_header, null, false);
                ((TextView) groupHeader.findViewById(R.id.title)).setText(header);
                TextView more = groupHeader.findViewById(R.id.action_more);
                more.setOnClickListener(actionListener);
                section.setCustomTitleView(groupHeader);
                QMUIRecyclerViewBuilder listBuilder = new QMUIRecyclerViewBuilder(context, false);
                listBuilder.setPadding(36, 0, 6);
                MainListAdapter listAdapter = new MainListAdapter(R.layout.item_double_layout);
                listBuilder.setAdapter(listAdapter);
                RecyclerView list = listBuilder.build();
                listAdapter.setRecyclerView(list);
                section.setCustomView(list);
                section.addTo(groupListView);
                section.setTitleMargin(Tools.scaleDp2Px(MainActivity.this, 6), 0);
                listAdapter.notifyDataSetChanged(bannerGroup);
            }

            // Falls back to bundled pictures. loadFailure makes the polling timer keep the error
            // label visible even when the device is online. GetLocalBanner blocks the thread this
            // callback runs on until GetLocalData has filled the list or set it to null.
            @Override
            public void onFailure() {
                Downloader.loading = false;
                loadFailure = true;
                emptyView.hide();
                ((ViewGroup) viewInflate).removeView(emptyView);
                AndroidSdk.track("download_fails", new HashMap<>());
                LocalView localView = new LocalView(MainActivity.this,MainActivity.GetLocalBanner());
                ((ViewGroup) viewInflate).addView(localView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        });
        return viewInflate;
    }


    /**
     * Builds a page whose two buttons each open a coming-soon dialog; the dialog's OK action
     * cancels it.
     */
    private View setupDIY(final ViewGroup container) {
        View diyView = LayoutInflater.from(container.getContext()).inflate(R.layout.diy_list, container, false);
        AutoUtils.auto(diyView);
        diyView.findViewById(R.id.dot_scene).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new QMUIDialog.MessageDialogBuilder(v.getContext())
                        .setMessage(R.string.tip_coming_soon)
                        .addAction(android.R.string.ok, new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.cancel();
                            }
                        }).create().show();
            }
        });
        diyView.findViewById(R.id.importer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new QMUIDialog.MessageDialogBuilder(v.getContext())
                        .setMessage(MainActivity.this.getString(R.string.tip_coming_soon))
                        .addAction(android.R.string.ok, new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.cancel();
                            }
                        }).create().show();
            }
        });
        return diyView;
    }

    /**
     * Sets up the outer pager. hydrate creates pages lazily: position 0 builds the list page,
     * which starts the list download, and any other position builds the pictures page. Each page
     * object is its own view, hence the identity check in isViewFromObject.
     */
    private void setupTabSegment() {
        pager = findViewById(R.id.view_pager);
        pager.setAdapter(new QMUIPagerAdapter() {
            @Override
            protected Object hydrate(ViewGroup container, int position) {
                if (position == 0) {
                    return setupListView(container);
                } else {
                    return setupMine(container);
                }
            }

            @Override
            protected void populate(ViewGroup container, Object item, int position) {
                container.addView((View) item);
            }

            @Override
            protected void destroy(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }
        });
        // On each page change, page 0 rebuilds the toolbar, which also restarts the network timer,
        // and page 1 hides the toolbar; the matching tab is then highlighted.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            void bindPosition(int position) {
                switch (position) {
                    case 0:
                        setupToolBar(R.string.app_name);
                        break;
                    case 1:
                        MainActivity.this.findViewById(R.id.tool_bar).setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                bindPosition(position);
                selectTab(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        // Swiping is off, so pages change only through tab clicks or setCurrentItem calls.
        pager.setSwipeable(false);
        setupTab(pager);
    }

    /**
     * Set once the list download has failed and never cleared in this class, so from then on the
     * error label stays visible.
     */
    private boolean loadFailure = false;
    /**
     * Polling timer for the network label; it is replaced on every setupToolBar call and cancelled
     * in onDestroy.
     */
    private Timer netStatusTimer;
    /**
     * Shows the toolbar, restarts the network label timer and sets the title. With the VIP theme
     * on, an image replaces the text title; otherwise name is shown as text.
     */
    private void setupToolBar(int name) {
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);

        // Polls every 100 ms, starting at once, on the timer's background thread. The label is
        // updated on the UI thread and only when its visibility actually changes. One timer runs
        // at a time, until the activity is destroyed.
        if (netStatusTimer != null) {
            netStatusTimer.cancel();
        }
        netStatusTimer = new Timer();
        netStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A one-element array, so the value chosen by the branches below can still be
                // captured by the lambda.
                final int[] status = new int[1];
                if (!NetWorkStateReceiver.CheckNetStatus(MainActivity.this)) {
                    status[0] = View.VISIBLE;
                } else {
                    status[0] = View.GONE;
                }
                if (loadFailure){
                    status[0] = View.VISIBLE;
                }
                runOnUiThread(() -> {
                    if (netErrortView != null && netErrortView.getVisibility() != status[0]) {
                        netErrortView.setVisibility(status[0]);
                    }
                });
            }
        }, 0, 100);

        if (SavedMaster.isVIPThemeNow()){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            ImageView vipTitle = toolbar.findViewById(R.id.vip_title);
            vipTitle.setVisibility(View.VISIBLE);
            vipTitle.setImageResource(R.drawable.ic_app_name);
        }else {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            ImageView vipTitle = toolbar.findViewById(R.id.vip_title);
            vipTitle.setVisibility(View.GONE);
            toolbar.setTitle(getString(name));
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Tags each tab view with its page index so one shared click listener can move the pager; tab1
     * maps to page 0 and tab3 to page 1. Selecting tab 0 matches the pager's start page.
     */
    private void setupTab(final QMUIViewPager pager) {
        tabs[0] = findViewById(R.id.tab1);
        tabs[1] = findViewById(R.id.tab3);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was set as an Integer by the loop below and is unboxed here.
                int position = (int) v.getTag();
                pager.setCurrentItem(position);
            }
        };
        for (int i = 0; i < tabs.length; i++) {
            View tab = tabs[i];
            tab.setTag(i);
            tab.setOnClickListener(listener);
        }
        selectTab(0);
    }

    /**
     * Deselects the previous tab unless it is the same one or none is selected yet (-1), then
     * marks position as selected. Example: going from 0 to 1 clears tab 0 and sets tab 1, while
     * repeating 1 only sets tab 1 again.
     */
    private void selectTab(int position) {
        if (selectedPos != position && selectedPos >= 0) {
            tabs[selectedPos].setSelected(false);
        }
        selectedPos = position;
        tabs[selectedPos].setSelected(true);
    }

    /**
     * Builds page 1: a two-tab strip for saved and collected pictures that drives an inner
     * two-page pager. Each inner page shows either a list or an empty placeholder, and observers
     * registered with SavedMaster switch between the two as the data changes.
     */
    private View setupMine(ViewGroup container) {
        final View view = getLayoutInflater().inflate(R.layout.my_pictures, container, false);
        final QMUITabSegment tabSegment = view.findViewById(R.id.tab_segment);
        viewPagerMine = view.findViewById(R.id.view_pager);
        QMUITabSegment.Tab my_picture = new QMUITabSegment.Tab(
                ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_my_picture),
                ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_my_picture_selected),
                getString(R.string.my_picture), false);
        QMUITabSegment.Tab collected = new QMUITabSegment.Tab(
                ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_my_collected),
                ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_my_collected_selected),
                getString(R.string.my_collected), false);
        tabSegment.setDefaultSelectedColor(ContextCompat.getColor(MainActivity.this, R.color.color_tab_mine_selected));
        tabSegment.addTab(my_picture).addTab(collected);
        tabSegment.setHasIndicator(true);
        viewPagerMine.setAdapter(new QMUIPagerAdapter() {
            @Override
            protected Object hydrate(ViewGroup container, int position) {
                // populate and destroy cast the root of this layout to QMUIEmptyView, so the root
                // must be one.
                return LayoutInflater.from(MainActivity.this).inflate(R.layout.my_picture_page, container, false);
            }

            @Override
            protected void populate(final ViewGroup container, Object item, final int position) {
                // Position 0 shows saved pictures and position 1 collected ones, and an empty
                // source gets the placeholder instead of a list. The binding is posted, so it runs
                // after the page is added to the container just below.
                final QMUIEmptyView emptyView = (QMUIEmptyView) item;
                if (position == 0 && SavedMaster.savedEntities.size() == 0){
                    bindEmpty(container , position , emptyView);
                }else if (position == 1 && SavedMaster.collectedEntities.size() == 0){
                    bindEmpty(container , position , emptyView);
                }else {
                    bind(position , emptyView);
                }
                container.addView(emptyView);
            }

            // Sets up a two-column grid on the page's list view and fills it from the matching
            // SavedMaster list. It then registers an observer that refreshes the adapter on every
            // change and also shows the placeholder when the list becomes empty. Each call
            // registers a further observer.
            private void bind(int position , QMUIEmptyView emptyView){
                emptyView.post(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView recyclerView = emptyView.findViewById(R.id.list_view);
                        if (position == 0){
                            QMUIRecyclerViewBuilder builder = new QMUIRecyclerViewBuilder(recyclerView, 2, true);
                            builder.setPadding(24, 24, 18);
                            final MineAdapter mineAdapter = new MineAdapter(MainActivity.this, R.layout.item_single_layout_v_collect, false);
                            builder.setAdapter(mineAdapter);
                            mineAdapter.setRecyclerView(recyclerView);
                            mineAdapter.notifyDataSetChanged(SavedMaster.savedEntities);
                            SavedMaster.registerDrawingObserver(new SavedMaster.DataSetObserver() {
                                @Override
                                public void onDataSetChanged() {
                                    if (SavedMaster.savedEntities.size() == 0) {
                                        bindEmpty(container , position , emptyView);
                                    }
                                    mineAdapter.notifyDataSetChanged(SavedMaster.savedEntities);
                                }
                            });
                        }else {
                            QMUIRecyclerViewBuilder builder = new QMUIRecyclerViewBuilder(recyclerView, 2, true);
                            builder.setPadding(24, 24, 18);
                            final MineAdapter mineAdapter = new MineAdapter(MainActivity.this, R.layout.item_single_layout_v_collect, true);
                            builder.setAdapter(mineAdapter);
                            mineAdapter.setRecyclerView(recyclerView);
                            mineAdapter.notifyDataSetChanged(SavedMaster.collectedEntities);
                            SavedMaster.registerCollectedObserver(new SavedMaster.DataSetObserver() {
                                @Override
                                public void onDataSetChanged() {
                                    if (SavedMaster.collectedEntities.size() == 0) {
                                        bindEmpty(container , position , emptyView);
                                    }
                                    mineAdapter.notifyDataSetChanged(SavedMaster.collectedEntities);
                                }
                            });
                        }
                    }
                });

            }

            // Shows a placeholder and registers an observer that rebinds the list. For saved
            // pictures, a text with an icon is shown and any change rebinds. For collected ones,
            // an inflated layout is shown and only a change that leaves at least one item rebinds.
            private void bindEmpty(final ViewGroup container, final int position, final QMUIEmptyView emptyView){
                emptyView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (position == 0){
                            TextView textView = new TextView(container.getContext());
                            textView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_empty), null, null);
                            textView.setCompoundDrawablePadding(Tools.scaleDp2Px(container.getContext(),2));
                            textView.setTextColor(getResources().getColor(R.color.A1));
                            textView.setText(getString(R.string.tip_no_picture));
                            textView.setGravity(Gravity.CENTER);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                            emptyView.showCustomView(textView);
                            SavedMaster.registerDrawingObserver(new SavedMaster.DataSetObserver() {
                                @Override
                                public void onDataSetChanged() {
                                    emptyView.hideCustomView();
                                    bind(position, emptyView);
                                }
                            });
                        }else {
                            View placeholder = LayoutInflater.from(container.getContext())
                                    .inflate(R.layout.empty_view_ae, container, false);
                            emptyView.showCustomView(placeholder);
                            SavedMaster.registerCollectedObserver(new SavedMaster.DataSetObserver() {
                                @Override
                                public void onDataSetChanged() {
                                    if (SavedMaster.collectedEntities.size() > 0) {
                                        emptyView.hideCustomView();
                                        bind(position, emptyView);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            // Clears any placeholder before the page view is removed.
            @Override
            protected void destroy(ViewGroup container, int position, Object object) {
                QMUIEmptyView emptyView = (QMUIEmptyView)object;
                emptyView.hideCustomView();
                container.removeView(emptyView);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view==o;
            }
        });
        viewPagerMine.setSwipeable(false);
        tabSegment.setupWithViewPager(viewPagerMine, false);
        return view;
    }

    /**
     * The buy item is added only for users who are not VIP. The menu is stored so the item can be
     * removed after a purchase without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!SavedMaster.isVIP()){
            getMenuInflater().inflate(R.menu.vip, menu);
        }
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A successful VIP purchase from the toolbar removes the buy item, tracks the payment and
     * applies the VIP theme.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()){
            case R.id.buy_vip:
                AndroidSdk.track("vip_click_toprightcorner");
                ContinueDialog.showVip(this, new ResultListener() {
                    @Override
                    public void onSuccess() {
                        MainActivity.this.menu.removeItem(item.getItemId());
                        AndroidSdk.track("vip_paid_toprightcorner");
                        SavedMaster.applyVIPTheme(true , MainActivity.this);
                    }
                });
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the toolbar the support action bar and links it to the drawer. Outside night mode, the
     * menu's item listener drives onNavigationItemClick. In night mode, click listeners are set
     * instead on six views looked up by id inside the navigation view, so those ids must exist
     * there. Ends with setupToolBar, which needs the support action bar set here.
     */
    private void setupNavigationView() {
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_drawer);
        toolbar.setContentInsetStartWithNavigation(50);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // The two zeros are the open and close content description resources.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(MainActivity.this, drawerLayout, toolbar, 0, 0);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        NavigationView navigationView = findViewById(R.id.navigation);

        navigationView.setItemBackgroundResource(R.drawable.nav_item_bg);

        getResources().getColorStateList(R.color.color_a0);
        if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                    onNavigationItemClick(menuItem.getItemId());
                    return true;
                }
            });
        } else {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavigationItemClick(v.getId());
                }
            };
            int ids[] = {
                    R.id.rate,
                    R.id.privacy,
                    R.id.terms,
                    R.id.vip_theme,
                    R.id.feed_back,
                    R.id.about
            };
            for (int i : ids) {
                navigationView.findViewById(i).setOnClickListener(clickListener);
            }
        }
        setupToolBar(R.string.app_name);
    }



    /**
     * Handles drawer entries; ids not listed do nothing.
     */
    private void onNavigationItemClick(int id) {
        switch (id) {
            case R.id.rate:
                ContinueDialog.showRateUs(this);
                break;
            case R.id.vip_theme:
                // For VIP users the theme toggles: if it is on it is turned off, and if it is off
                // it is turned on.
                if (SavedMaster.isVIP()){
                    if (SavedMaster.isVIPThemeNow()){
                        SavedMaster.applyVIPTheme(false, this);
                    }else {
                        SavedMaster.applyVIPTheme(true, this);
                    }
                }else{
                    // A user who is not VIP is offered VIP first. On success, this switch runs
                    // again with the same id, which toggles the theme if isVIP() now returns true
                    // and otherwise offers VIP again.
                    ContinueDialog.showVip(this, new ResultListener() {
                        @Override
                        public void onSuccess() {
                            onNavigationItemClick(id);
                        }
                    });
                }
                break;
            case R.id.privacy:
                ContinueDialog.launchPrivacy(this);
                break;
            case R.id.terms:
                ContinueDialog.launchUserTerms(this);
                break;
            case R.id.feed_back:
                AndroidSdk.support("feedback@app.example", null);
                break;
            case R.id.about:
                Tools.openBrowser(this, "https://www.facebook.com/example.page/");
                break;
        }
    }

    /**
     * Forwards activity results to the SDK after the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode , resultCode , data);
        AndroidSdk.onActivityResult(requestCode, resultCode, data);
    }

    // This snippet hides the system bars.
    private void hideNavigationBar() {
        uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Immersive sticky mode needs KitKat or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // The new flags are ORed onto the current ones, so flags already set on the decor view are
        // kept.
        int currentUiOptions = decorView.getSystemUiVisibility();
        currentUiOptions |= uiOptions;
        decorView.setSystemUiVisibility(currentUiOptions);
    }

    /**
     * Reapplies the hidden bars each time the window regains focus, e.g. after a dialog closes,
     * since the system can clear these flags in between.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    /**
     * Hide the status bar
     */
    private void hideStatusbar() {
        // Before KitKat, the status bar is hidden with the fullscreen window flag; on later
        // versions this method changes nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
        }
    }
}
