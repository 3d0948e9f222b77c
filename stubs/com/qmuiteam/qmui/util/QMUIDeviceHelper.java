// A stand-in for the project's QMUI fork: the one QMUIDeviceHelper call the code makes.
package com.qmuiteam.qmui.util;

import android.app.Activity;
import android.view.View;

public class QMUIDeviceHelper {
    private QMUIDeviceHelper() {
    }

    /**
     * Hides the navigation bar in sticky immersive mode; a swipe from the edge shows it for a
     * while.
     */
    public static void hideNavigationBar(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
