/*
 * Captures one frame for calibration: it applies the base crop and rotation, closes the fragment's
 * progress display and opens a CalibrateDialog holding the image.
 */
package edu.pelralio.mcw.smartme.Cam.CaptureModes;

import android.graphics.Bitmap;

import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.DRS.DRSFragment;
import edu.pelralio.mcw.smartme.Views.CalibrateDialog;

/**
 * Mode for when the user is calibrating the DRS device
 */
public class DRSCalibrationMode extends DRSBaseCaptureMode{

    public DRSCalibrationMode(DRSFragment f){
        super(f);
    }

    @Override
    public Object processCapture(Bitmap bmp, CaptureData c, Camera camera) {
        // Because the base crop and rotation run first, the dialog shows the same region a normal
        // capture would analyse.
        bmp = (Bitmap)super.processCapture(bmp, c, camera);

        ((DRSFragment)callingFrag).finish();
        CalibrateDialog d = new CalibrateDialog();

        d.addImage(bmp);
        d.show(callingFrag.getFragmentManager(), null);
        // The image reaches only the dialog, and onCapture passes null on to the fragment's
        // onCaptureComplete.
        return null;
    }
}
