/*
 * Reads the capabilities of the rear or unknown-facing camera from the Android camera service and
 * keeps them in a process-wide singleton, which CaptureData uses to turn slider percentages into
 * ISO, exposure and focus values. Only getInstance(Context) calls init, so it must run before the
 * context-free getInstance or getCapData; otherwise the ranges stay null and the numbers stay
 * zero. The singleton also holds the current CaptureData, which is set and read through its
 * accessors.
 */
package edu.pelralio.mcw.smartme.Cam;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import edu.pelralio.mcw.smartme.Settings.Preferences;

import java.util.Arrays;
import java.util.Collections;

public class CameraData
{

    int sensorOrientation;
    CaptureData currentCaptureData;
    Size captureRes;
    Range<Integer> isoRange;
    Range<Long> exposureRange;
    float minFocus;
    float maxZoom;
    Rect arraySize;
    static CameraData instance;

    public static CameraData getInstance()
    {
        // Creates an empty instance without probing the camera, so every field keeps its default
        // until init is called.
        if(instance == null)
            instance = new CameraData();
        return instance;
    }

    public static CameraData getInstance(Context c)
    {
        if(instance == null)
        {
            instance = new CameraData();
            instance.init(c);
        }
        return instance;
    }

    /**
     * Reads through the static instance, so one of the getInstance methods must have run first.
     */
    public static CaptureData getCapData()
    {
        return instance.getCaptureData();
    }

    public CaptureData getCaptureData()
    {
        return currentCaptureData;
    }

    public void setCaptureData(CaptureData cd)
    {
        this.currentCaptureData = cd;
    }

    public void init(Context c)
    {
        CameraManager manager = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            // Each camera that is not front-facing overwrites the fields, so when several qualify
            // the last one listed wins.
            for(String camId : manager.getCameraIdList())
            {
                CameraCharacteristics cc = manager.getCameraCharacteristics(camId);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if(facing == null || facing != CameraCharacteristics.LENS_FACING_FRONT)
                {
                    this.isoRange = cc.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                    // Caps the ISO ceiling at 800, e.g. 100..3200 becomes 100..800. A camera that
                    // reports no range leaves it null, and one with no minimum focus distance gets 0.
                    if (isoRange != null && isoRange.getUpper() > 800) isoRange = new Range<>(isoRange.getLower(), 800);
                    Float focus = cc.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    // Scaled by 1.5 to set the 100 percent point of the focus slider, so a
                    // reported 10 becomes 15.
                    this.minFocus = focus == null ? 0f : focus * 1.5f;
                    this.exposureRange = cc.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                    this.sensorOrientation = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    // Picks the largest JPEG output size by area, using the comparator from
                    // Camera.
                    this.captureRes = Collections.max(Arrays.asList(cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG)), new Camera.CompareSizesByArea());
                    // Stored for SnippingPreference, which checks the snip against the capture size.
                    Preferences.getInstance(c).put(Preferences.CAPTURE_W_RES, captureRes.getWidth());
                    Preferences.getInstance(c).put(Preferences.CAPTURE_H_RES, captureRes.getHeight());
                    // Stores ten times the reported factor, so a maximum digital zoom of 4 yields
                    // 40.
                    this.maxZoom = cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) * 10f;
                    this.arraySize = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                }
            }
        }
        catch (Exception e)
        {
            // A failure stops the scan and keeps the fields assigned so far, while the rest keep
            // their earlier values.
            e.printStackTrace();
        }
    }

    public int getMinIso()
    {
        return isoRange.getLower();
    }

    public int getMaxIso()
    {
        // Falls back to 800, the same ceiling init applies, when no range was reported.
        if(isoRange == null) return 800;
        return isoRange.getUpper();
    }

    public float getMinFocus()
    {
        return minFocus;
    }

    public long getMinExposure()
    {
        return exposureRange.getLower();
    }

    public long getMaxExposure()
    {
        return exposureRange.getUpper();
    }

    public int getMaxExposureMS()
    {
        // The exposure range is in nanoseconds, so 1,000,000,000 becomes 1000 ms, with any
        // fraction truncated.
        return (int)(exposureRange.getUpper() / 1000000);
    }

    public float getMaxZoom()
    {
        return maxZoom;
    }

    public Rect getArraySize()
    {
        return arraySize;
    }
}
