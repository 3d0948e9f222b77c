/*
 * Robolectric tests of the help screen and of the evening reminder. The help test taps the
 * colouring screen's help button and keeps the intent it started. It then builds HelpActivity from
 * that intent and reads the page indicator through `dots`, before and after moving the pager. The
 * reminder test schedules the alarm through `MainActivity.AlarmSetter` and fires its
 * PendingIntent. It then checks the notification's tip text, and checks that tapping the
 * notification opens LoadingActivity and removes it.
 */
package org.cocos2dx.cpp.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.color.by.number.color.ly.number.draw.R;

import org.cocos2dx.cpp.AppTestBase;
import org.cocos2dx.cpp.ColouringScreen;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help and the daily reminder. */
public class HelpAndReminderTest extends AppTestBase {
    /** The colours of the dots the indicator draws, left to right. */
    private static List<Integer> dots(View indicator) {
        // Only `drawCircle` calls are recorded, in the order the indicator makes them. Every other
        // drawing call goes to the plain Canvas, so each dot yields exactly one colour.
        List<Integer> colours = new ArrayList<>();
        indicator.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        return colours;
    }

    @Test
    public void helpShowsThreeLottiePagesWithADotEach() throws Exception {
        // The screen is closed in `finally` only after the started intent has been read, so
        // HelpActivity is built from the intent the real button produced.
        ColouringScreen s = new ColouringScreen(app, ColouringScreen.APPLE_ID, ColouringScreen.APPLE);
        Intent help;
        try {
            s.click(R.id.button_help);
            help = shadowOf(s.activity).getNextStartedActivity();
        } finally {
            s.close();
        }
        // `setup()` drives the activity through create, start and resume, so the pager and
        // indicator are laid out before they are queried.
        ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class, help).setup();
        try {
            ViewPager pager = c.get().findViewById(R.id.animation_helper_view);
            assertEquals(3, pager.getAdapter().getCount());
            LottieAnimationView first = pager.getChildAt(0).findViewById(R.id.animation_view);
            // The first page's animation is loaded before the indicator is read, so the dots are
            // drawn with the pager fully set up.
            waitFor(() -> first.getComposition() != null);
            List<Integer> dots = dots(c.get().findViewById(R.id.indicator));
            assertEquals(3, dots.size());
            // On page 0 the first dot has one colour and the other two share another, which
            // separates the selected colour from the unselected one.
            assertNotEquals(dots.get(0), dots.get(1));
            assertEquals(dots.get(1), dots.get(2));
            pager.setCurrentItem(2);
            // The page change is only processed once the main looper has run.
            ShadowLooper.idleMainLooper();
            // The selected colour moves to the last dot. For example, `[sel, un, un]` becomes
            // `[un, un, sel]`, built here from the colours captured earlier.
            assertEquals(Arrays.asList(dots.get(1), dots.get(1), dots.get(0)), dots(c.get().findViewById(R.id.indicator)));
        } finally {
            // The activity is torn down even when an assertion fails.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void reminderAtEightShowsATipThatOpensTheApp() throws Exception {
        MainActivity.am = null; // kept from an earlier test's application
        MainActivity.AlarmSetter(app);
        // The shadow read here belongs to this test's application, so the setter must schedule
        // through that application's AlarmManager.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The trigger time is read in the local time zone, so 20 and 0 mean 20:00 on the device
        // clock.
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        // The alarm must lie in the future and at most 90,000,000 ms (25 hours) ahead. That range
        // holds for the next 20:00 from any starting time, with an hour of slack.
        assertTrue(wait > 0 && wait <= 25 * 3600 * 1000L);

        // Sending the PendingIntent does what the alarm itself would do; idling the looper then
        // lets the receiver post its notification.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.getAllNotifications().size());
        Notification reminder = notifications.getAllNotifications().get(0);
        // The notification's RemoteViews are inflated into a real view, so the tip text can be
        // read as the user would see it.
        View shown = reminder.contentView.apply(app, new FrameLayout(app));
        String tip = ((TextView) shown.findViewById(R.id.content)).getText().toString();
        // The tip itself is the failure message, and it must be one of the three tip strings.
        assertTrue(tip, Arrays.asList(app.getString(R.string.notification_tip_1), app.getString(R.string.notification_tip_2),
                app.getString(R.string.notification_tip_3)).contains(tip));

        reminder.contentIntent.send();
        ShadowLooper.idleMainLooper();
        // The notification's tap intent starts LoadingActivity from the application context, and
        // the notification is gone afterwards.
        assertEquals(LoadingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
