/*
 * Posts the reminder notification when the alarm broadcast arrives, then re-arms the alarm through
 * MainActivity.AlarmSetter. CreateNotification sets the launcher badge, creates the notification
 * channel on Oreo and later, and builds a custom-layout notification showing one of three random
 * tip strings, whose tap broadcasts to NotificationClickReceiver. The same id serves as the
 * pending intent's request code, the posted notification's id and the id cancelNotification
 * removes, so a new reminder replaces the previous one.
 */
package org.cocos2dx.cpp.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.color.by.number.color.ly.number.draw.R;

import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.cocos2dx.cpp.activity.Downloader;
import org.cocos2dx.cpp.activity.MainActivity;

public class RingReceiver extends BroadcastReceiver {
    /**
     * Stays null until CreateNotification has run once.
     */
    public static NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.color.by.number.color.ly.number.draw_alarm_notification.RING")) {
            Downloader.loaded = false;
            CreateNotification(context);
        }
    }

    public static void CreateNotification(Context context) {
        ShortcutBadger.applyCount(context, 1);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Oreo on; this id must match the one given to the builder below, or
        // the notification has no channel to be shown in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "RingReceiver";
            String name = "通知";
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(context, NotificationClickReceiver.class);
        intent.setAction("notification_clicked");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with this request code before
        // making the new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0x101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification);
        Random random = new Random();
        // nextInt(3) yields 0, 1 or 2, an index into noti.
        int i = random.nextInt(3);
        int[] noti = {R.string.notification_tip_1, R.string.notification_tip_2, R.string.notification_tip_3};
        remoteViews.setTextViewText(R.id.content, context.getText(noti[i]));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "RingReceiver");
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        // Where the launcher supports badge counts the notification is made ongoing, so it can't
        // be swiped away; a tap still removes it through auto-cancel and cancelNotification.
        if (ShortcutBadger.isBadgeCounterSupported(context))
            builder.setOngoing(true);
        builder.setCustomContentView(remoteViews);
        // A custom view needs its own click target; its root gets the same pending intent as the
        // content intent.
        remoteViews.setOnClickPendingIntent(R.id.main_notification, pendingIntent);
        Notification notification = builder.build();
        notificationManager.notify(0x101, notification);
        // Schedules the next alarm every time a notification is posted, including direct calls
        // from outside the receiver.
        MainActivity.AlarmSetter(context);
    }

    public static void cancelNotification(Context context) {
        // Fetched here, as a new process has no manager until a reminder is posted.
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0x101);
    }
}
