/*
 * Drives a native SVG parser and renders its colored label image through a three-input GPUImage
 * filter, with one shared instance. parseSvgString parses on the calling thread, then on the GL
 * thread it allocates the filter buffers, reads the per-label arrays, polls parse status and
 * reports through HelpListener.onParseEnd. setViewSize squares the view, rescales the filter and
 * creates the LabelController. After that, touches pan, hit-test or report pinches, and scaleView,
 * restore and setFilterValue refresh the filter and the labels. progress climbs from 0 to 100
 * across these steps for polling callers, and unInitInstance frees the native object and the view
 * bindings.
 */
package com.norvomex.svgpixelnative;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageThreeInputFilter;

public class SvgPixelHelper {
      static SvgPixelHelper HELPERINSTANCE;
      /**
       * onParseEnd runs on the GL thread once parsing finishes; onTouchEnd runs after each hit
       * test; onMultiTouchsMoved receives normalized pointer positions during a pinch.
       */
      public interface HelpListener
      {
            public void onParseEnd(LabelData[] labels);
            public void onTouchEnd(boolean bHit, int label);
            void onMultiTouchsMoved(int[] id, float[] x, float[] y);
      }


      /**
       * Gates pinch reporting in the touch listener; when false, two-finger moves do nothing.
       */
      public static boolean mMultipleTouchEnabled;

      public static class LabelData
      {
            /**
             * One entry per label, built from native arrays that share the same index; colors are
             * widened from short.
             */
            public short label;
            public short count;
            public short totals;
            public int red,green,blue;
      }

      /**
       * Handle passed to every native call; set to 0 once the native object is destroyed.
       */
      long nativeObj = 0;
      int imageWidth = 0, imageHeight = 0;
      byte[] imageBuffer = null;
      byte[] textBuffer = null;
      /**
       * Volatile because it is written on the GL thread during parsing and read through
       * getProgressOfSvgParser from other threads.
       */
      volatile int progress = 0;

      HelpListener listener = null;

      private LabelController labelController = null;
     /**
      * viewWidth and viewHeight start as the view's layout-param size and later normalize touches
      * and derive the scale. The filter is attached here but gets its buffers only in
      * parseSvgString.
      */
     private SvgPixelHelper(@NonNull GPUImageView view, @NonNull Bitmap bitmap, @NonNull HelpListener eventlistener) {
            nativeObj = nativeCreateObj();
            imageView = view;
            viewWidth = view.getLayoutParams().width;
            viewHeight = view.getLayoutParams().height;
            imageView.setOnTouchListener(touchListener);
            imageView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            imageView.setImage(bitmap);
            imageView.setFilter(filter);
            listener = eventlistener;
      }
      /**
       * Arguments are ignored after the first call; the existing instance is returned until
       * unInitInstance clears it.
       */
      public static synchronized SvgPixelHelper initInstance(@NonNull GPUImageView view, @NonNull Bitmap bitmap, @NonNull HelpListener listener)
      {
            if (HELPERINSTANCE == null)
            {
                  HELPERINSTANCE = new SvgPixelHelper(view,bitmap,listener);
            }
            return HELPERINSTANCE;
      }

     public static synchronized void unInitInstance()
     {
           if (HELPERINSTANCE == null) return;
           // The native object is destroyed before the Java resources are dropped, and the handle
           // is zeroed afterwards.
           HELPERINSTANCE.nativeDestoryObj(HELPERINSTANCE.nativeObj);
           HELPERINSTANCE.nativeObj = 0;
           HELPERINSTANCE.releaseResource();
           HELPERINSTANCE = null;
     }
     private void releaseResource()
     {
           labelController = null;
           textBuffer = null;
           imageBuffer = null;
           imageView.getGPUImage().deleteImage();
           imageView.setOnTouchListener(null);
           imageView = null;
           if (filter != null)
           {
                 filter.releaseResource();
                 filter = null;
           }
     }
     /**
      * copyPixelsFromBuffer needs at least width*height*4 bytes for ARGB_8888.
      */
     private static Bitmap byteToBitmap(byte[] bytes, int width,int height)
     {
           Bitmap finalBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
           finalBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
           return finalBitmap;
     }

