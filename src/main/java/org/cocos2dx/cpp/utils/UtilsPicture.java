package org.cocos2dx.cpp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Bitmap helpers for saving drawings and reading bundled preview images.
 */
public class UtilsPicture {

    /**
     * Returns a copy of the picture with the watermark scaled to a quarter of its width and drawn
     * in the bottom-right corner. A null watermark gives a plain copy; a null picture gives null.
     */
    public static Bitmap WaterMask(Bitmap picture, Bitmap watermark) {
        if (picture == null) {
            return null;
        }
        Bitmap result = picture.copy(Bitmap.Config.ARGB_8888, true);
        if (watermark != null && watermark.getWidth() > 0) {
            int width = result.getWidth(), height = result.getHeight();
            int w = Math.max(1, width / 4);
            int h = Math.max(1, w * watermark.getHeight() / watermark.getWidth());
            int margin = width / 40;
            Rect dst = new Rect(width - w - margin, height - h - margin, width - margin, height - margin);
            new Canvas(result).drawBitmap(watermark, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return result;
    }

    /**
     * Writes the bitmap as a PNG, creating the missing folders. Returns false on any failure.
     */
    public static boolean savePicture(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decodes an asset image, or returns null when the asset is missing or not an image.
     */
    public static Bitmap getBitmapFromAsset(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
