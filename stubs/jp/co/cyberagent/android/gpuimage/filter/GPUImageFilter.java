// A stand-in for the project's GPUImage fork: GPUImageFilter, a shader program that draws one
// texture (unit 0, "inputImageTexture") over a quad ("position", "inputTextureCoordinate").
// Subclasses add uniforms in onInit and bind more textures in onDrawArraysPre.
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

public class GPUImageFilter {
    private static final String PLAIN_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}\n";
    private static final String PLAIN_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    /**
     * Tasks queued from any thread; they run on the GL thread at the start of the next draw, with
     * this filter's program in use.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    private final String vertexShader;
    private final String fragmentShader;
    private int glProgId;
    private int glAttribPosition;
    private int glAttribTextureCoordinate;
    private int glUniformTexture;
    private volatile boolean isInitialized;

    /**
     * Draws the image unchanged.
     */
    public GPUImageFilter() {
        this(PLAIN_VERTEX_SHADER, PLAIN_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * GL thread only: builds the program, then calls onInit and onInitialized.
     */
    public final void init() {
        onInit();
        isInitialized = true;
        onInitialized();
    }

    public void onInit() {
        glProgId = OpenGlUtils.loadProgram(vertexShader, fragmentShader);
        glAttribPosition = GLES20.glGetAttribLocation(glProgId, "position");
        glAttribTextureCoordinate = GLES20.glGetAttribLocation(glProgId, "inputTextureCoordinate");
        glUniformTexture = GLES20.glGetUniformLocation(glProgId, "inputImageTexture");
    }

    public void onInitialized() {
    }

    /**
     * GL thread only: deletes the program, then calls onDestroy.
     */
    public final void destroy() {
        isInitialized = false;
        GLES20.glDeleteProgram(glProgId);
        onDestroy();
    }

    public void onDestroy() {
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public int getProgram() {
        return glProgId;
    }

    /**
     * GL thread only. Runs the queued tasks, then draws textureId through the program unless the
     * filter is not initialised or there is no texture (-1).
     */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(glProgId);
        runPendingOnDrawTasks();
        if (!isInitialized || textureId == OpenGlUtils.NO_TEXTURE) return;

        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(glAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(glUniformTexture, 0);

        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Called with the program in use and texture 0 bound, just before the quad is drawn.
     */
    protected void onDrawArraysPre() {
    }

    /**
     * Sets a vec2 uniform at the next draw, to the value the array holds now.
     */
    protected void setFloatVec2(final int location, final float[] arrayValue) {
        final float[] value = arrayValue.clone();
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(value));
            }
        });
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    private void runPendingOnDrawTasks() {
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }
}
