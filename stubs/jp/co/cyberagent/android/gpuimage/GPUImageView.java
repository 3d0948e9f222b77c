// A stand-in for the project's GPUImage fork: GPUImageView, a FrameLayout holding an OpenGL ES 2
// GLSurfaceView that draws the image through the current filter. Other views may be added on top
// of the surface as children.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageView extends FrameLayout {
    private final GLSurfaceView surfaceView;
    private final GPUImage gpuImage;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new GLSurfaceView(context);
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setPreserveEGLContextOnPause(true);
        gpuImage = new GPUImage(surfaceView);
        // setRenderer starts the GL thread, so queueEvent works from here on.
        surfaceView.setRenderer(gpuImage.renderer);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The surface; queueEvent on it runs a task on the GL thread.
     */
    public GLSurfaceView getSurfaceview() {
        return surfaceView;
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    /**
     * GLSurfaceView.RENDERMODE_WHEN_DIRTY or RENDERMODE_CONTINUOUSLY.
     */
    public void setRenderMode(int renderMode) {
        surfaceView.setRenderMode(renderMode);
    }

    public void setImage(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
    }

    public GPUImageFilter getFilter() {
        return gpuImage.getFilter();
    }

    public void requestRender() {
        surfaceView.requestRender();
    }
}
