package edu.pelralio.mcw.smartme.Cam.CaptureModes;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;

import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.FLI.FLIFragment;
import edu.pelralio.mcw.smartme.Views.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that wraps the FLICaptureMode method / adds additional exposures
 * prior to sending image for processing
 *
 */
public class FLIExtendedCaptureMode extends FLICaptureMode {

    Bitmap combinedExposure;
    List<Bitmap> exposures;

    public FLIExtendedCaptureMode(FLIFragment f, int numExposures){
        super(f);
        captures = numExposures;
        exposures = new ArrayList<>();
    }

    @Override
    public Object processCapture(Bitmap bmp, CaptureData c, Camera camera) {

        // Exposures are collected until captures is reached. Earlier calls return the bitmap
        // unchanged.
        exposures.add(bmp); //Add the current image
        if(exposures.size() == captures){ //It is the last exposure

            //Create and show progress bar
            combinedExposure = bmp.copy(bmp.getConfig(), true);
            // The progress max is pixels times the number of extra exposures. For example, 100x100
            // with 3 exposures gives 20000.
            int count = (combinedExposure.getWidth() * combinedExposure.getHeight())
                    * (exposures.size() - 1);

            FragmentTransaction t = callingFrag.getFragmentManager().beginTransaction();
            ProgressDialog d = new ProgressDialog();
            Bundle b = new Bundle();
            b.putString("name", "Combining Exposures");
            b.putInt("max", count);
            d.setArguments(b);
            d.show(t, "dialog");

            //Combine the other exposures with the original
            combinedExposure = combineImages(combinedExposure, exposures.subList(0, exposures.size() - 1));

            //Exposure Timing
            CameraData.getCapData().setExposureMs(captures * CameraData.getCapData().getExposureMs());
            // The dialog is dismissed only after combining, since combineImages runs on this
            // thread.
            d.dismiss(); //Dismiss progress bar

            // The list is reset and the per-shot exposure restored, so the black-and-white pass
            // collects its own exposures. This branch returns the last raw exposure, not the
            // combined one.
            if(multi && !c.isBw()) { //State processing
                CameraData.getCapData().setBW(true);
                CameraData.getCapData().setExposureMs(c.getExposureMs());
                exposures = new ArrayList<>();
                camera.finishImage(c, combinedExposure, true, this, false);
                return bmp;
            } else { //It's done, finish the capture
                camera.finishImage(c, combinedExposure, true, null, false);
                CameraData.getCapData().setBW(originalBW); //Reset "color"
                return combinedExposure;
            }

        } else {
            return bmp; //Do nothing yet.
        }
    }
}
