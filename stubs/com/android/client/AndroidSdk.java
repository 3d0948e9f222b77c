// Stand-in for the maker's SDK (com.android.client.AndroidSdk): ads, billing, analytics and remote
// config without any outside service. Ads report their show at once, billing always answers unpaid,
// events go to the log and remote config is the remote_config.properties file beside this class.
package com.android.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.common.SdkLog;
import com.android.network.Request;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Properties;

import org.cocos2dx.cpp.utils.Cache;

public class AndroidSdk {
    private static final String REMOTE_CONFIG = "remote_config.properties";
    private static final int TYPE_BANNER = 0, TYPE_FULL = 1, TYPE_VIDEO = 2;

    private static Context context;
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static PaymentSystemListener paymentListener;
    private static AdEventListener adEventListener;
    private static Properties remoteConfig;

    public static class Builder {
        private PaymentSystemListener paymentListener;

        public Builder setPaymentListener(PaymentSystemListener listener) {
            paymentListener = listener;
            return this;
        }
    }

    public static void onCreate(Context app) {
        context = app.getApplicationContext();
    }

    public static void onCreate(Activity activity, Builder builder) {
        onCreate(activity);
        current = new WeakReference<>(activity);
        if (builder != null && builder.paymentListener != null) {
            paymentListener = builder.paymentListener;
        }
    }

    public static void onResume(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public static void onStop() {
        SdkLog.log("sdk stop " + current.get());
    }

    public static void onDestroy() {
        SdkLog.log("sdk destroy " + current.get());
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkLog.log("sdk activity result " + requestCode + " " + resultCode);
    }

    public static void onQuit() {
        Activity activity = current.get();
        if (activity != null) {
            activity.finish();
        }
    }

    public static void track(String event) {
        SdkLog.log("track " + event);
    }

    public static void track(String event, String value) {
        SdkLog.log("track " + event + " " + value);
    }

    public static void track(String event, Map<String, ?> data) {
        SdkLog.log("track " + event + " " + data);
    }

    // A missing key reads false.
    public static boolean getRemoteConfigBoolean(String key) {
        return Boolean.parseBoolean(remoteConfig().getProperty(key, "false").trim());
    }

    // A missing or malformed key reads 0.
    public static int getRemoteConfigInt(String key) {
        try {
            return Integer.parseInt(remoteConfig().getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static synchronized Properties remoteConfig() {
        if (remoteConfig == null) {
            Properties properties = new Properties();
            try (InputStream in = AndroidSdk.class.getResourceAsStream(REMOTE_CONFIG)) {
                if (in != null) {
                    properties.load(in);
                } else {
                    SdkLog.log("no " + REMOTE_CONFIG);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            remoteConfig = properties;
        }
        return remoteConfig;
    }

    public static void registerAdEventListener(AdEventListener listener) {
        adEventListener = listener;
    }

    private static void adShown(String place, int type) {
        SdkLog.log("ad shown " + place + " type " + type);
        if (adEventListener != null) {
            adEventListener.onAdShow(place, place, type);
        }
    }

    public static void showBanner(String place, int gravity) {
        adShown(place, TYPE_BANNER);
    }

    public static void closeBanner(String place) {
        SdkLog.log("banner closed " + place);
    }

    public static void showFullAd(String place) {
        adShown(place, TYPE_FULL);
    }

    // The video plays to its end at once: its show is reported, then the reward.
    public static void showRewardAd(String place, AdListener listener) {
        adShown(place, TYPE_VIDEO);
        if (listener != null) {
            listener.onAdReward(true);
        }
    }

    public static boolean hasNativeAd(String place) {
        return false;
    }

    // Billing: there is no store, so every purchase fails and nothing is ever bought. The answer
    // goes to the listener given, else to the Builder's payment listener.
    public static void pay(int billId, PaymentSystemListener listener) {
        SdkLog.log("pay " + billId + ": no store, unpaid");
        PaymentSystemListener to = listener != null ? listener : paymentListener;
        if (to != null) {
            to.onPaymentFail(billId);
        }
    }

    public static void query(int billId) {
        SdkLog.log("query " + billId + ": no purchase");
    }

    public static SKUDetail getSKUDetail(int billId) {
        return null;
    }

    /**
     * Downloads the URL into the app's Cache, where Cache.has(url, extern) finds it, and answers
     * the HTTP code and the cached file's path (Cache.makeName); a file already cached answers 200
     * without a download. The answer comes on a Cache worker thread.
     */
    public static void cacheUrl(final String url, final boolean extern, final UrlListener listener) {
        final Cache cache = Cache.cache();
        final String path = cache.makeName(url, extern);
        if (cache.has(url, extern)) {
            cache.asyncTask(() -> listener.onSuccess(HttpURLConnection.HTTP_OK, path));
            return;
        }
        cache.asyncTask(new Request(url) {
            @Override
            public void onSuccess(HttpURLConnection connection) throws Exception {
                if (cache.cacheInputStream(url, connection.getInputStream(), extern)) {
                    listener.onSuccess(connection.getResponseCode(), path);
                } else {
                    listener.onFailure(connection.getResponseCode());
                }
            }

            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
                listener.onFailure(code);
            }
        });
    }

    public static void support(String email, String message) {
        Activity activity = current.get();
        Context from = activity != null ? activity : context;
        if (from == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            from.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SdkLog.log("no mail app for " + email);
        }
    }
}
