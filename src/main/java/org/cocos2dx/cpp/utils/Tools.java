/*
 * Static helpers used across the app: dialogs with a custom view, dp-to-pixel conversion, opening
 * a browser, the Play Store or an email app, formatting durations, parsing text files whose lines
 * start with '#', caching a URL through the SDK, looking up mipmap ids by name and creating the
 * save folders. The launch helpers catch exceptions from startActivity, so a missing handler app
 * doesn't crash the caller.
 */
package org.cocos2dx.cpp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.client.AndroidSdk;
import com.android.client.UrlListener;
import com.android.common.SdkLog;
import com.color.by.number.color.ly.number.draw.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.cpp.activity.MyApplication;

public class Tools {

    /**
     * setContentView runs after show() so it replaces the layout AlertDialog installs when first
     * shown. On a finishing activity the dialog is created but never shown, and that unshown
     * dialog is still returned.
     */
    public static AlertDialog showCommonDialog(Activity activity, View inflate) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // Showing a dialog on a finishing activity can fail with a window token error, so it is
        // logged and skipped.
        if (activity.isFinishing()) {
            SdkLog.log("dialog: invalid context");
        } else {
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(inflate);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /**
     * With setFullScreenSize the default dialog theme is used and the window is stretched to
     * MATCH_PARENT after showing; without it the fullscreen no-title theme supplies the size. The
     * finishing-activity handling matches showCommonDialog.
     */
    public static AlertDialog showFullDialog(Activity activity, View inflate, boolean setFullScreenSize) {
        // showing fullscreen
        final AlertDialog dialog;
        if (setFullScreenSize)
            dialog = new AlertDialog.Builder(activity).create();
        else
            dialog = new AlertDialog.Builder(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).create();
        if (activity.isFinishing()) {
            SdkLog.log("dialog: invalid context");
        } else {
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(inflate);
            if (setFullScreenSize) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
            }

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /**
     * Rounds to nearest by adding 0.5 before truncating: 10 dp at density 2.75 gives 27.5 + 0.5 =
     * 28 px.
     */
    public static final int scaleDp2Px(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (metrics.density * dp + 0.5f);
    }

    // 打开浏览器
    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        launchBrowser(context, url, intent);
    }

    /**
     * Pins the intent to the first activity that resolves it, so no chooser is shown; if none
     * resolves, the package stays unset and launchApp's catch handles the failure.
     */
    private static void launchBrowser(Context context, String url, Intent intent) {
        intent.setData(Uri.parse(url));
        String defaultBrowserPackageName = getDefaultBrowserPackageName(context, intent);
        if (defaultBrowserPackageName != null) {
            intent.setPackage(defaultBrowserPackageName);
        }
        launchApp(context, intent);
    }

    private static void launchApp(Context context, Intent intent) {
        try {
            // setFlags replaces any flags already on the intent; NEW_TASK lets a non-activity
            // context start it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the package of the first activity the package manager lists for the intent, or null
     * when none matches.
     */
    private static String getDefaultBrowserPackageName(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        if (activities.size() > 0) {
            ResolveInfo resolveInfo = activities.get(0);
            return resolveInfo.activityInfo.packageName;
        }
        return null;
    }

    /**
     * Accepts a package id or a URL. A URL starting with browserUrl is reduced to its id, and any
     * other http URL opens as is. Otherwise mallUrl and the store app are used when that app's
     * enabled setting is the default, else the web URL: browserUrl + "a.b" becomes "a.b" and, with
     * the app in its default state, opens as mallUrl + "a.b".
     */
    public static void openPlayStore(Context context, String pakcageId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String browserUrl = "https://play.google.com/store/apps/details?id=";
        String mallUrl = "market://details?id=";
        // Falls back to the web store unless the Play Store app is in its default enabled state
        String storeUrl = browserUrl;

        if (pakcageId.startsWith("http")) {
            pakcageId = pakcageId.replace(browserUrl, "");
            if (pakcageId.startsWith("http")) {
                launchApp(context, pakcageId, intent);
                return;
            }
        }
        try {
            // getApplicationEnabledSetting throws IllegalArgumentException when the package isn't
            // installed; that is logged and the web URL is kept.
            int vendingState = context.getPackageManager().getApplicationEnabledSetting("com.android.vending");
            if (vendingState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                storeUrl = mallUrl;
                intent.setPackage("com.android.vending");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        launchApp(context, storeUrl + pakcageId, intent);
    }

    /**
     * An Activity starts the intent in its own task; any other context gets FLAG_ACTIVITY_NEW_TASK
     * through setFlags, which replaces existing flags. A failure shows the exception message in a
     * toast.
     */
    public static void launchApp(Context context, String url, Intent intent) {
        intent.setData(Uri.parse(url));
        try {
            if (context instanceof Activity)
                context.startActivity(intent);
            else
                context.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    public static void rate(Context context) {
        openPlayStore(context, context.getPackageName());
    }

    /**
     * ACTION_SENDTO with a mailto URI limits handlers to email apps; when none exists a toast says
     * so.
     */
    public static void sendEmail(String email, Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + email));
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(context, context.getResources().getString(R.string.setting_no_email),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Formats seconds as hours:minutes:seconds with at least two digits each, without wrapping
     * hours at 24: 3725 gives 01:02:05 and 90000 gives 25:00:00.
     */
    public static String stringForTime(long totalSeconds) {
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }

    /**
     * Opens the asset named assetFileName plus ".ipi" and maps, for each line starting with '#',
     * its last two characters (trimmed) to its first seven: "#A1B2C3 12" gives key "12" and value
     * "#A1B2C3". A later line with the same key replaces the earlier one, and on IOException the
     * entries read so far are returned.
     */
    public static HashMap<String, String> readAssetsTxt(Context context, String assetFileName) {
        HashMap<String, String> map = new HashMap<>();
        try (InputStream is = context.getAssets().open(assetFileName + ".ipi");
             InputStreamReader isr = new InputStreamReader(is);
             BufferedReader br = new BufferedReader(isr)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.length() > 0 && line.startsWith("#")) {
                    map.put(line.substring(line.length() - 2, line.length()).trim(), line.substring(0, 7));
                }
            }
            return map;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return map;
    }

    public static HashMap<String, String> readUrlTxt(Context context, String fullFileName) {
        HashMap<String, String> map = new HashMap<>();
        try (InputStream is = new FileInputStream(fullFileName);
             InputStreamReader isr = new InputStreamReader(is);
             BufferedReader br = new BufferedReader(isr)) {
            String line;
            while ((line = br.readLine()) != null) {
                // Same parsing as readAssetsTxt for a file given by full path, but only lines
                // longer than seven characters count, so a line holding just the seven-character
                // value is skipped.
                if (line.length() > 0 && line.length() > 7 && line.startsWith("#")) {
                    map.put(line.substring(line.length() - 2, line.length()).trim(), line.substring(0, 7));
                }
            }
            return map;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return map;
    }

    // Hands the URL to the SDK cache; the result is ignored
    public static void downloadFile3(String url) {
        AndroidSdk.cacheUrl(url, false, new UrlListener() {
            @Override
            public void onSuccess(int code, String msg) {

            }

            @Override
            public void onFailure(int code) {

            }
        });
    }

    /**
     * Finds a mipmap resource id by field name through reflection on R.mipmap; an unknown name
     * yields 0, which no resource uses. The argument passed to getInt is ignored because the field
     * is static.
     */
    public static int getResource(String id) {
        Class<?> cls = R.mipmap.class;
        Field field = null;
        try {
            field = cls.getField(id);
            return field.getInt(id);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        return 0;
    }

    /**
     * mkdirs results are ignored, so folders that already exist cause no error.
     */
    public static void init() {
        new File(getSavePath()).mkdirs();
        // The save path and subfolder names are joined without a separator, so SAVEPATH must end
        // with one for these to land inside it.
        new File(getSavePath() + getFileName()).mkdirs();
        new File(getSavePath() + getVideosFileName()).mkdirs();

    }

    /**
     * Never returns null: an unset SAVEPATH gives an empty string.
     */
    public static String getSavePath() {
        if (MyApplication.SAVEPATH == null)
            return "";
        return MyApplication.SAVEPATH;
    }

    public static String getFileName() {
        return "gradeFiles";
    }

    private static final String VIDEOFILE = "videofile";
    public static String getVideosFileName() {
        return VIDEOFILE;
    }
}
