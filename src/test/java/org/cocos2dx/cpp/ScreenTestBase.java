package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.color.by.number.color.ly.number.draw.R;

import org.cocos2dx.cpp.activity.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for tests that drive the screens as a user does: find views by text, click, read dialogs. */
public abstract class ScreenTestBase extends AppTestBase {
    /** The home screen as created by its launch intent, its list not yet loaded. */
    protected MainActivity launchHome(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The home screen with its lists shown (the content server runs). */
    protected MainActivity home(Intent intent) throws Exception {
        startServer();
        MainActivity home = launchHome(intent);
        ViewGroup list = home.findViewById(R.id.list_view);
        waitFor(() -> list.getChildCount() > 0);
        return home;
    }

    protected MainActivity home() throws Exception {
        return home(new Intent(app, MainActivity.class));
    }

    /** The first view under root showing exactly this text. */
    protected static TextView text(View root, CharSequence text) {
        TextView found = find(root, TextView.class, view -> text.toString().equals(view.getText().toString()));
        assertNotNull("no view shows " + text, found);
        return found;
    }

    /** The first view under view, itself included, of this type that matches; null when none does. */
    protected static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        if (type.isInstance(view) && match.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing this text, or its nearest clickable parent. */
    protected static void click(View root, CharSequence text) {
        View view = text(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The list shown under the home section titled title. */
    protected static RecyclerView section(Activity home, String title) {
        return (RecyclerView) header(home, title, 1);
    }

    /** The "More" link of the home section titled title. */
    protected static View more(Activity home, String title) {
        return header(home, title, 0).findViewById(R.id.action_more);
    }

    private static View header(Activity home, String title, int offset) {
        ViewGroup list = home.findViewById(R.id.list_view);
        for (int i = 0; i + 1 < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.title);
            if (header != null && title.equals(header.getText().toString())) {
                return list.getChildAt(i + offset);
            }
        }
        throw new AssertionError("no section " + title);
    }

    /** The item view at position, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " not shown", row);
        return row.itemView;
    }

    /** The cell of the index-th picture in a list of two-picture rows (top, bottom). */
    protected static View cell(RecyclerView list, int index) {
        return row(list, index / 2).findViewById(index % 2 == 0 ? R.id.top : R.id.bottom);
    }

    /** The showing dialog with this title, latest first; null when none shows it. */
    protected static AlertDialog showing(int title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            TextView view = dialog.findViewById(R.id.dialog_title);
            if (dialog.isShowing() && view != null && dialog.getContext().getString(title).equals(view.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    protected static AlertDialog dialog(int title) {
        AlertDialog dialog = showing(title);
        assertNotNull("no dialog shows " + RuntimeEnvironment.getApplication().getString(title), dialog);
        return dialog;
    }

    /** The next activity started by any screen, asserting its class. */
    protected Intent started(Class<? extends Activity> screen) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Whether the SDK stand-in logged a line starting with prefix (ads shown, events tracked). */
    protected static boolean sdkLogged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SdkLog")) {
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
