/*
 * Runs a four-page onboarding pager of three looping animation pages followed by a subscription
 * offer, and ends by opening MainActivity and saving require-guide as false. The next button
 * advances one page, or on the last page starts a purchase of the product number from the remote
 * config value guide_vip. Skip jumps to the last page and, from there, ends the guide. Each page
 * selection records its index in the cache. Reaching the last page tracks guide_complete once when
 * pages 1 and 2 were seen, then shows the offer price on the button. The activity stays registered
 * with PaymentListener from onCreate to onDestroy, and its payment callbacks also end the guide.
 */
package org.cocos2dx.cpp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.android.client.AndroidSdk;
import com.android.client.PaymentSystemListener;
import com.android.client.SKUDetail;
import com.color.by.number.color.ly.number.draw.R;
import com.qmuiteam.qmui.widget.QMUIPagerAdapter;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.grouplist.AutoUtils;

import org.cocos2dx.cpp.BaseActivity;
import org.cocos2dx.cpp.pay.IPayCallback;
import org.cocos2dx.cpp.pay.PaymentListener;
import org.cocos2dx.cpp.pay.SDKBuilder;
import org.cocos2dx.cpp.utils.Cache;

public class GuideActivity extends BaseActivity implements IPayCallback {
    public static void launch(AppCompatActivity activity) {
        Intent intent = new Intent(activity, GuideActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so payment results reach onPaymentSuccess,
        // onPaymentFail and onPaymentCanceled below only while the activity exists.
        PaymentListener.getInstance().register(this);
        AndroidSdk.onCreate(this, SDKBuilder.getInstance().getBuilder());
        // The reference size is set before the layout is inflated, and AutoUtils.auto adjusts the
        // views after setContentView.
        AutoUtils.setSize(this, false, 1080, 1920);
        setContentView(R.layout.activity_guide);
        AutoUtils.auto(this);

        setupView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidSdk.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AndroidSdk.onStop();
    }

    @Override
    protected void onDestroy() {
        PaymentListener.getInstance().unregister(this);
        super.onDestroy();
    }

    private void setupView() {
        final QMUIViewPager viewPager = findViewById(R.id.view_pager);
        final TextView next = findViewById(R.id.next_ok);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = viewPager.getCurrentItem();
                int pageCount = viewPager.getAdapter().getCount();
                // With 4 pages, pages 0 to 2 advance by one, and page 3 starts the purchase.
                if (current + 1 < pageCount) {
                    viewPager.setCurrentItem(current + 1);
                } else {
                    AndroidSdk.track("guide_vip");
                    // Failure and cancel end the guide here, but the inline success handler is
                    // empty; in this class, success completes the guide only through
                    // onPaymentSuccess.
                    AndroidSdk.pay(AndroidSdk.getRemoteConfigInt("guide_vip"), new PaymentSystemListener() {
                        @Override
                        public void onPaymentFail(int errorCode) {
                            completeGuide();
                        }

                        @Override
                        public void onPaymentCanceled(int errorCode) {
                            completeGuide();
                        }

                        @Override
                        public void onPaymentSuccess(int errorCode) {

                        }
                    });
                }
            }
        });
        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = viewPager.getCurrentItem();
                int pageCount = viewPager.getAdapter().getCount();
                // From pages 0 to 2, skip lands on the offer page; only a skip from the offer page
                // ends the guide without paying.
                if (current < pageCount - 1) {
                    viewPager.setCurrentItem(pageCount - 1);
                } else {
                    AndroidSdk.track("guide_vip_skip");
                    completeGuide();
                }
            }
        });

        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                int maxPage = viewPager.getAdapter().getCount();
                boolean lastPage = position == maxPage - 1;
                if (lastPage) {
                    // The complete flag key makes guide_complete tracked at most once across
                    // launches.
                    if (bGuideCompleted() && !Cache.cache().hasObject(getGuideKey() + "complete")) {
                        AndroidSdk.track("guide_complete");
                        Cache.cache().saveObject(getGuideKey() + "complete", true);
                    }
                    int guideVip = AndroidSdk.getRemoteConfigInt("guide_vip");
                    int tipRes;
                    String price;
                    // Config value 3 selects the yearly plan, 2 the monthly one, and anything else
                    // the weekly one; the price strings are used only when no store detail is
                    // returned.
                    if (guideVip == 3) {
                        price = "US$99.99";
                        tipRes = R.string.subscription_yearly;
                    } else if (guideVip == 2) {
                        price = "US$19.99";
                        tipRes = R.string.subscription_monthly;
                    } else {
                        price = "US$5.99";
                        tipRes = R.string.subscription_weekly;
                    }

                    // Prefer the store price when available, otherwise the default one
                    SKUDetail skuDetail = AndroidSdk.getSKUDetail(guideVip);
                    if (skuDetail != null) {
                        price = skuDetail.getPrice();
                    } else {
                        Log.i("skuDetail", "onPageSelected: skuDetail null");
                    }
                    // The string resource is formatted with the price and an empty second
                    // argument.
                    String tip = getResources().getString(tipRes, price, "");

                    // The start label goes on the first line, and the plan tip follows on a second
                    // line at a reduced size, rendered from HTML.
                    tip = getString(R.string.start) + "<br/><small><small>" + tip + "</small></small>";
                    next.setText(Html.fromHtml(tip), TextView.BufferType.SPANNABLE);
                } else {
                    // Page 0 is recorded too, but bGuideCompleted checks only indexes 1 and 2.
                    String key = getGuideKey() + position;
                    Cache.cache().saveObject(key, true);
                    next.setText(getString(R.string.next));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(listener);
        viewPager.setAdapter(new QMUIPagerAdapter() {
            // Titles and animations cover positions 0 to 2; position 3 is special-cased in hydrate
            // and populate, so it never indexes these arrays.
            private final int[] titles = new int[]{R.string.guide_sliding, R.string.guide_bomb, R.string.guide_hint};
            String[] animations = new String[]{
                    "1.fangda.json",
                    "2.tianse.json",
                    "3.daoju.json"
            };

            @Override
            protected Object hydrate(ViewGroup container, int position) {
                View layout;
                // The offer page uses its own layout; every other page loads an animation from the
                // assets folder and loops it without end.
                if (position == 3) {
                    layout = getLayoutInflater().inflate(R.layout.guide_vip, container, false);
                } else {
                    layout = getLayoutInflater().inflate(R.layout.guide_page, container, false);
                    LottieAnimationView gif = layout.findViewById(R.id.guide_gif);
                    gif.setImageAssetsFolder("AnimationElements/");
                    gif.setAnimation(animations[position]);
                    gif.setRepeatCount(LottieDrawable.INFINITE);
                    gif.playAnimation();
                }
                AutoUtils.auto(layout);
                return layout;
            }

            @Override
            protected void populate(ViewGroup container, Object item, int position) {
                // The price field on the offer page is cleared; the price appears on the next
                // button instead.
                if (position == 3) {
                    ((TextView) ((View)item).findViewById(R.id.price)).setText("");
                } else {
                    ((TextView) ((View) item).findViewById(R.id.title)).setText(getString(titles[position]));
                }
                container.addView((View) item);
            }

            @Override
            protected void destroy(ViewGroup container, int position, Object item) {
                container.removeView((View) item);
            }

            @Override
            public int getCount() {
                // Must stay one more than the array lengths, because position 3 is the offer page.
                return 4;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                // hydrate returns the page view itself as the item, so identity comparison is
                // enough.
                return view == o;
            }
        });
        // ViewPager does not report the initial page, so this call records page 0 and sets the
        // button text before any swipe.
        listener.onPageSelected(0);
    }

    /**
     * Starts MainActivity and then saves require-guide as false before this activity finishes.
     */
    private void completeGuide() {
        MainActivity.launch(this);
        Cache.cache().saveObject("require-guide", false);
        finish();
    }

    private boolean getGuideStatus(int index) {
        String key = getGuideKey() + index;
        return Cache.cache().getBoolean(key, false);
    }

    /**
     * Checks only whether the keys exist, for indexes 1 and 2; visiting pages 0 and 1 alone
     * returns false.
     */
    private boolean bGuideCompleted() {
        boolean result = true;
        for (int i = 1; i < 3; i++) {
            String key = getGuideKey() + i;
            if (!Cache.cache().hasObject(key)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Marks VIP, saves show_vip_success, tracks the purchase and then leaves the guide.
     */
    @Override
    public void onPaymentSuccess(int errorCode) {
        SavedMaster.setVIP(true);
        Toast.makeText(this, getResources().getString(R.string.tip_sub_weekly_success), Toast.LENGTH_SHORT).show();
        Cache.cache().saveObject("show_vip_success", true);
        AndroidSdk.track("vip_paid_in_guide");
        completeGuide();
    }

    @Override
    public void onPaymentFail(int errorCode) {
        completeGuide();
    }

    @Override
    public void onPaymentSystemError(int errorCode, String message) {

    }

    @Override
    public void onPaymentSystemValid() {

    }

    @Override
    public void onPaymentCanceled(int errorCode) {
        completeGuide();
    }

    @Override
    public void onReceiveBillPrices(String prices) {

    }

    private static String getGuideKey() {
        return "svg_guide_";
    }
}
