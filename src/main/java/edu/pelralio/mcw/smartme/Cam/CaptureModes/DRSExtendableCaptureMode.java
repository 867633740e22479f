/*
 * Splits DRS processing into two steps. processCapture applies the base crop and rotation, then
 * passes the result to subProcessCapture, which children implement. DRSExtendedExposureMode calls
 * subProcessCapture directly on an image it has already combined.
 */
package edu.pelralio.mcw.smartme.Cam.CaptureModes;

import android.graphics.Bitmap;

import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.DRS.DRSFragment;

/**
 * Another wrapper class for DRS
 */

public abstract class DRSExtendableCaptureMode extends DRSBaseCaptureMode {
    public DRSExtendableCaptureMode(DRSFragment f){
        super(f);
    }

    @Override
    public Object processCapture(Bitmap bmp, CaptureData c, Camera camera) {
        bmp = (Bitmap)super.processCapture(bmp, c, camera); //Gets the "processed" capture
        return subProcessCapture(bmp, c, camera);
    }

    /**
     * Receives a cropped, rotated, mutable bitmap, and its return value becomes the capture
     * result.
     */
    public abstract Object subProcessCapture(Bitmap bmp, CaptureData c, Camera camera);
}