     /**
      * Reads the asset into a buffer sized by available(); on IOException it prints the trace and
      * returns null.
      */
     public static byte[] getStringFromAssets(Context context, String str) {
           InputStream is;
           byte[] buffer = null;
           try {
                 is = context.getAssets().open(str);
                 int size = is.available();
                 buffer = new byte[size];
                 is.read(buffer);
                 is.close();
           } catch (IOException e) {
                 e.printStackTrace();
           }
           return buffer;
     }

     public void parseSvgString(@NonNull byte[] bytes)
     {
           // Progress 0 to 20 covers the native parse, which runs on the caller's thread before
           // the GL task is queued.
           progress = 0;
           nativeParseSvg(nativeObj, bytes);
           progress = 20;
           // queueEvent runs this task on the GL thread, so buffer allocation, label reading and
           // onParseEnd all happen there.
           imageView.getSurfaceview().queueEvent(new Runnable() {
                 @Override
                 public void run() {
                       imageWidth = nativeGetWidth(nativeObj);
                       imageHeight = nativeGetHeight(nativeObj);
                       imageBuffer = filter.AllocImgBuffer(imageWidth, imageHeight);
                       textBuffer = filter.AllocTextBuffer(nativeGetTextWidth(nativeObj), nativeGetTextHeight(nativeObj));
                       filter.setBitmapAlphatest(updateAlphaImage());
                       progress = 40;

                       short[] label = nativeGetLabel(nativeObj);
                       short[] count = nativeGetLabelCount(nativeObj);
                       short[] totals = nativeGetLabelTotals(nativeObj);
                       short[] red = nativeGetLabelRed(nativeObj);
                       short[] green = nativeGetLabelGreen(nativeObj);
                       short[] blue = nativeGetLabelBlue(nativeObj);
                       LabelData[] labelDatas = new LabelData[label.length];
                       for (int i = 0; i < label.length; i++) {
                             labelDatas[i] = new LabelData();
                             labelDatas[i].label = label[i];
                             labelDatas[i].count = count[i];
                             labelDatas[i].totals = totals[i];
                             labelDatas[i].red = red[i];
                             labelDatas[i].green = green[i];
                             labelDatas[i].blue = blue[i];
                       }
                       // Polls every 100 ms on the GL thread until status reaches 1; status 0.5
                       // maps to progress 60, so this phase spans 40 to 80.
                       float status = nativeGetParseStatus(nativeObj);
                       while (status < 1)
                       {
                             progress = 40 + (int) (status * 40);
                             status = nativeGetParseStatus(nativeObj);
                             try {
                                   Thread.sleep(100);
                             } catch (InterruptedException e) {
                             }
                       }
                       progress = 80;
                       listener.onParseEnd(labelDatas);
                 }
           });
     }
     public int getProgressOfSvgParser()
     {
           return progress;
     }

    public void setParentActivity(Activity activity) {
          this.parentActivity = activity;
    }

    private float viewWidth = 0, viewHeight = 0, viewScale = 1.f;
     /**
      * Sizes the image view to a square of the layout's longer side and rescales the filter,
      * returning the scale. For example, a 1080x1920 layout with initial viewWidth 1024 gives Size
      * 1920, viewScale 1.875 and offset (1 - 1.875) * 0.5 = -0.4375.
      */
     public float setViewSize(@NonNull FrameLayout layout)
     {
           int width = layout.getMeasuredWidth();
           int height = layout.getMeasuredHeight();
           int Size = Math.max(width,height);
           ViewGroup.LayoutParams params = imageView.getLayoutParams();
           params.width = Size;
           params.height = Size;
           imageView.setLayoutParams(params);
           viewScale = Size * 1.0f / viewWidth;

           float adjust = (1.f - viewScale) * 0.5f;
           filter.resetArg(viewScale, adjust,adjust);
            // Read before viewWidth is overwritten below, so it reflects the earlier width: 1024
            // gives 1.0.
            float fontFactor = viewWidth / 1024.f;

           int[] location = new int[2];layout.getLocationOnScreen(location);
           // The layout's screen rectangle becomes the edge outside which labels are hidden.
           Rect bound = new Rect();bound.set(location[0],location[1],location[0] + width,location[1] + height);
           // Posted to the layout's queue, so the LabelController is created later on the UI
           // thread. Until then labelController stays null and the null checks elsewhere skip
           // label updates.
           layout.post(() -> {
                 labelController = new LabelController(getStatusOfPixelNumber(nativeObj),imageView,Size,Size, bound, fontFactor);
                 labelController.setParentActivity(parentActivity);
                 labelController.modifyLabel();
           });
           // From here on, touches are normalized by the square size, and a second call uses this
           // size as its base.
           viewWidth = viewHeight = Size;
           return viewScale;
     }

