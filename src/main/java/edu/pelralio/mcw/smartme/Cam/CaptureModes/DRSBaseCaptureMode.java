/*
 * Produces the image region the DRS modes measure. It crops a rectangle whose origin and size come
 * from stored preferences, then rotates it a quarter turn and returns a mutable copy as the
 * capture result.
 */
package edu.pelralio.mcw.smartme.Cam.CaptureModes;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.DRS.DRSFragment;
import edu.pelralio.mcw.smartme.Settings.Preferences;

/**
 * A base capture mode for DRS that will crop and rotate image.
 */
public class DRSBaseCaptureMode extends CaptureMode {

    public DRSBaseCaptureMode(DRSFragment f){
        super(f);
    }

    @Override
    public Object processCapture(Bitmap bmp, CaptureData c, Camera camera) {
        //Process the image into a cropped, rotated one
        Preferences p = Preferences.getInstance();
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // The crop origin and size are read from preferences on every capture. Bitmap.createBitmap
        // throws if the rectangle runs past the frame, so these values must fit the frame as
        // delivered.
        int fromX = p.getInt(Preferences.FROM_X);
        int fromY = p.getInt(Preferences.FROM_Y);
        int snipWidth = p.getInt(Preferences.SNIP_WIDTH);
        int snipHeight = p.getInt(Preferences.SNIP_HEIGHT);
        App.log("Capturing at: " + snipWidth + "x" + snipHeight);
        App.log("Cropping to: " + fromX + ", " + fromY + " to " + (fromX + snipWidth) + ", " + (fromY + snipHeight));
        // A portrait frame uses the stored origin as is. A landscape frame swaps the two origin
        // values but keeps the snip width and height unchanged.
        if(h > w){
            bmp = Bitmap.createBitmap(bmp, fromX, fromY, snipWidth, snipHeight);
        }
        else {
            bmp = Bitmap.createBitmap(bmp, fromY, fromX, snipWidth, snipHeight);
        }
        Matrix transform = new Matrix();
        // Rotating by -90 degrees swaps the dimensions, so a 100x20 snip comes out 20x100.
        transform.postRotate(-90);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),transform, true);
        // Subclasses call setPixel on the result, and setPixel throws on an immutable bitmap, so a
        // mutable copy is what gets returned.
        bmp = bmp.copy(bmp.getConfig(), true);
        return bmp;
    }
}
