/*
 * Answers whether any network is currently connected by querying ConnectivityManager directly,
 * without registering for broadcasts.
 */
package org.cocos2dx.cpp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class NetWorkStateReceiver {
    public static boolean CheckNetStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before Lollipop only the Wi-Fi and mobile types are queried; from Lollipop on every
        // network the system reports is checked and the first connected one returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo gprsInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // A device without one of the two radios has no info for it.
            if ((wifiInfo != null && wifiInfo.isConnected()) || (gprsInfo != null && gprsInfo.isConnected())) {
                return true;
            }
        } else {
            Network[] networks = cm.getAllNetworks();
            if (networks == null) return false;
            for(int i=0;i<networks.length;i++) {
                // A NullPointerException for one network is logged and the loop moves on to the
                // next.
                try {
                    NetworkInfo networkInfo = cm.getNetworkInfo(networks[i]);
                    if (networkInfo != null && networkInfo.isConnected())
                        return true;
                }catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }
}
