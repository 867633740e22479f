/*
 * Records a dark frame as a list of Pixel entries. After the base crop and rotation, each pixel
 * with any channel above 2 is stored with its coordinates and channel values. The list is the
 * capture result and has the form that DRSCaptureMode's filterImage subtracts.
 */
package edu.pelralio.mcw.smartme.Cam.CaptureModes;

import android.graphics.Bitmap;
import android.graphics.Color;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.DRS.DRSFragment;
import edu.pelralio.mcw.smartme.DRS.Pixel;

import java.util.ArrayList;
import java.util.List;

/**
 * A mode for when a dark image is being captured
 */
public class DRSDarkCaptureMode extends DRSExtendableCaptureMode{

    public DRSDarkCaptureMode(DRSFragment f){
        super(f);
    }

    @Override
    public Object subProcessCapture(Bitmap bmp, CaptureData c, Camera camera) {
        int count = bmp.getHeight() * bmp.getWidth();
        ((DRSFragment)callingFrag).setupProgressBar("Processing Dark Image...", count);
        long start = System.currentTimeMillis();
        List<Pixel> retVal = new ArrayList<>();
        //Store any pixel with value > 2
        for(int i = 0; i < bmp.getWidth(); i++){
            for(int j = 0; j < bmp.getHeight(); j++){
                int p = bmp.getPixel(i, j);
                int red = Color.red(p);
                int green = Color.green(p);
                int blue = Color.blue(p);
                // One channel above 2 is enough to store the pixel; near-black values count as
                // clean.
                if(red > 2 || blue > 2 || green > 2){
                    retVal.add(new Pixel(i, j, red, green, blue));
                }
                ((DRSFragment)callingFrag).setProgress(bmp.getHeight() * i + j);
            }
        }
        App.log("Time to Process Dark: " + (System.currentTimeMillis() - start));
        App.log("Found " + retVal.size() + " dirty pixels");
        ((DRSFragment)callingFrag).finish();
        return retVal;
    }
}
