/*
 * Sizes the view to the largest box with the ratio set by setAspectRatio that fits the space its
 * parent offers. Until a ratio is set, a zero in either part makes it take that whole space.
 */
package edu.pelralio.mcw.smartme.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that keeps the aspect ratio it is given, so the preview is not stretched.
 */
public class AutoFitTextureView extends TextureView {

    int ratioWidth = 0;
    int ratioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * ratioWidth / ratioHeight) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            // Otherwise the height is kept and the width shrinks to match, using integer division.
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
