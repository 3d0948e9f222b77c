/*
 * Draws a mask drawable over the image after the normal image is painted. The mask comes either
 * from an unprefixed "mask" XML attribute or from setMask. Its bounds first come from the declared
 * layout width and height converted by AutoUtils, and are reset to the measured size on every
 * measure, so the overlay follows the view's real size. Only the two-argument constructor forces
 * CENTER_CROP.
 */
package org.cocos2dx.cpp.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.qmuiteam.qmui.widget.grouplist.AutoUtils;

public class MaskImageView extends AppCompatImageView {
    Drawable mask;
    public MaskImageView(Context context) {
        super(context);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        parseMask(context,attrs);

    }
    private void parseMask(Context context,AttributeSet attrs){

        if(attrs!=null){
           // Reading with a null namespace picks up an unprefixed "mask" attribute; 0 means it is
           // absent.
           int mask_id=attrs.getAttributeResourceValue(null,"mask",0);
           if(mask_id!=0){
               TypedArray a=context.obtainStyledAttributes(attrs,new int[]{android.R.attr.layout_width,android.R.attr.layout_height});
               // match_parent and wrap_content read as their negative constants.
               int _width=a.getLayoutDimension(0,0);
               int _height=a.getLayoutDimension(1,0);
               a.recycle();
               setMask(getContext().getResources().getDrawable(mask_id),AutoUtils.getDisplayWidthValue(_width),AutoUtils.getDisplayHeightValue(_height));
           }
        }
    }
    public MaskImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseMask(context,attrs);
    }
    /**
     * The drawable must be non-null, since its bounds are set immediately.
     */
    public void setMask(Drawable d,int width,int height){
        mask=d;
        mask.setBounds(0,0,width,height);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measured size replaces any bounds given to setMask or taken from XML.
        if(mask!=null)
            mask.setBounds(0,0,getMeasuredWidth(),getMeasuredHeight());
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing after super places the mask on top of the image.
        super.onDraw(canvas);
        if(mask!=null)
            mask.draw(canvas);
    }
}
