/*
 * Shows a swipeable help screen with one page per Lottie animation file in the lotties array, each
 * page playing its JSON animation with images taken from the AnimationElements/ asset folder. The
 * pager adapter inflates a page in hydrate, starts its animation and attaches it in populate, and
 * detaches it in destroy. The circle indicator is bound to the pager once the adapter is set. The
 * screen is scaled from a 540x960 design size: setSize runs before the layout is inflated and auto
 * runs after it.
 */
package org.cocos2dx.cpp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.android.client.AndroidSdk;
import com.color.by.number.color.ly.number.draw.R;
import com.qmuiteam.qmui.widget.QMUIPagerAdapter;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.grouplist.AutoUtils;

import org.cocos2dx.cpp.BaseActivity;
import org.cocos2dx.cpp.pay.SDKBuilder;

import pers.medusa.circleindicator.widget.CircleIndicator;

public class HelpActivity extends BaseActivity {
    public static void launch(Context ctx){
        ctx.startActivity(new Intent(ctx,HelpActivity.class));
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidSdk.onCreate(this, SDKBuilder.getInstance().getBuilder());

        AutoUtils.setSize(this,false, 540,960);
        setContentView(R.layout.acivity_helper);
        AutoUtils.auto(this);
        QMUIViewPager viewPager=findViewById(R.id.animation_helper_view);
        CircleIndicator circleIndicator=findViewById(R.id.indicator);
        // Array order sets page order, and its length is the page count returned by getCount, so
        // adding a file here adds a page.
        final String[] lotties=new String[]{
                "1.fangda.json","2.tianse.json","3.daoju.json"
        };
        viewPager.setAdapter(new QMUIPagerAdapter(){
            @Nullable
            @Override
            protected Object hydrate(ViewGroup container, int position) {
                // attachToRoot is false because populate adds the page to the container itself and
                // destroy removes it.
                return getLayoutInflater().inflate(R.layout.acivity_helper_sub, container, false);
            }
            @Override
            protected void populate(ViewGroup container, Object item, int position) {
                FrameLayout frameLayout=(FrameLayout) item;
                LottieAnimationView animationView=frameLayout.findViewById(R.id.animation_view);
                animationView.setImageAssetsFolder("AnimationElements/");
                // position indexes the array directly, which stays in range because getCount
                // returns lotties.length.
                animationView.setAnimation(lotties[position]);
                animationView.playAnimation();
                container.addView(frameLayout);
            }

            @Override
            protected void destroy(ViewGroup container, int position, Object item) {
                container.removeView((View) item);
            }

            @Override
            public int getCount() {
                return lotties.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page object is its own view, so an identity comparison is enough to match
                // them.
                return view==object;
            }
        });
        circleIndicator.setViewPager(viewPager);
    }
}
