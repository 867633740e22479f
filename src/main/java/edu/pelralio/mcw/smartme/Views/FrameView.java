package edu.pelralio.mcw.smartme.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import edu.pelralio.mcw.smartme.Settings.Preferences;

/**
 * Lies over the DRS camera preview and outlines the snip region that DRSBaseCaptureMode crops,
 * scaled from the capture resolution to this view's size.
 */
public class FrameView extends View {

    Paint paint;

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Preferences p = Preferences.getInstance(getContext());
        float w = p.getInt(Preferences.CAPTURE_W_RES);
        float h = p.getInt(Preferences.CAPTURE_H_RES);
        int x = p.getInt(Preferences.FROM_X);
        int y = p.getInt(Preferences.FROM_Y);
        // Landscape frames are cropped with FROM_X and FROM_Y swapped, as DRSBaseCaptureMode does.
        if(h <= w) {
            x = p.getInt(Preferences.FROM_Y);
            y = p.getInt(Preferences.FROM_X);
        }
        float scaleX = getWidth() / w;
        float scaleY = getHeight() / h;
        canvas.drawRect(x * scaleX, y * scaleY, (x + p.getInt(Preferences.SNIP_WIDTH)) * scaleX,
                (y + p.getInt(Preferences.SNIP_HEIGHT)) * scaleY, paint);
    }
}
