package org.cocos2dx.cpp;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.color.by.number.color.ly.number.draw.R;
import com.github.lzyzsd.circleprogress.DonutProgress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageThreeInputFilter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The colouring screen as the user meets it: opened through AppActivity.launch's intent, touched
 * on its picture view. Picture points are fractions of the picture, view points fractions of the
 * picture view; the filter maps between them as the screen does.
 */
public class ColouringScreen {
    /** The bundled apple, 11 x 10 cells: 1 cream (21 regions), 2 brown (2), 3 green (1), 4 red (9). */
    public static final String APPLE_ID = "locald_apple", APPLE = "locald/apple/locald_apple.svg";

    public final ActivityController<AppActivity> controller;
    public final AppActivity activity;
    public final GPUImageView image;
    public final RecyclerView colours;

    public ColouringScreen(Context from, String id, String file) throws InterruptedException {
        AppActivity.launch(from, id, file, false);
        controller = Robolectric.buildActivity(AppActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        activity = controller.get();
        image = activity.findViewById(R.id.gpuimage);
        colours = activity.findViewById(R.id.label_list);
        // Ready once the colour list is shown and the numbers lie over the sized picture.
        AppTestBase.waitFor(() -> colours.getAdapter() != null && image.getChildCount() > 1);
    }

    public GPUImageThreeInputFilter filter() {
        return (GPUImageThreeInputFilter) image.getFilter();
    }

    /** The picture point under a view point. */
    public float[] under(float x, float y) {
        return filter().getHitPoint(x, y);
    }

    /** How much of the picture's width the view shows. */
    public float span() {
        return under(1, 1)[0] - under(0, 0)[0];
    }

    public void touch(int action, float viewX, float viewY) {
        int size = image.getLayoutParams().width;
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, viewX * size, viewY * size, 0));
        ShadowLooper.idleMainLooper();
    }

    public void tapView(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Taps where the picture point is shown. */
    public void tap(float x, float y) {
        float[] v = filter().getPointOnView(x, y);
        tapView(v[0], v[1]);
    }

    /** Taps the apple's cell in column, row. */
    public void tapApple(int column, int row) {
        tap((column + 0.5f) / 11, (row + 0.5f) / 10);
    }

    /** Two fingers at height y, pointer 0 and 1 at each pair of x in turn: down, then moves. */
    public void pinch(float y, float... x) {
        touch(MotionEvent.ACTION_DOWN, x[0], y);
        int size = image.getLayoutParams().width;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        for (int i = 0; i < x.length; i += 2) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = x[i] * size;
            at[1].x = x[i + 1] * size;
            at[0].y = at[1].y = y * size;
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public void selectColour(int position) {
        colours.getChildAt(position).performClick();
    }

    public int progress() {
        return ((DonutProgress) activity.findViewById(R.id.svg_image_progress)).getProgress();
    }

    public String tips() {
        return ((TextView) activity.findViewById(R.id.TextView_items)).getText().toString();
    }

    public void close() {
        controller.destroy();
    }
}