     public void setFilterValue(float scale, float offsetx, float offsety) {
           filter.resetArg(scale, offsetx, offsety);
           updateMix(filter.getCurrentMixArg());
     }
     public void restore()
     {
           filter.restore();
           updateMix(filter.getCurrentMixArg());
           if (labelController != null) {
                 PixelTextView.setLevelFactor(1.0f);
                 labelController.modifyLabel();
           }
     }
     /**
      * scaleValue below 0.0001 is rejected; the filter gets its reciprocal, so 2 passes 0.5.
      * progressValue becomes the level factor, so larger values hide more levels and shrink the
      * labels.
      */
     public void scaleView(float scaleValue, float[] moveValue, float progressValue) throws IllegalStateException
     {
           if (scaleValue < 0.0001f) throw new IllegalStateException("scale must be larger than 0");
            filter.updateArg(1.f / scaleValue, moveValue);
           updateMix(filter.getCurrentMixArg());
           if (labelController != null) {
                 PixelTextView.setLevelFactor(progressValue);
                 labelController.modifyLabel();
           }
     }
     private void updateMix(float mix)
     {
           filter.setMix(mix);
           UpdateView();
     }
     /**
      * An end callback is given, so labels move without resizing, and the re-render runs at most
      * once every 20 ms.
      */
     public void transfromView(float x,float y)
     {
           filter.move(x,y);
           if (labelController != null )
             labelController.modifyLabel(null,() -> imageView.requestRender());
     }
     /**
      * With fewer than two pointers, getX(1) throws IllegalArgumentException, which the
      * ACTION_MOVE branch catches.
      */
     private float calculateDist(MotionEvent event) throws IllegalArgumentException{
           float x = event.getX(0) - event.getX(1);
           float y = event.getY(0) - event.getY(1);
           return (float)Math.sqrt(x * x + y * y);
     }

