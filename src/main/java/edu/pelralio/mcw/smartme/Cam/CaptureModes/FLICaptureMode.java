package edu.pelralio.mcw.smartme.Cam.CaptureModes;

import android.graphics.Bitmap;

import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.FLI.FLIFragment;
import edu.pelralio.mcw.smartme.Settings.Preferences;

    /**
     * A capture mode for FLI
     */

public class FLICaptureMode extends CaptureMode {

    boolean originalBW;
    boolean multi;

    /**
     * @param f Calling fragment
     */
    public FLICaptureMode(FLIFragment f){
        super(f);
        Preferences p = Preferences.getInstance();
        originalBW = CameraData.getCapData().isBw();
        boolean bw = originalBW;
        // FLI_IMAGE 0 takes one colour image, 1 takes one black-and-white image, and 2 takes
        // colour then black-and-white. Other values keep the current setting.
        switch(p.getInt(Preferences.FLI_IMAGE)){ //Sets the bitmap "color" that we want first
            case 0:
                bw = false;
                break;
            case 1:
                bw = true;
                break;
            case 2:
                bw = false;
                break;
        }
        CameraData.getCapData().setBW(bw);
        multi = p.getInt(Preferences.FLI_IMAGE) == 2; //If it needs to take two images.
    }

    @Override
    public Object processCapture(Bitmap bmp, CaptureData c, Camera camera) {
        // After the colour shot, the flag is switched and this mode is passed along, so the next
        // capture comes back here as black-and-white.
        if(multi && !c.isBw()) { //Color image done, take the black and white one next
            CameraData.getCapData().setBW(true);
            camera.finishImage(c, bmp, true, this, false);
        } else {
            camera.finishImage(c, bmp, true, null, false);
            // Restores the flag saved in the constructor once the last image is finished.
            CameraData.getCapData().setBW(originalBW);
        }
        return bmp;
    }
}
