/*
 * Hosts one pixel-coloring session. SVG bytes go to an SvgPixelHelper that renders into a
 * GPUImageView, and when parsing ends a horizontal label list is built from the parsed labels.
 * Each touch that colors something updates the progress ring, caches the serialized picture and
 * checks for completion. Zoom state is shared by pinch, the zoom buttons and the locate-tip
 * feature. It is kept in scaleFactor, the user zoom, and oScale, the base scale. onCreate must run
 * before initHelper, because the label list and its layout manager are created there. The share
 * flag switches the screen between the coloring panel and the share panel.
 */
package org.cocos2dx.cpp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.android.client.AndroidSdk;
import com.bumptech.glide.Glide;
import com.color.by.number.color.ly.number.draw.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.norvomex.svgpixelnative.SvgPixelHelper;
import com.norvomex.svgpixelnative.TouchHistory;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.cocos2dx.cpp.activity.AdMaster;
import org.cocos2dx.cpp.activity.ContinueDialog;
import org.cocos2dx.cpp.activity.SavedMaster;
import org.cocos2dx.cpp.utils.Cache;
import org.cocos2dx.cpp.utils.LabelAdapter;
import org.cocos2dx.cpp.utils.MainHandler;
import org.cocos2dx.cpp.utils.Tools;
import org.cocos2dx.cpp.utils.UtilsPicture;

public class IvyAppActivity extends BaseActivity2 {
    public static final String EXTRA_FILE = "file";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_SHARE = "share";

    /**
     * Center passed to Zoom after a tip has moved a label's centroid into view.
     */
    protected static final float scaleCenter[] = new float[]{0.5f, 0.5f};
    static final String tipsKey = "svgpixel_Tips";
    /**
     * Smallest allowed scaleFactor. Zoom divides by scaleFactor, so a smaller value magnifies
     * more: 0.125 gives a zoom of 8 / oScale.
     */
    private static final float zoomMax = (1f / 8f);
    /**
     * Largest allowed scaleFactor, where the zoom is just 1 / oScale.
     */
    private static final float zoomMin = 1f;
    /**
     * ZoomIn steps from 1 down to 0.125 in exactly ten presses, since 10 × 0.0875 = 0.875.
     */
    private static final float zoomStep = 0.0875f;
    private static final float half = 0.5f;

    protected FrameLayout mFrameLayout = null;

    protected String id;
    protected boolean share = false;
    /**
     * Volatile because it is read from main-handler posts and helper callbacks; it is null before
     * initHelper and after destroyHelper, so most callers check it first.
     */
    protected volatile SvgPixelHelper helper = null;

    private GPUImageView imageView = null;
    /***
     * tipsCount
     */
    private TextView itemCounts = null;

    /***
     * color list widget
     */
    private RecyclerView labelsView = null;

    private LabelAdapter labelAdapter = null;

    private DonutProgress imagePoress = null;

    /**
     * Set by hit when a touch changes the picture and cleared by saveImage after a new version is
     * written; while false, saveImage writes only the watermarked copy.
     */
    private boolean isModified = false;

    /**
     * oScale is the base scale returned by helper.setViewSize once the view is laid out;
     * scaleFactor stays within [zoomMax, zoomMin] and their product drives both Zoom and
     * SelectionLocated.
     */
    float oScale = 1.0f;
    volatile float scaleFactor = 1.0f;

    protected void updateItems() {
        if (itemCounts != null) {
            itemCounts.setText(getCountString());
        }
    }

    protected boolean getSvgModified() {
        return isModified;
    }

    /**
     * Returns false until onParseEnd has created the adapter, so completion cannot be reported
     * before labels exist.
     */
    protected boolean isSvgCompleted() {
        if (labelAdapter == null) {
            return false;
        }
        return labelAdapter.isCompleted();
    }

    /**
     * Created in onCreate with SNAP_TO_START, so a chosen label scrolls to the left edge of the
     * list.
     */
    RecyclerView.SmoothScroller smoothScroller = null;