     /**
      * Pointer positions are divided by viewWidth and viewHeight, so movement is measured in view
      * fractions. A first touch that hits a label stops panning for that gesture, and a second
      * pointer also stops panning until the next first touch.
      */
     View.OnTouchListener touchListener = new View.OnTouchListener() {
           float[] positions = new float[2];
           boolean bSingleTouch = true;
           float oldDistance = 0,newDistance = 0;
           @Override
           public boolean onTouch(View view, MotionEvent motionEvent) {
             if (HELPERINSTANCE == null)
             {
                   return false;
             }
                 int Ids[] = new int[motionEvent.getPointerCount()];
                 float x[] = new float[motionEvent.getPointerCount()], y[] = new float[motionEvent.getPointerCount()];
                 for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                       Ids[i] = motionEvent.getPointerId(i);x[i] = motionEvent.getX(i) / viewWidth;y[i] = motionEvent.getY(i) / viewHeight;
                 }
                 switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                       case MotionEvent.ACTION_DOWN:
                             bSingleTouch = !hitTest(x[0],y[0]);positions[0] = x[0];positions[1] = y[0];
                             break;
                       case MotionEvent.ACTION_POINTER_DOWN:
                             oldDistance = calculateDist(motionEvent);bSingleTouch = false;break;
                       case MotionEvent.ACTION_MOVE:
                             if (bSingleTouch) {
                                   // The pan delta is the previous position minus the current one,
                                   // times viewScale: moving from 0.5 to 0.4 with viewScale 1.875
                                   // moves by 0.1875.
                                   transfromView((positions[0] - x[0]) * viewScale,(positions[1] - y[0])* viewScale);positions[0] = x[0];positions[1] = y[0];
                             } else if(mMultipleTouchEnabled) {
                                   try {
                                         newDistance = calculateDist(motionEvent);
                                         // Pinches are only reported to the listener, and only
                                         // once the distance has changed by more than 1 pixel
                                         // since the last report.
                                         if (Math.abs(newDistance - oldDistance) > 1.0f)
                                         {
                                               oldDistance = newDistance;
                                               listener.onMultiTouchsMoved(Ids,x,y);
                                         }
                                   } catch (IllegalArgumentException err) {
                                   }
                             }break;
                 }
               return true;
       }
     };

     GPUImageView imageView = null;
     GPUImageThreeInputFilter filter = new GPUImageThreeInputFilter();
     private Activity parentActivity = null;

    /**
     * Needs the imageBuffer allocated by the GL task in parseSvgString; it refills the buffer from
     * native code and redraws.
     */
    private void UpdateView() {
           filter.setBitmapImg(updateImage());
           imageView.requestRender();
     }

     private byte[] updateImage()
     {
           nativeGetLabelImage(nativeObj, imageBuffer);
           return imageBuffer;
     }
     private Bitmap updateAlphaImage()
     {
           nativeGetAlphaImage(nativeObj, textBuffer);
           return null;
     }
     static {
           System.loadLibrary("gpuimage-library");
     }

    public Bitmap getNoLabelImage() {
         byte[] image = nativeGetNoLabelImage(nativeObj);
         int width = nativeGetNoLabelWidth(nativeObj);
         int height = nativeGetNoLabelHeight(nativeObj);
         return byteToBitmap(image, width, height);
    }

    native long nativeCreateObj();
    native void nativeDestoryObj(long obj);
    native void nativeParseSvg(long obj,byte[] bytes);
    native int nativeGetWidth(long obj);
    native int nativeGetHeight(long obj);
    native int nativeGetTextWidth(long obj);
    native int nativeGetTextHeight(long obj);
    native void nativeGetLabelImage(long obj,byte[] buffer);
    native void nativeGetAlphaImage(long obj,byte[] buffer);
    native void nativeSetCurrentLabel(long obj,int label);
    native short[] nativeGetLabel(long obj);
    native short[] nativeGetLabelCount(long obj);
    native short[] nativeGetLabelTotals(long obj);
    native short[] nativeGetLabelRed(long obj);
    native short[] nativeGetLabelGreen(long obj);
    native short[] nativeGetLabelBlue(long obj);
    native float[] nativeGetLabelCenter(long obj);
    native float nativeGetParseStatus(long obj);
    native byte[] nativeGetNoLabelImage(long obj);
    native int nativeGetNoLabelWidth(long obj);
    native int nativeGetNoLabelHeight(long obj);
    native String nativeSvgToString(long obj);
    native int nativeHitTest(long obj, float x,float y);
    native int getLastColorOfHit(long obj);
    native PixelNumber[] getStatusOfPixelNumber(long obj);
      public float[] getLabelCenter()
      {
            return nativeGetLabelCenter(nativeObj);
      }

    /**
     * Raises progress to at least 90 before refreshing the image and to 100 after, never lowering
     * it.
     */
    public void currentColorLabel(int label) {
        nativeSetCurrentLabel(nativeObj,label);
        if (progress < 90) progress = 90;
        UpdateView();
        if (progress < 100) progress = 100;
    }

      public String serializationOfSvg() {
            return nativeSvgToString(nativeObj);
      }

      /**
       * Maps the normalized touch to image coordinates through the filter. A native result above 0
       * counts as a hit, which refreshes the image and marks the label with the matching color.
       * Once the filter is present, onTouchEnd fires whether or not a label was hit.
       */
      private boolean hitTest(float x, float y) {
           if (filter == null) return false;
           float[] point = filter.getHitPoint(x, y);
           int hitLabel = nativeHitTest(nativeObj, point[0], point[1]);
           boolean bHitted = hitLabel > 0;
           if (bHitted) {
                 UpdateView();
                 if (labelController != null)
                       labelController.hitLabel(hitLabel, getLastColorOfHit(nativeObj));
           }
           listener.onTouchEnd(bHitted, hitLabel);
           return bHitted;
     }
}
