// Stand-in for the maker's SDK (com.android.client.AdListener): the result of one reward ad.
package com.android.client;

import com.android.common.SdkLog;

public class AdListener {
    public void onAdReward(boolean isComplete) {
        SdkLog.log("ad reward " + isComplete);
    }
}
