/*
 * Turns a cropped DRS frame into a spectrum. It first subtracts an optional list of stored dark
 * pixels, then finds the brightest row and sums a 21-row band around it for each column. Each
 * column index is mapped to a wavelength by a cubic whose coefficients come from preferences. Both
 * series go into a CSV that feeds the graph view and an upload task. The DRS_IMAGE preference
 * decides whether that CSV is kept or temporary and sets the flag passed to camera.finishImage.
 */
package edu.pelralio.mcw.smartme.Cam.CaptureModes;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.DRS.DRSFragment;
import edu.pelralio.mcw.smartme.DRS.Pixel;
import edu.pelralio.mcw.smartme.DRS.SpectraContainer;
import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.Settings.Preferences;
import edu.pelralio.mcw.smartme.Views.GraphView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main capturing mode for when a normal capture happens
 */
public class DRSCaptureMode extends DRSExtendableCaptureMode {

    /**
     * Dark-frame pixels to subtract; when this is null or empty, filtering is skipped.
     */
    List<Pixel> pixels;
    GraphView graphView;
    ImageView imageView;
    /**
     * The graph and image views are taken from the fragment once, at construction.
     */
    public DRSCaptureMode(DRSFragment f, List<Pixel> px){
        super(f);
        pixels = px;
        graphView = f.graphView;
        imageView = f.imageView;
    }

