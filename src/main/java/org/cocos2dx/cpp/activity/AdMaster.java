/*
 * Gates every ad placement through the SDK. A placement is shown only when the user is not VIP and
 * the remote config boolean named after the placement is true. Interstitials are also held back by
 * a per-placement minimum gap in seconds, read from remote config and compared with the last show
 * time stored in Cache. The fixed-name helpers map app events to placement names, and the reward
 * video reports back to SavedMaster.
 */
package org.cocos2dx.cpp.activity;

import com.android.client.AdListener;
import com.android.client.AndroidSdk;
import com.android.common.SdkLog;

import org.cocos2dx.cpp.utils.Cache;

public class AdMaster {

    /**
     * Returns true for VIP users, or when the remote boolean for tag is false, so a placement
     * stays off until config turns it on.
     */
    private static boolean isIgnored(String tag) {
        if (SavedMaster.isVIP()) {
            SdkLog.log("vip ignores " + tag);
            return true;
        }
        return !AndroidSdk.getRemoteConfigBoolean(tag);
    }

    public static void showBanner(String place, int gravity) {
        if (isIgnored(place)) {
            SdkLog.log("force ignores " + place);
        } else {
            AndroidSdk.showBanner(place, gravity);
        }
    }

    public static void showBottomBanner() {
        showBanner("banner_bottom", 4);
    }

    public static void closeBottomBanner() {
        // Closing is not gated, so it runs even for VIP users or disabled placements.
        AndroidSdk.closeBanner("banner_bottom");
    }

    public static void showFull(String place) {
        if (isIgnored(place)) {
            SdkLog.log("force ignores " + place);
        } else {
            final String key = place + "_interval";
            // Defaults to 0 when the placement was never shown, so the first call passes the
            // interval check.
            int saved = Cache.cache().getInt(key, 0);
            final int duration = AndroidSdk.getRemoteConfigInt(key);
            int now = (int) (System.currentTimeMillis() / 1000);
            // Example: saved 1000 and duration 60; at now 1050 the gap is 50 and the ad is
            // skipped, and at 1060 it is shown and 1060 is saved. The time is saved when
            // showFullAd is called.
            if (now - saved >= duration) {
                AndroidSdk.showFullAd(place);
                Cache.cache().saveObject(key, now);
            } else {
                SdkLog.log("interval is ignores " + place);
            }
        }
    }

    public static void showLoadingFull() {
        AdMaster.showFull("full_loading");
    }

    public static void showThemeBackFull() {
        AdMaster.showFull("full_theme_back");
    }

    public static void showStartColorFull() {
        AdMaster.showFull("full_start_color");
    }

    public static void showStopColorFull() {
        AdMaster.showFull("full_unfinished_color");
    }

    public static void showShareFull() {
        AdMaster.showFull("full_share_button");
    }
    public static void showShareDoneFull() {
        AdMaster.showFull("full_colored_checkmark");
    }

    public static void showStartColorVideo() {
        if (!isIgnored("video_unlock_image")) {
            AndroidSdk.showRewardAd("video_unlock_image", new AdListener() {
                @Override
                public void onAdReward(boolean isComplete) {
                    // onVideoAdComplete runs whatever value isComplete holds.
                    super.onAdReward(isComplete);
                    SavedMaster.onVideoAdComplete();
                }
            });
        }
    }

    public static boolean hasNative(String place) {
        return !isIgnored(place) && AndroidSdk.hasNativeAd(place);
    }
}
