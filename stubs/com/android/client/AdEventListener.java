// Stand-in for the maker's SDK (com.android.client.AdEventListener): ad shows and clicks, adType 2
// being a reward video.
package com.android.client;

import com.android.common.SdkLog;

public class AdEventListener {
    public void onAdShow(String adId, String adName, int adType) {
        SdkLog.log("ad show " + adId + " " + adName + " type " + adType);
    }

    public void onAdClicked(String adId, String adName, int adType) {
        SdkLog.log("ad clicked " + adId + " " + adName + " type " + adType);
    }
}