    @Override
    public Object subProcessCapture(final Bitmap bmp, CaptureData capData, Camera camera) {
        ((DRSFragment)callingFrag).finish();

        // Filtering changes the bitmap in place, before it is displayed or measured.
        if(pixels != null && pixels.size() > 0) {
            filterImage(bmp);
        }

        //Put the image in the designated view
        Handler h = new Handler(Looper.getMainLooper());
        // View updates must happen on the UI thread, so the bitmap is handed over through a
        // Handler on the main looper.
        h.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bmp);
            }
        });
        graphView.reset(); //Reset the graph
        Preferences p = Preferences.getInstance(callingFrag.getActivity());
        int saturation = p.getInt(Preferences.SATURATION_CHECK); //Check if it's saturated

        //Finds the "center" row to crop prism out
        Point brightness = findBrightestRow(bmp);

        // The row is clamped so the window row-10..row+10 stays inside the bitmap. For height 100,
        // a brightest row of 95 becomes 89 (window 79..99), and a row of 3 becomes 10 (window
        // 0..20).
        int row = brightness.y;
        if(row >= bmp.getHeight() - 10){
            row = bmp.getHeight() - 11;
        } else if (row < 10) {
            row = 10;
        }

        List<Double> spectra = new ArrayList<>();
        List<Double> wavelength = new ArrayList<>();
        int satCount = 0;
        for(int i = 0; i < bmp.getWidth(); i++){ //Checks each column
            double total = 0;
            for(int j = row - 10; j <= row + 10; j++){ //Nearest 21 pixels allowed
                int pixel = bmp.getPixel(i, j);
                int pixelValue = getPixelValue(pixel);
                total += pixelValue;

                // A pixel counts as saturated when any one channel reaches the SATURATION_CHECK
                // value.
                if(Color.red(pixel) >= saturation ||
                        Color.green(pixel) >= saturation ||
                        Color.blue(pixel) >= saturation) satCount++;

                // Pixels whose channel sum is below MIN_VALUE_CHECK are blackened in the bitmap,
                // and their value is taken back out of the column total, so dim noise adds
                // nothing.
                if(pixelValue < p.getInt(Preferences.MIN_VALUE_CHECK)){ //If dark, counts as 0.
                    bmp.setPixel(i, j, Color.BLACK);
                    total -= pixelValue;
                }
            }

            spectra.add(total); //spectra (y) axis
            // Wavelength is A*i^3 + B*i^2 + C*i + D + E for column i. For example, with A=0, B=0,
            // C=0.5, D=400 and E=0, column 100 maps to 450.
            wavelength.add(Math.pow(i, 3) * p.getFloat(Preferences.WAVELENGTH_A) + //x axis
            Math.pow(i, 2) * p.getFloat(Preferences.WAVELENGTH_B) +
            i * p.getFloat(Preferences.WAVELENGTH_C) +
            p.getFloat(Preferences.WAVELENGTH_D) + p.getFloat(Preferences.WAVELENGTH_E));
        }

        // The denominator is the number of pixels checked: the width times the 21 rows of the
        // window.
        graphView.announceSat(satCount, bmp.getWidth() * 21);
        File file;
        int im = p.getInt(Preferences.DRS_IMAGE);
        // A DRS_IMAGE value of 0 or 2 writes the CSV through Utils.getFile. Any other value writes
        // a temporary CSV in the cache directory. Values 1 and 2 set the flag passed to
        // finishImage.
        if(im == 0 || im == 2){
            file = Utils.getFile(true, "SPECTRA_", ".csv", capData, true);
            save(file, spectra, wavelength);
            graphView.read(new SpectraContainer(file, null, Color.BLACK));
        } else {
            File dir = callingFrag.getActivity().getCacheDir(); //Where temp files go
            try {
                file = File.createTempFile("TEMP_SPECTRA_" + capData.getHeader(), ".csv", dir);
                save(file, spectra, wavelength);
                graphView.read(new SpectraContainer(file, null, Color.BLACK));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // finishImage receives the filtered, partly blackened bitmap, and the same bitmap is
        // returned as the capture result.
        camera.finishImage(capData, bmp, im == 1 || im == 2, null, true); //Process the image
        return bmp;
    }

    /**
     * Builds the whole CSV in one string. It holds a header, then one line per column with the
     * summed intensity, the wavelength and the exposure, and no newline after the last line. The
     * written file is then handed to an upload task.
     */
    public void save(File file, List<Double> spectra, List<Double> wavelength){
        try {
            String data = "Spectra,Wavelength,Exposure\n";

            for(int i = 0; i < spectra.size(); i++){
                // Exposure comes from the shared CameraData. After an extended-exposure capture it
                // is the multiplied total, because DRSExtendedExposureMode updates it before
                // calling subProcessCapture.
                data += spectra.get(i) + "," + wavelength.get(i) + "," + CameraData.getCapData().getExposureMs();
                if(i != spectra.size() - 1) data += "\n";
            }
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(data);
            writer.close();

            new Utils.UploadTask().execute(file);

        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Find the row in the bitmap that is the brightest
     */
    public Point findBrightestRow(Bitmap bmp){
        // Works in two passes: it finds the brightest column along the middle row, then the
        // brightest row within that column. Strict comparison keeps the first maximum, and an
        // all-black image gives (0, 0).
        int maxX = 0; //Current max x Value
        int maxValue = 0; //Current max result
        for(int i = 0; i < bmp.getWidth(); i++) { //Check every column
            int p = getPixelValue(bmp.getPixel(i, bmp.getHeight() / 2)); //Half is most likely to be light
            if (p > maxValue) {
                maxX = i;
                maxValue = p;
            }
        }

        maxValue = 0; //Current max result
        int maxY = 0;
        for(int i = 0; i < bmp.getHeight(); i++) { //Check every row in that column
            int p = getPixelValue(bmp.getPixel(maxX, i));
            if (p > maxValue) {
                maxY = i;
                maxValue = p;
            }
        }
        return new Point(maxX, maxY);
    }

    /**
     * Get the "raw" intensity of a pixel
     */
    public int getPixelValue(int pixel){
        // Sums the three channels, giving 0 to 765; alpha is ignored.
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
    }

    /**
     * Subtracts each stored dark pixel's channels from the pixel at the same coordinate, clamping
     * at 0, and writes the result back with full alpha. Pixels not in the list are left untouched.
     */
    public Bitmap filterImage(Bitmap bmp){
        ((DRSFragment)callingFrag).setupProgressBar("Filtering Out Dark Image...", pixels.size());
        long start = System.currentTimeMillis();
        for(Pixel p : pixels){
            int pixel = bmp.getPixel(p.x, p.y);
            int red = checkColor(Color.red(pixel) - p.red);
            int green = checkColor(Color.green(pixel) - p.green);
            int blue = checkColor(Color.blue(pixel) - p.blue);
            pixel = Color.rgb(red, green, blue);
            bmp.setPixel(p.x, p.y, pixel);
            ((DRSFragment)callingFrag).increment(1);
        }
        App.log("Time to Filter Image: " + (System.currentTimeMillis() - start));
        ((DRSFragment)callingFrag).finish();
        return bmp;
    }

    /**
     * Turns a negative channel difference into 0.
     */
    public int checkColor(int val){
        return val < 0 ? 0 : val;
    }
}
