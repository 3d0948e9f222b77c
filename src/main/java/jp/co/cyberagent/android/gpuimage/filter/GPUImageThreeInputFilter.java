/*
 * Draws a three-texture composite on the GPU: the vertex shader scales and shifts texture
 * coordinates by tiling and offset, and the fragment shader blends a second image over the base
 * input and clears pixels where a third mask texture is transparent. Callers fill arrays from
 * AllocImgBuffer and AllocTextBuffer, then queue uploads with setBitmapImg and setBitmapAlphatest.
 * Zoom and pan live in the tiling and offset arrays, and the first values set are kept as a
 * baseline for restore, move and getCurrentMixArg.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

public class GPUImageThreeInputFilter extends GPUImageFilter {
    /**
     * Maps each coordinate c to c*tiling + offset, so tiling below 1 samples a smaller region
     * (zoom in) and offset shifts it.
     */
    private static final String THREE_VERTEX_SHADER = ""+
            "attribute vec4 position;\n"+
            "attribute vec4 inputTextureCoordinate;\n\n"+
            "uniform highp vec2 tiling;\n"+
            "uniform highp vec2 offset;\n\n"+
            "varying highp vec2 textureCoordinate;\n\n"+
            "highp vec2 TRANSFROM_TEX(highp vec2 origin){\n"+
                "   return origin*tiling + offset;\n"+
            "}\n\n"+
            "void main(){\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = TRANSFROM_TEX(inputTextureCoordinate.xy);\n" +
            "}\n";
    /**
     * Pixels within 0.002 of an edge come out transparent; otherwise base RGB is mixed toward the
     * second texture by its alpha, opaque, unless the mask's alpha is under 0.01.
     */
    public static final String THREE_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " uniform sampler2D inputImageTexture3;\n" +
            " uniform lowp float mixturePercent;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "   if((textureCoordinate.x < 0.002)||(textureCoordinate.x > 0.998)){\n"+
            "       gl_FragColor = vec4(0,0,0,0);\n"+
            "       return;\n"+
            "   }\n"+
            "   if((textureCoordinate.y < 0.002)||(textureCoordinate.y > 0.998)){\n"+
            "       gl_FragColor = vec4(0,0,0,0);\n"+
            "       return;\n"+
            "   }\n"+
            "   lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate);\n" +
            "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   lowp vec4 textureColor3 = texture2D(inputImageTexture3, textureCoordinate);\n" +
            "\n" +
            "   gl_FragColor = vec4(mix(textureColor.rgb, textureColor2.rgb, textureColor2.a), 1.0);\n"+
            "   if(textureColor3.a < 0.01){\n"+
            "       gl_FragColor = vec4(0,0,0,0);\n"+
            "   }\n"+
            " }";
    int filterInputTextureUniform2;
    int filterInputTextureUniform3;
    /**
     * NO_TEXTURE means no texture has been uploaded yet.
     */
    int filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    int filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;

    ByteBuffer img ;
    int imgWidth;
    int imgHeight;

    ByteBuffer textBmp = null;
    int textWidth;
    int textHeight;
    int filterTilingId;
    /**
     * Both components always match, since setTilings writes them together; getHitPoint and move
     * read only index 0.
     */
    float [] filterTilingbuffer = {1.0f,1.0f};
    private float reverse = 1.0f;
    int filterOffsetId;
    float [] filterOffsetbuffer = {0,0};
    /**
     * True until the first setTilings call, which saves its value into tilingValue as the baseline
     * zoom; bOffset does the same for offsetbuffer.
     */
    boolean bTilings = true;
    float tilingValue = 1;
    boolean bOffset = true;
    float offsetbuffer[] = {0,0};
    /**
     * Parallel pan-step queues filled by AddTobuffer and drained, in order, by translation.
     */
    List<Float> xDeltas = new ArrayList<>();
    List<Float> yDeltas = new ArrayList<>();

    public GPUImageThreeInputFilter() {
        super(THREE_VERTEX_SHADER, THREE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2"); // This does assume a name of "inputImageTexture2" for second input texture in the fragment shader
        filterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3"); // This does assume a name of "inputImageTexture3" for third input texture in the fragment shader
        filterTilingId = GLES20.glGetUniformLocation(getProgram(), "tiling");
        // Pushes the current tiling and offset, so values set before init take effect in the new
        // program.
        setFloatVec2(filterTilingId,filterTilingbuffer);

        filterOffsetId = GLES20.glGetUniformLocation(getProgram(), "offset");
        setFloatVec2(filterOffsetId,filterOffsetbuffer);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting the ids to NO_TEXTURE makes later uploads start without a texture.
        GLES20.glDeleteTextures(2, new int[]{filterSourceTexture2, filterSourceTexture3}, 0);
        filterSourceTexture2 = filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
    }
    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();

        // Each sampler uniform is pointed at the unit its texture was just bound to: the image at
        // 1, the mask at 2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
        GLES20.glUniform1i(filterInputTextureUniform2, 1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture3);
        GLES20.glUniform1i(filterInputTextureUniform3, 2);
    }

    public void setMix(float mix)
    {

    }

    /**
     * Four bytes per pixel, so 100x50 gives 20000 bytes; the caller fills the returned array
     * before setBitmapImg uploads it.
     */
    public  byte[] AllocImgBuffer(int imgWidth,int imgHeight)
    {
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        this.img = ByteBuffer.allocate(imgWidth*imgHeight*4);
        return this.img.array();
    }

    /**
     * The argument is unused; the queued task uploads img with nearest filtering, so
     * AllocImgBuffer must have run and its array be filled first.
     */
    public void setBitmapImg(final Object object)
    {
        runOnDraw(new Runnable()
        {
            @Override
            public void run() {
                if (filterSourceTexture2 == OpenGlUtils.NO_TEXTURE) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                }
                filterSourceTexture2 = OpenGlUtils.loadTextureNearest(img,imgWidth,imgHeight,filterSourceTexture2);
            }
        });

    }

    /**
     * The bitmap is unused; the queued task uploads textBmp as the mask, so AllocTextBuffer must
     * run first.
     */
    public void setBitmapAlphatest(final Bitmap bitmap)
    {
        runOnDraw(new Runnable()
        {
            @Override
            public void run() {
                if (filterSourceTexture3 == OpenGlUtils.NO_TEXTURE) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                }
                filterSourceTexture3 = OpenGlUtils.loadTexture(textBmp,textWidth,textHeight,filterSourceTexture3);
            }
        });
    }
    public  byte[] AllocTextBuffer(int textWidth,int textHeight)
    {
        this.textWidth = textWidth;
        this.textHeight = textHeight;
        this.textBmp = ByteBuffer.allocate(textWidth*textHeight*4);
        return this.textBmp.array();
    }
    public void setBitmapText(final Object object)
    {
        runOnDraw(new Runnable()
        {
            @Override
            public void run() {

            }
        });

    }

    /**
     * Applies the shader's transform to a view point: tiling 0.5 and offset (0.25, 0.25) map (1,
     * 0) to (0.75, 0.25).
     */
    public float [] getHitPoint(float x,float y)
    {
        return new float[]{filterTilingbuffer[0]*x+filterOffsetbuffer[0],filterTilingbuffer[0]*y+filterOffsetbuffer[1]};

    }

    /**
     * Inverts getHitPoint: (0.75, 0.25) gives ((0.75-0.25)*2, 0) = (1, 0).
     */
    public float [] getPointOnView(float x,float y)
    {
        return new float[]{(x-filterOffsetbuffer[0])*reverse,(y-filterOffsetbuffer[1])*reverse};

    }

    private void setTilings(float tilingValue)
    {
        filterTilingbuffer[1] = tilingValue;
        filterTilingbuffer[0] = tilingValue;
        reverse = 1/tilingValue;
        setFloatVec2(filterTilingId,filterTilingbuffer);
        if(bTilings)
        {
            bTilings = false;
            this.tilingValue = tilingValue;
        }
    }

    private void setOffset(float x,float y)
    {
        filterOffsetbuffer[0] = x;
        filterOffsetbuffer[1] = y;
        setFloatVec2(filterOffsetId,filterOffsetbuffer);
        if(bOffset)
        {
            bOffset = false;
            offsetbuffer[0] = x;
            offsetbuffer[1] = y;
        }
    }
    /**
     * Zooms about the view point delta, keeping it on the same texture coordinate: from tiling 1,
     * offset 0, anchor (0.5, 0.5) and new tiling 0.5, the offset becomes (0.25, 0.25), and
     * 0.5*0.5+0.25 = 0.5.
     */
    public void updateArg(float tilingValue,float [] delta) {

        filterOffsetbuffer[0] = filterOffsetbuffer[0] + delta[0]*(filterTilingbuffer[0]-tilingValue);
        filterOffsetbuffer[1] = filterOffsetbuffer[1] + delta[1]*(filterTilingbuffer[0]-tilingValue);

        resetArg(tilingValue,filterOffsetbuffer[0],filterOffsetbuffer[1]);
    }

    public void resetArg(float tilingValue,float x,float y)
    {
        setTilings(tilingValue);
        setOffset(x,y);
    }
    public void AddTobuffer(float x, float y)
    {
        xDeltas.add(x);
        yDeltas.add(y);
    }
    public void translation()
    {
        for(int i=0; i<xDeltas.size(); i++)
        {
            move(xDeltas.get(i), yDeltas.get(i));
        }
        xDeltas.clear();
        yDeltas.clear();
    }

    /**
     * Scales each step by current tiling over the baseline, so at half the baseline a step of 0.2
     * shifts the offset by 0.1.
     */
    public void move(float x,float y)
    {
        float delta = filterTilingbuffer[0]/this.tilingValue;
        filterOffsetbuffer[0] += x*delta;
        filterOffsetbuffer[1] += y*delta;
        setFloatVec2(filterOffsetId,filterOffsetbuffer);
    }

    /**
     * Returns to the first tiling and offset set; before any, tiling 1 and offset (0, 0).
     */
    public void restore()
    {
        resetArg(this.tilingValue, this.offsetbuffer[0], this.offsetbuffer[1]);
    }

    /**
     * Squares the zoom ratio: tiling 0.5 against baseline 1 returns 0.25.
     */
    public float getCurrentMixArg()
    {
        float scale = filterTilingbuffer[0]/this.tilingValue;
        return scale*scale;
    }

    /**
     * Drops only the CPU buffers; the GL textures stay until onDestroy.
     */
    public void releaseResource() {
        if(textBmp != null) {
            textBmp = null;
        }
        if(img != null) {
            img = null;
        }
    }
}
