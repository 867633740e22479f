package edu.pelralio.mcw.smartme.Cam.CaptureModes;

import android.graphics.Bitmap;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.DRS.DRSFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper class that allows the DRS camera to take multiple exposures before handing the combined image to the child mode
 */
public class DRSExtendedExposureMode extends DRSBaseCaptureMode {

    Bitmap combinedExposure;
    List<Bitmap> exposures;
    DRSExtendableCaptureMode child;

    /**
     * @param f The fragment that called it
     * @param numExposures The number of exposures to take
     * @param c The main capture mode to use when finished with all exposures
     */
    public DRSExtendedExposureMode(DRSFragment f, int numExposures, DRSExtendableCaptureMode c){
        // numExposures must be at least 1. The child only ever receives the combined image.
        super(f);
        child = c;
        captures = numExposures;
        exposures = new ArrayList<>();
        App.log("Taking " + numExposures + " at " + CameraData.getCapData().getExposureMs() + "ms");
    }

    @Override
    public Object processCapture(Bitmap bmp, CaptureData c, Camera camera) {
        bmp = (Bitmap)super.processCapture(bmp, c, camera); //Gets the processed bitmap
        exposures.add(bmp); //Add to array
        Object obj = bmp; //Sets default return value
        ((DRSFragment)callingFrag).setProgress(exposures.size()); //Show the progress
        // Every earlier exposure returns its own cropped bitmap to the UI, and only the last one
        // triggers combining.
        if(exposures.size() == captures){ //It is the ending capture
            //Combine and propagate image
            combinedExposure = null;
            int count = exposures.size() - 1;
            ((DRSFragment)callingFrag).finish();
            ((DRSFragment)callingFrag).setupProgressBar("Combining Images", count);
            // combineImages empties exposures, so a further capture on this instance starts a
            // fresh run.
            combinedExposure = combineImages(combinedExposure, exposures);
            // Sets the exposure to the total over all shots, so 4 shots at 250 ms give 1000 ms,
            // which the child then reads. It is not restored here.
            CameraData.getCapData().setExposureMs(captures * CameraData.getCapData().getExposureMs()); //timing control
            ((DRSFragment)callingFrag).finish();
            //Send it to the main mode for processing
            obj = child.subProcessCapture(combinedExposure, c, camera);
        }
        return obj;
    }
}
