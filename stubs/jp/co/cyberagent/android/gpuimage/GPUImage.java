// A stand-in for the project's GPUImage fork: GPUImage, the renderer behind a GPUImageView. It
// keeps the image as texture 0 and draws it through the current filter on every frame.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

public class GPUImage {
    /**
     * A full-view quad as a triangle strip; the image's top row maps to the top of the view.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final GLSurfaceView surfaceView;
    private final LinkedList<Runnable> glTasks = new LinkedList<>();
    private final FloatBuffer cubeBuffer = floatBuffer(CUBE);
    private final FloatBuffer textureBuffer = floatBuffer(TEXTURE);
    private volatile GPUImageFilter filter = new GPUImageFilter();
    private volatile Bitmap image;
    /**
     * Touched on the GL thread only.
     */
    private int imageTexture = OpenGlUtils.NO_TEXTURE;

    final GLSurfaceView.Renderer renderer = new GLSurfaceView.Renderer() {
        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // A new context holds no texture or program yet.
            imageTexture = OpenGlUtils.NO_TEXTURE;
            GLES20.glClearColor(1f, 1f, 1f, 1f);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            // Transparent output (outside the picture) shows the clear colour.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            filter.init();
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            synchronized (glTasks) {
                while (!glTasks.isEmpty()) {
                    glTasks.removeFirst().run();
                }
            }
            GPUImageFilter current = filter;
            if (!current.isInitialized()) {
                current.init();
            }
            Bitmap bitmap = image;
            if (imageTexture == OpenGlUtils.NO_TEXTURE && bitmap != null && !bitmap.isRecycled()) {
                imageTexture = uploadBitmap(bitmap);
            }
            current.onDraw(imageTexture, cubeBuffer, textureBuffer);
        }
    };

    GPUImage(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    GPUImageFilter getFilter() {
        return filter;
    }

    /**
     * The old filter's program is deleted on the GL thread; the new one is built at the next
     * draw.
     */
    void setFilter(GPUImageFilter newFilter) {
        final GPUImageFilter old = filter;
        filter = newFilter;
        if (old != newFilter) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    if (old.isInitialized()) old.destroy();
                }
            });
        }
        surfaceView.requestRender();
    }

    /**
     * The bitmap is uploaded as texture 0 at the next draw.
     */
    void setImage(Bitmap bitmap) {
        image = bitmap;
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                deleteTexture();
            }
        });
        surfaceView.requestRender();
    }

    /**
     * Forgets the image and frees its texture; nothing is drawn until another setImage.
     */
    public void deleteImage() {
        setImage(null);
    }

    private void runOnGLThread(Runnable task) {
        synchronized (glTasks) {
            glTasks.addLast(task);
        }
    }

    private void deleteTexture() {
        if (imageTexture != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{imageTexture}, 0);
            imageTexture = OpenGlUtils.NO_TEXTURE;
        }
    }

    private static int uploadBitmap(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return textures[0];
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
