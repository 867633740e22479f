/*
 * Builds a Robolectric environment with one simulated back camera so camera code can run without a
 * device. register fills a shadow CameraCharacteristics, adds it to the shadowed CameraManager
 * under id "0", and only then initialises CameraData, so the camera already exists when CameraData
 * looks for it.
 */
package edu.pelralio.mcw.smartme;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Settings.Preferences;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's part for tests and the start example: CAMERA and WRITE_EXTERNAL_STORAGE granted,
 * fresh Preferences, a back camera with every characteristic that CameraData.init reads, and
 * CameraData read from it.
 */
public class TestCamera {

    /**
     * 64x48 is the larger of the two JPEG sizes registered below; the other is 32x24.
     */
    public static final int WIDTH = 64, HEIGHT = 48;
    // The HAL format that a JPEG output is listed under.
    static final int BLOB = 0x21;

    public static void register() {
        Application context = RuntimeEnvironment.getApplication();
        // Granted on the shadow application, so permission checks pass without a runtime prompt.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Preferences.createInstance(context);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(cc);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        // Minimum focus distance is in diopters, so 10 means nothing closer than 1/10 m can be in
        // focus.
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        // Exposure times are in nanoseconds, so this range runs from 0.1 ms to 0.5 s.
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 500000000L));
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, new Size(32, 24))
                .addOutputSize(BLOB, new Size(WIDTH, HEIGHT))
                .build());
        // With 4x digital zoom on the 4000x3000 active array below, the smallest crop is 1000x750.
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);
        CameraData.getInstance(context).init(context);
    }
}
