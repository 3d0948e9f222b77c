/*
 * Places one text label per pixel record over a GPUImageView and keeps each label on its image
 * point as the filter pans and zooms. The constructor builds the labels and sets the static state
 * in PixelTextView that they read. Each modifyLabel call hops to the UI thread, asks the filter
 * where each record's point lands, and then moves, resizes or hides every label. setParentActivity
 * must be called before any modifyLabel call.
 */
package com.norvomex.svgpixelnative;

import android.app.Activity;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageThreeInputFilter;

public class LabelController {
     // 控制每个pixelTextView的移动
     public static float fontFactor = 1.f;
     private List<PixelTextView> textViewList = new ArrayList<>();
     private final GPUImageView view;
     private final float width,height;
     private Activity parentActivity;
     private long lastUpdateTime = System.currentTimeMillis();
     public LabelController(@NonNull PixelNumber[] pixelData, @NonNull GPUImageView view, float width, float height, @NonNull Rect viewRect, float fontFactor) {
         textViewList.clear();
         this.view = view;
         this.width = width;this.height = height;
         LabelController.fontFactor = fontFactor;
          PixelTextView.screenLocation = new int[2];
          view.getLocationOnScreen(PixelTextView.screenLocation);
          int size = pixelData.length;
          for (int i = 0; i < size; i++)
          {
               textViewList.add(new PixelTextView(view.getContext(),pixelData[i]));
               textViewList.get(i).setText(String.valueOf(pixelData[i].pixelLabel));
               this.view.addView(textViewList.get(i));
          }
         PixelTextView.edgeRect = viewRect;
         PixelTextView.setLevelFactor(1.0f);
     }

     public void setParentActivity(Activity activity)
     {
          parentActivity = activity;
     }
      public void modifyLabel()
     {
          modifyLabel(null,null);
     }
     public void modifyLabel(Runnable start, Runnable end)
     {
          parentActivity.runOnUiThread(() -> OnUpdate(start,end));
     }
    /**
     * start runs on every call. Positions are recomputed only while the filter is a
     * GPUImageThreeInputFilter; with any other filter nothing else happens. Label sizes change
     * only when no end callback is given.
     */
    private void OnUpdate(Runnable start, Runnable end) {
         long elpase = System.currentTimeMillis() - lastUpdateTime;
         if (start != null)
              start.run();
         if (this.view.getFilter() instanceof GPUImageThreeInputFilter) {
              GPUImageThreeInputFilter filter = (GPUImageThreeInputFilter) (view.getFilter());
                for (int i = 0; i < textViewList.size(); i++) {
                     // Record coordinates are scaled by 0.001 before the filter maps them to a
                     // fraction of the view. For example, cx 500 becomes 0.5, and a result of 0.25
                     // with width 1080 puts the label at x 270.
                     float[] result = filter.getPointOnView(PixelTextView.TranslationRate * textViewList.get(i).cx,PixelTextView.TranslationRate * textViewList.get(i).cy);
                     textViewList.get(i).modifyLocation((int) (result[0] * width), (int) (result[1] * height),end == null);
                }
                // Labels move on every call, but end runs only if at least 20 ms have passed since
                // its last run. A call 12 ms later skips it and leaves lastUpdateTime unchanged.
                if (elpase < 20)
                     return;
                lastUpdateTime = System.currentTimeMillis();
                if (end != null)
                     end.run();
         }
     }

     public void Release()
     {

     }

    /**
     * Matches by color, not by hit: the first label whose pixelColor equals lastColor is flagged,
     * and bGone then hides it on the next update.
     */
    public void hitLabel(int hit, int lastColor) {
         for(int i = 0;i < textViewList.size();i++){
             if (textViewList.get(i).pixelColor == lastColor)
             {
                  textViewList.get(i).bHitted = 1;
                  modifyLabel();
                  break;
             }
         }
    }
}