    LinearLayoutManager linearLayoutManager = null;

    /**
     * Scrolls the chosen position into view, selects the label in the helper and refreshes the
     * progress ring; helper failures are swallowed so progress still updates, and the outer catch
     * covers use before onCreate or parsing has set the fields.
     */
    LabelAdapter.OnLabelChangeListener onLabelClickListener = new LabelAdapter.OnLabelChangeListener() {
        @Override
        public void onLabelChanged(int label, int position) {
            try {
                smoothScroller.setTargetPosition(position);
                linearLayoutManager.startSmoothScroll(smoothScroller);
                try {
                    helper.currentColorLabel(label);
                } catch (Exception e) {
                }
                if (imagePoress != null) {
                    imagePoress.setProgress(labelAdapter.getProgressOfAll());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_imageview);
        this.itemCounts = findViewById(R.id.TextView_items);
        this.itemCounts.setText(getCountString());
        this.imagePoress = findViewById(R.id.svg_image_progress);
        mFrameLayout = findViewById(R.id.root);

        // Only the layout manager is attached here; the adapter is set later, in onParseEnd.
        labelsView = findViewById(R.id.label_list);
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        smoothScroller = new LinearSmoothScroller(this) {
            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        labelsView.setLayoutManager(linearLayoutManager);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Asks the GL view to render again on return; it is skipped before initHelper and after
        // destroyHelper.
        if (imageView != null) {
            imageView.requestRender();
        }
    }

    @Override
    protected void onDestroy() {
        destroyHelper();
        super.onDestroy();
    }

    /**
     * Runs once per helper: a second call returns early while a helper exists, and destroyHelper
     * must run before the view can be re-initialized.
     */
    protected void initHelper(byte[] data) {
        if (helper != null) {
            return;
        }
        imageView = findViewById(R.id.gpuimage);
        helper = SvgPixelHelper.initInstance(imageView, BitmapFactory.decodeResource(AppActivity.instance.getResources(), com.norvomex.svgpixelnative.R.drawable.bg1024), new SvgPixelHelper.HelpListener() {

            @Override
            public void onTouchEnd(boolean needUpdate, int color) {
                hit(needUpdate, color);
            }

            @Override
            public void onParseEnd(SvgPixelHelper.LabelData[] labels) {
                // Posted to the main handler so the adapter and views are changed on that thread.
                MainHandler.getInstance().post(new Runnable() {
                    public void run() {
                        labelAdapter = new LabelAdapter(IvyAppActivity.this, labels);
                        labelAdapter.setOnLabelChangeListener(onLabelClickListener);
                        labelsView.setAdapter(labelAdapter);
                        // A picture that is already finished when loaded gets the green share
                        // button and label 0 selected, and outside share mode it goes straight to
                        // the share panel.
                        if (isSvgCompleted()) {
                            QMUIAlphaImageButton imageButton = findViewById(R.id.button_share);
                            imageButton.setImageResource(R.drawable.svg_share_green);
                            helper.currentColorLabel(0);
                            if (imagePoress != null) {
                                imagePoress.setProgress(labelAdapter.getProgressOfAll());
                            }
                            if (!share) {
                                buttonShareSlot();
                            }
                        }
                    }
                });
            }

            @Override
            public void onMultiTouchsMoved(int[] pointerId, float[] x, float[] y) {
                multiTouchs(pointerId, x, y);
            }
        });
        helper.setParentActivity(this);
        // Posted to the image view so it runs after layout, when the root view has its size; the
        // returned base scale becomes oScale, and failures leave oScale at 1.
        imageView.post(() -> {
            if (helper != null) {
                try {
                    oScale = helper.setViewSize(findViewById(R.id.view_root));
                } catch (Exception e) {
                }
            }
        });
        SvgPixelHelper.mMultipleTouchEnabled = true;
        try {
            // Parsing comes last so the listener is already in place when onParseEnd fires;
            // running out of memory here leaves the helper without labels.
            helper.parseSvgString(data);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    protected void destroyHelper() {
        // Clearing imageView makes onResume skip rendering; helper is set to null so pending posts
        // see it and return.
        SvgPixelHelper.unInitInstance();
        this.helper = null;
        this.imageView = null;
    }

    private static final boolean isAndroidEmulator() {
        String product = Build.PRODUCT;
        boolean isEmulator = false;
        if (product != null) {
            // Matches a product named exactly "sdk" or one containing "_sdk" or "sdk_".
            isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
        }
        return isEmulator;
    }

    protected void runOnGLThread(Runnable runnable) {
        // Queues the work on the surface view's GL thread; this needs imageView to be set by
        // initHelper.
        imageView.getSurfaceview().queueEvent(runnable);
    }

    private void updateShareButtonImage(int resource) {
        QMUIAlphaImageButton imageButton = findViewById(R.id.button_share);
        imageButton.setImageResource(resource);
    }

    /**
     * Called from the helper's onTouchEnd; nothing happens unless the touch changed the picture,
     * and it uses labelAdapter, so the adapter must exist by then.
     */
    private void hit(boolean needUpdate, int color) {
        if (needUpdate) {
            isModified = true;
            // The cache write is posted and checks helper again, because the activity may be
            // destroyed before the post runs.
            MainHandler.getInstance().post(() -> {
                if (helper == null) {
                    return;
                }
                Cache.cache().cache(getSvgCacheKey(), helper.serializationOfSvg().getBytes(), false);
            });
            labelAdapter.updateStatus(color);
            if (imagePoress != null) {
                imagePoress.setProgress(labelAdapter.getProgressOfAll());
            }
            // The completion check runs 100 ms later, after updateStatus has marked the colored
            // label.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isSvgCompleted()) {
                        helper.restore();
                        updateShareButtonImage(R.drawable.svg_share_green);
                        AndroidSdk.track("finish_color");
                        // The counter is one global key for all pictures: the first completion
                        // tracks colored_1 and stores 1, and a stored 3 later tracks "colored_4"
                        // and stores 4.
                        if (Cache.cache().hasObject(getSvgCompletedKey())) {
                            int count = Cache.cache().getInt(getSvgCompletedKey(), 1);
                            AndroidSdk.track("colored_" + (count + 1));
                            Cache.cache().saveObject(getSvgCompletedKey(), count + 1);
                        } else {
                            AndroidSdk.track("colored_1");
                            Cache.cache().saveObject(getSvgCompletedKey(), 1);
                        }
                        ContinueDialog.showCompleted(IvyAppActivity.this, () -> {
                            buttonShareSlot();
                        });
                    }
                }
            }, 100);
            // The per-id drawing key is written on the first change, so start_color is tracked
            // once per picture.
            if (!Cache.cache().hasObject(getSvgDrawingkey())) {
                Cache.cache().saveObject(getSvgDrawingkey(), true);
                AndroidSdk.track("start_color");
            }
        }
    }

    /**
     * Static, so it is shared by all instances; it holds the first sample of a pinch pair.
     */
    static TouchHistory origin = null;

    /**
     * Pairs move events. The first valid sample is stored, and the next one is compared with it
     * before the pair is dropped, so two events give at most one zoom step.
     */
    void multiTouchs(int pointerId[], float x[], float y[]) {
        if (origin == null) {
            origin = new TouchHistory(pointerId, x, y);
            if (!origin.bTouchHistory) {
                origin = null;
            }
        } else {
            TouchHistory touchHistory = new TouchHistory(pointerId, x, y);
            if (touchHistory.bTouchHistory) {
                //手指放大缩小
                float distanceRatio = origin.currentDistance / touchHistory.currentDistance;
                if (distanceRatio > 1) {
                    scaleFactor *= 1.05;
                } else if (distanceRatio < 1) {
                    scaleFactor *= 0.95;
                }
                if (scaleFactor < zoomMax) {
                    scaleFactor = zoomMax;
                } else if (scaleFactor > zoomMin) {
                    scaleFactor = zoomMin;
                }
                // Zooms around the center of the first sample, not the latest one.
                Zoom(origin.centerXY);
            }

            origin = null;
        }
    }

    /**
     * Subtracting magnifies: 1 becomes 0.9125, so the zoom rises from 1/oScale to about
     * 1.096/oScale.
     */
    void ZoomIn(float[] center) {
        scaleFactor -= zoomStep;
        if (scaleFactor < zoomMax) {
            scaleFactor = zoomMax;
        }
        Zoom(center);
    }

    void ZoomOut(float[] center) {
        scaleFactor += zoomStep;
        if (scaleFactor > zoomMin) {
            scaleFactor = zoomMin;
        }
        Zoom(center);
    }

    /**
     * The third argument maps scaleFactor onto 0..1 via (scaleFactor − 0.125)/0.875, so 0.5625
     * gives 0.5, full magnification gives 0 and none gives 1; helper exceptions are swallowed.
     */
    void Zoom(float[] center) {
        if (center == null) {
            return;
        }
        float zoom = 1f / (scaleFactor * oScale);
        try {
            helper.scaleView(zoom, center, (scaleFactor - zoomMax) / (zoomMin - zoomMax));
        } catch (Exception e) {
        }
    }

    /**
     * Spends one tip to bring the current label into view.
     */
    void SelectionLocated() {
        if (helper == null) {
            return;
        }
        int counts = getTipsCount();
        float[] point = helper.getLabelCenter();
        boolean found = point != null;

        if (counts > 0 && found) {
            //将像素块的质心点(center)位置移到屏幕中心
            float x = point[0] - oScale * half * scaleFactor;
            float y = point[1] - oScale * half * scaleFactor;
            helper.setFilterValue(oScale * scaleFactor, x, y);

            //缩小到最小倍数
            scaleFactor = zoomMax;
            Zoom(scaleCenter);

            counts -= 1;
            // Usage is counted per picture and reported only at 2, 5, 10, 15 and 20 uses.
            int tipsCount = Cache.cache().getInt(getUseTipsKey(), 0) + 1;
            switch (tipsCount) {
                case 2:
                    AndroidSdk.track("prop_used_2");
                    break;
                case 5:
                    AndroidSdk.track("prop_used_5");
                    break;
                case 10:
                    AndroidSdk.track("prop_used_10");
                    break;
                case 15:
                    AndroidSdk.track("prop_used_15");
                    break;
                case 20:
                    AndroidSdk.track("prop_used_20");
                    break;
                default:
                    break;
            }
            Cache.cache().saveObject(getUseTipsKey(), tipsCount);
            AndroidSdk.track("prop_use_tips");
            saveTipsCount(counts);
            itemCounts.setText(getCountString());
        }

        // Also true right after the last tip is spent, since counts was decremented above; the
        // gift dialog shows only when a label centroid was found.
        if (counts <= 0 && found) {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    ContinueDialog.showGift(IvyAppActivity.this, 1);
                }
            });
        }
    }

    void Restore() {
        // Resets the user zoom to 1 to match the helper's restored view.
        scaleFactor = 1f;
        try {
            helper.restore();
        } catch (Exception e) {
        }
    }

    /**
     * Releases the helper before finishing so the singleton is freed even if onDestroy is late.
     */
    protected void destroyActivity() {
        destroyHelper();
        if (labelAdapter != null) {
            labelAdapter.clear();
        }
        finish();
    }

    void setViewClickListener(View.OnClickListener onClickListener) {
        findViewById(R.id.button_quit).setOnClickListener(onClickListener);
        findViewById(R.id.button_help).setOnClickListener(onClickListener);
        findViewById(R.id.button_share).setOnClickListener(onClickListener);
        findViewById(R.id.button_restore).setOnClickListener(onClickListener);
        findViewById(R.id.button_ZoomOut).setOnClickListener(onClickListener);
        findViewById(R.id.button_ZoomIn).setOnClickListener(onClickListener);
        findViewById(R.id.button_located).setOnClickListener(onClickListener);
        findViewById(R.id.text_tag).setOnClickListener(onClickListener);
        findViewById(R.id.button_share_to).setOnClickListener(onClickListener);
        findViewById(R.id.button_download_share).setOnClickListener(onClickListener);
        findViewById(R.id.button_download_continue).setOnClickListener(onClickListener);
    }

    /**
     * The first call seeds 5 tips; VIP users always get 99 without the stored count being read.
     */
    protected static int getTipsCount() {
        if (!Cache.cache().hasObject(tipsKey)) {
            saveTipsCount(5);
        }
        return SavedMaster.isVIP() ? 99 : Cache.cache().getInt(tipsKey, 0);
    }

    protected static String getCountString() {
        if (SavedMaster.isVIP()) {
            return "99+";
        }
        int tipsCount = getTipsCount();
        // Shows "+" when no tips remain, inviting the user to get more.
        return tipsCount > 0 ? String.valueOf(tipsCount) : "+";
    }

    protected static void saveTipsCount(int count) {
        if (SavedMaster.isVIP()) {
            return;
        }
        Cache.cache().saveObject(tipsKey, count);
    }

    /**
     * share=true hides the help button, the GL view and the coloring panel, and shows the share
     * image and share panel; false does the reverse.
     */
    protected void hideView(boolean share) {
        int visibility = share ? View.GONE : View.VISIBLE;
        int share_visibility = share ? View.VISIBLE : View.GONE;

        findViewById(R.id.button_help).setVisibility(visibility);
        findViewById(R.id.gpuimage).setVisibility(visibility);
        ImageView imageView = findViewById(R.id.share_imageview);
        imageView.setVisibility(share_visibility);

        if (share) {
            // Prefers a stored photo URL loaded by Glide and otherwise falls back to the helper's
            // label-free bitmap.
            String url = SavedMaster.photoUrl(this.id);
            if (url != null) {
                try {
                    Glide.with(this).load(url).into(imageView);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else if (helper != null) {
                imageView.setImageBitmap(helper.getNoLabelImage());
            }
        }
        findViewById(R.id.not_share_panel).setVisibility(visibility);
        findViewById(R.id.share_panel).setVisibility(share_visibility);
    }

    /**
     * Rating request: the first completion stores its time in seconds and sets the flag; later
     * completions set it only if more than 86400 s have passed since that stored time and the user
     * hasn't rated, e.g. stored 1000, now 90000.
     */
    protected void saveData(boolean completed) {
        if (completed) {
            SavedMaster.complete(id);
            int timestamp = (int) (System.currentTimeMillis() / 1000);
            if (Cache.cache().hasObject("pixel_completed")) {
                int previous = Cache.cache().getInt("pixel_completed", 0);
                boolean rated = Cache.cache().getBoolean("__RATE__US__", false);
                if (timestamp - previous > 3600 * 24 && !rated) {
                    Cache.cache().saveObject("_REQUIRE_RATE_", true);
                }
            } else {
                Cache.cache().saveObject("pixel_completed", timestamp);
                Cache.cache().saveObject("_REQUIRE_RATE_", true);
            }
        }

        // This ad is shown even when the picture isn't complete.
        AdMaster.showStopColorFull();

        saveImage();
    }

    /**
     * Same rating logic as saveData, but here the share ad is shown only for completed pictures,
     * before the rating check.
     */
    protected void saveDataSecond(boolean completed) {
        if (completed) {
            SavedMaster.complete(id);
            AdMaster.showShareDoneFull();
            int timestamp = (int) (System.currentTimeMillis() / 1000);
            if (Cache.cache().hasObject("pixel_completed")) {
                int previous = Cache.cache().getInt("pixel_completed", 0);
                boolean rated = Cache.cache().getBoolean("__RATE__US__", false);
                if (timestamp - previous > 3600 * 24 && !rated) {
                    Cache.cache().saveObject("_REQUIRE_RATE_", true);
                }
            } else {
                Cache.cache().saveObject("pixel_completed", timestamp);
                Cache.cache().saveObject("_REQUIRE_RATE_", true);
            }
        }
        saveImage();
    }

    /**
     * Always rewrites the fixed watermarked copy. Only if the picture changed does it swap
     * versions: at version 2 it deletes <id>2.png, writes <id>3.png and registers version 3.
     * Running out of memory aborts silently.
     */
    public void saveImage() {
        try {
            if (helper != null) {
                Bitmap Bitmapimage = helper.getNoLabelImage();
                Bitmap water = BitmapFactory.decodeResource(getResources(), R.drawable.color_watermark);
                Bitmap watermarked = UtilsPicture.WaterMask(Bitmapimage, water);
                UtilsPicture.savePicture(watermarked, getPictureWaterMark());
                if (!getSvgModified()) {
                    return;
                }

                String dirname = Tools.getFileName();
                int drawingCount = SavedMaster.version(id);
                //先删除之前的作品
                String png = Tools.getSavePath() + dirname + "/" + id + drawingCount + ".png";
                new File(png).delete();

                png = Tools.getSavePath() + dirname + "/" + id + (drawingCount + 1) + ".png";
                UtilsPicture.savePicture(Bitmapimage, png);
                SavedMaster.drawing(id, SavedMaster.version(id) + 1, png);
                isModified = false;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    protected String getPictureWaterMark() {
        return Tools.getSavePath() + Tools.getFileName() + File.separator + id + "_wm.png";
    }

    /**
     * The first press outside share mode saves and opens the share panel; pressing it in share
     * mode saves again and closes the activity.
     */
    protected void buttonShareSlot() {
        if (!share) {
            saveDataSecond(isSvgCompleted());
            share = true;
            hideView(share);
            sharePanelSlot();
        } else {
            saveData(isSvgCompleted());
            destroyActivity();
        }
    }

    /**
     * In share mode it only returns to coloring; otherwise it saves and finishes, and the helper
     * is released later by onDestroy.
     */
    protected void buttonQuitSlot() {
        if (share) {
            share = false;
            hideView(share);
        } else {
            saveData(isSvgCompleted());
            if (labelAdapter != null) {
                labelAdapter.clear();
            }
            finish();
        }
    }

    protected void sharePanelSlot() {
        LinearLayout layout = findViewById(R.id.share_panel_bootom);
        layout.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.text_tag)).setText(Html.fromHtml(String.format("Click <font color=\"#0066ff\">%s</font> to copy tag", "#Color.ly")));
        TranslateAnimation animation = new TranslateAnimation(0, 0, 400, 0);
        animation.setDuration(1000);
        animation.setInterpolator(new BounceInterpolator());
        layout.startAnimation(animation);
    }

    /**
     * Returns the stored photo URL, or writes the current bitmap to the current version's path and
     * returns that path.
     */
    public String gitPicturePath() {
        String url = SavedMaster.photoUrl(this.id);
        if (url == null) {
            String dirname = Tools.getFileName();
            int drawingCount = SavedMaster.version(id);
            String png = Tools.getSavePath() + dirname + "/" + id + drawingCount + ".png";
            UtilsPicture.savePicture(this.getSharePicture(), png);
            url = png;
        }
        return url;
    }

    public Bitmap getSharePicture() {
        return helper.getNoLabelImage();
    }

    protected String getUseTipsKey() {
        return id + "_tips_count";
    }

    /**
     * Keyed by the file extra plus "_new"; hit writes the serialized picture here.
     */
    protected String getSvgCacheKey() {
        return getIntent().getStringExtra(EXTRA_FILE) + "_new";
    }

    protected String getSvgDrawingkey() {
        return this.id + "_svg_drawing";
    }

    /**
     * One key shared by all pictures, counting total completions.
     */
    protected static String getSvgCompletedKey() {
        return "svg_completed_count";
    }
}
