package edu.pelralio.mcw.smartme.Cam.CaptureModes;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v8.renderscript.RenderScript;

import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.Views.CaptureFragment;

import io.github.silvaren.easyrs.tools.Blend;

import java.util.List;

/**
 * The abstract class to handle different image capture types
 */
public abstract class CaptureMode {

    /**
     * Subclasses raise this to take several exposures. getCaptures reports it.
     */
    int captures = 1; //The number of images to take.
    CaptureFragment callingFrag; //The main fragment for the UI

    /**
     * @param c The calling fragment.
     */
    public CaptureMode(CaptureFragment c){
        callingFrag = c;
    }

    /**
     * Called when the onCapture function is triggered
     * @param bmp The bitmap associated with the capture
     * @param capData The camera data from when the image was taken
     * @param camera The active camera
     */
    public void onCapture(Bitmap bmp, CaptureData capData, Camera camera){
        // processCapture runs before the UI is told, so the fragment receives whatever the mode
        // returns, including null.
        Object obj = processCapture(bmp, capData, camera); //Process it
        callingFrag.onCaptureComplete(obj); //Tell the UI that capture is complete.
    }

    ////////////////
    // ABSTRACT CALLS
    ////////////////

    /**
     * Called in #onCapture. Must be implemented by children
     * @param bmp The bitmap associated with the capture
     * @param capData The camera data from when the image was taken
     * @param camera The active camera
     * @return returns a generic object
     */
    public abstract Object processCapture(Bitmap bmp, CaptureData capData, Camera camera);


    ////////////////
    // GETTER
    ////////////////
    public int getCaptures(){
        return captures;
    }

    ////////////////
    // HELPER METHODS
    ////////////////
    public int combinePixel(int one, int two){
        // Each channel is summed and clamped at 255, and alpha is dropped, so the result is always
        // opaque. For example, red 200 plus red 100 gives 255.
        return Color.rgb(combineColor(Color.red(one), Color.red(two)),
                combineColor(Color.green(one), Color.green(two)),
                combineColor(Color.blue(one), Color.blue(two)));
    }

    /**
     * Recursively combines a set number of images (min is one).
     * @param combined The bitmap that has been calculated so far.
     *                 When starting null should be passed.
     * @param toAdd A list of the remaining bitmaps to add.
     *              When starting, this should hold all bitmaps to combine.
     * @return Returns a single bitmap that is the combination of
     * all bitmaps in #toAdd
     */
    public Bitmap combineImages(Bitmap combined, List<Bitmap> toAdd){
        // The list is consumed by remove, so the caller's list is empty afterwards. An empty list
        // on the first call throws.
        if(combined == null){
            combined = toAdd.remove(0);
        } else {
            // The sum builds up in combined, the third argument. A new RenderScript context is
            // created for every added image.
            Blend.add(RenderScript.create(callingFrag.getActivity()), toAdd.remove(0), combined);
        }
        if(toAdd.size() == 0) {
            return combined;
        } else {
            // Recursion depth equals the list length.
            return combineImages(combined, toAdd);
        }
    }

    /**
     * Combine two color values, without overflowing.
     * @param first The first color
     * @param second The second color
     * @return The combined color
     */
    public int combineColor(int first, int second){
        // Inputs are 0..255 channel values. For example, 100 + 50 gives 150, and 200 + 100 gives
        // 255.
        int total = first + second;
        return total > 255 ? 255 : total;
    }

}
