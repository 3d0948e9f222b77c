/*
 * Handles the broadcast fired when the reminder notification posted by RingReceiver is tapped: it
 * collapses the status bar, records a tracking event, cancels the notification and opens
 * LoadingActivity. Broadcasts with other actions are ignored.
 */
package org.cocos2dx.cpp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.client.AndroidSdk;

import java.lang.reflect.Method;

import org.cocos2dx.cpp.activity.LoadingActivity;

public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("notification_clicked")) {
            collapseStatusBar(context);
            Intent launchIntent = new Intent(context, LoadingActivity.class);
            // SINGLE_TOP reuses LoadingActivity if it is already on top; NEW_TASK is needed to
            // start an activity from a receiver's context.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AndroidSdk.track("notice_enter", "");
            RingReceiver.cancelNotification(context);
            context.startActivity(launchIntent);
        }
    }

    /**
     * Reaches the status bar service through reflection, calling collapse up to Jelly Bean and
     * collapsePanels after; any failure, including a missing service or method, is only logged.
     */
    private void collapseStatusBar(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            final Method collapse;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                collapse = statusBarService.getClass().getMethod("collapse");
            } else {
                collapse = statusBarService.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
