package edu.pelralio.mcw.smartme.Cam;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Cam.CaptureModes.CaptureMode;
import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.Settings.Preferences;
import edu.pelralio.mcw.smartme.Views.AutoFitTextureView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Runs the camera that CameraData describes on camera2: a preview on the texture view that follows
 * the shared CaptureData, and still captures handed as Bitmaps to a CaptureMode.
 */
public class Camera
{

    public AutoFitTextureView textureView;
    Activity activity;

    HandlerThread backgroundThread;
    Handler backgroundHandler;
    CameraDevice cameraDevice;
    CameraCaptureSession captureSession;
    CaptureRequest.Builder previewBuilder;
    ImageReader imageReader;
    SurfaceTexture texture;

    /**
     * One entry per still capture asked for, in order: the mode that gets the image and the
     * CaptureData cloned when it was asked for. processImage takes the oldest.
     */
    final LinkedList<Pair<CaptureMode, CaptureData>> pending = new LinkedList<>();

    public Camera(Activity activity, AutoFitTextureView textureView)
    {
        this.activity = activity;
        this.textureView = textureView;
    }

    /**
     * Starts the background thread, unless it runs already, and opens the camera once the texture
     * view has its surface.
     */
    public void load()
    {
        if(backgroundThread == null)
        {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        if(textureView.isAvailable())
            openCamera(textureView.getSurfaceTexture());
        else
            textureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener()
    {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
        {
            openCamera(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
        {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
        {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface)
        {
        }
    };

    /**
     * Opens the last camera that is not front-facing, the one CameraData.init read, with a JPEG
     * reader at CameraData's capture size.
     */
    void openCamera(SurfaceTexture surface)
    {
        texture = surface;
        Size size = CameraData.getInstance().captureRes;
        // The preview keeps the capture's shape, turned upright in portrait.
        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            textureView.setAspectRatio(size.getWidth(), size.getHeight());
        else
            textureView.setAspectRatio(size.getHeight(), size.getWidth());

        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
        {
            @Override
            public void onImageAvailable(ImageReader reader)
            {
                Image image = reader.acquireNextImage();
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                image.close();
                processImage(bytes);
            }
        }, backgroundHandler);

        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            String id = null;
            for(String camId : manager.getCameraIdList())
            {
                Integer facing = manager.getCameraCharacteristics(camId).get(CameraCharacteristics.LENS_FACING);
                if(facing == null || facing != CameraCharacteristics.LENS_FACING_FRONT)
                    id = camId;
            }
            manager.openCamera(id, stateCallback, backgroundHandler);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice camera)
        {
            cameraDevice = camera;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
            App.log("Camera error " + error);
            camera.close();
            cameraDevice = null;
        }
    };

    /**
     * A session with the preview surface and the JPEG reader; the preview repeats with the shared
     * CaptureData once it is configured.
     */
    void createPreviewSession()
    {
        try
        {
            Size size = CameraData.getInstance().captureRes;
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface surface = new Surface(texture);
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(surface);
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), new CameraCaptureSession.StateCallback()
            {
                @Override
                public void onConfigured(CameraCaptureSession session)
                {
                    captureSession = session;
                    updateCaptureData();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session)
                {
                    App.log("Preview session failed");
                }
            }, backgroundHandler);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    public void closeCamera()
    {
        if(captureSession != null)
        {
            captureSession.close();
            captureSession = null;
        }
        if(cameraDevice != null)
        {
            cameraDevice.close();
            cameraDevice = null;
        }
        if(imageReader != null)
        {
            imageReader.close();
            imageReader = null;
        }
    }

    public void stopBackgroundThread()
    {
        backgroundThread.quitSafely();
        try
        {
            backgroundThread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    /**
     * Applies the shared CaptureData to the repeating preview request.
     * @return false when no preview session is running
     */
    public boolean updateCaptureData()
    {
        if(captureSession == null) return false;
        setCaptureSettings(previewBuilder, CameraData.getCapData());
        try
        {
            captureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Puts focus, exposure, ISO, colour effect, torch and crop region of c into the request.
     */
    void setCaptureSettings(CaptureRequest.Builder b, CaptureData c)
    {
        if(c.autoFocus)
        {
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
        else
        {
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            b.set(CaptureRequest.LENS_FOCUS_DISTANCE, c.focus);
        }
        if(c.autoExposure)
        {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }
        else
        {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, c.exposureTime);
            b.set(CaptureRequest.SENSOR_SENSITIVITY, c.iso);
        }
        b.set(CaptureRequest.CONTROL_EFFECT_MODE, c.bw ? CaptureRequest.CONTROL_EFFECT_MODE_MONO : CaptureRequest.CONTROL_EFFECT_MODE_OFF);
        b.set(CaptureRequest.FLASH_MODE, c.flash ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        if(c.zoom != null)
            b.set(CaptureRequest.SCALER_CROP_REGION, c.zoom);
    }

    /**
     * Asks for mode.getCaptures() still captures with the shared settings. Each is recorded with
     * its own clone of the shared CaptureData, taken now, whether or not a session runs.
     */
    public void takePicture(CaptureMode mode)
    {
        for(int i = 0; i < mode.getCaptures(); i++)
        {
            synchronized (pending)
            {
                pending.add(new Pair<>(mode, CameraData.getCapData().clone()));
            }
            if(captureSession == null)
            {
                App.log("No session for the capture");
                continue;
            }
            try
            {
                CaptureRequest.Builder b = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                b.addTarget(imageReader.getSurface());
                setCaptureSettings(b, CameraData.getCapData());
                captureSession.capture(b.build(), null, backgroundHandler);
            }
            catch (CameraAccessException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Everything after the reader's JPEG bytes: decodes them and hands the Bitmap, with the
     * CaptureData of the oldest capture asked for, to that capture's mode.
     */
    public void processImage(byte[] jpeg)
    {
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Pair<CaptureMode, CaptureData> p;
        synchronized (pending)
        {
            p = pending.poll();
        }
        p.first.onCapture(bmp, p.second, this);
    }

    /**
     * With save, writes bmp to the DRS or FLI folder (and a .cam file of c when SAVE_CONFIG is on).
     * Then takes the next picture with next, or, when the capture is complete, advances the
     * measurement if AUTO_INCREASE is on.
     */
    public void finishImage(CaptureData c, Bitmap bmp, boolean save, CaptureMode next, boolean drs)
    {
        Preferences p = Preferences.getInstance(activity);
        if(save)
        {
            new ImageSaver(bmp, Utils.getFile(drs, "IMG_", ".jpg", c, true)).run();
            if(p.getBoolean(Preferences.SAVE_CONFIG))
            {
                File config = Utils.getFile(drs, "CONFIG_", ".cam", c, true);
                try
                {
                    FileWriter writer = new FileWriter(config);
                    writer.write(c.getSaveString());
                    writer.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if(next != null)
            takePicture(next);
        else if(p.getBoolean(Preferences.AUTO_INCREASE))
            CameraData.getCapData().increaseMeasurement(true, activity);
    }

    static class CompareSizesByArea implements Comparator<Size>
    {
        @Override
        public int compare(Size lhs, Size rhs)
        {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
