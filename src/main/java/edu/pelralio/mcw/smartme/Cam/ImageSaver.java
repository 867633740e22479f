package edu.pelralio.mcw.smartme.Cam;

import android.graphics.Bitmap;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Data.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Saves a {@link Bitmap} as JPEG into the specified {@link File} and uploads it.
public class ImageSaver implements Runnable
{
    /**
     * The image to save
     */
    private final Bitmap mImage;
    /**
     * The file we save the image into.
     */
    private final File mFile;

    /**
     * Becomes true once run ends, whether the image was written, skipped or failed.
     */
    public boolean complete;

    public ImageSaver(Bitmap image, File file)
    {
        mImage = image;
        mFile = file;
        complete=false;
    }

    @Override
    public void run()
    {
        if(mImage!=null)
        {
            try
            {
                FileOutputStream output = new FileOutputStream(mFile);
                // Quality 100, the highest JPEG setting.
                mImage.compress(Bitmap.CompressFormat.JPEG, 100, output);
                // Closed before the upload starts, so the uploaded file is complete.
                output.close();
                new Utils.UploadTask().execute(mFile);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            App.log("Image is null, not saving");
        }
        complete=true;
    }
}
