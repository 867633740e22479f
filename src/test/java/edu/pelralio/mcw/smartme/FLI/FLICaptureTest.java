/*
 * Drives the FLI screen, handing Camera JPEG frames as the device's image reader would and
 * checking the files, preferences and preview requests that follow. Tests put preferences first
 * and then call start(), so the activity reads them when it is built. Expected file names come
 * from a clone of the capture data taken before the capture, since saving advances the
 * measurement. The tests cover the saved image and config, the colour-then-black-and-white pair,
 * summed long exposures, settings restored on return, exposure thumb placement, a camera that
 * lacks some characteristics, and the keys of the preview request.
 */
package edu.pelralio.mcw.smartme.FLI;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.Settings.Preferences;
import edu.pelralio.mcw.smartme.Settings.SettingsActivity;
import edu.pelralio.mcw.smartme.TestCamera;
import edu.pelralio.mcw.smartme.Views.SlottedSeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FLI screen's captures, with each JPEG frame handed to Camera as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class FLICaptureTest {

    Preferences prefs;
    ActivityController<FLIActivity> controller;
    FLIFragment fragment;

    @Before
    public void setUp() {
        // App.patient is reset so that each test starts with no patient set.
        TestCamera.register();
        prefs = Preferences.getInstance();
        App.patient = null;
    }

    /**
     * Kept out of setUp so that each test can put its preferences before the activity reads them.
     */
    void start() {
        controller = Robolectric.buildActivity(FLIActivity.class).setup();
        idle();
        fragment = (FLIFragment) controller.get().getFragmentManager().findFragmentById(R.id.container);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands Camera n JPEG frames of one colour, as the device's image reader would. */
    void frames(int n, int color) {
        Bitmap b = Bitmap.createBitmap(TestCamera.WIDTH, TestCamera.HEIGHT, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // The same encoded bytes are handed in n times, with one idle after all of them.
        for (int i = 0; i < n; i++) fragment.camera.processImage(out.toByteArray());
        idle();
    }

    /**
     * Builds the expected name with the BW flag set as given. The assertions show the colour and
     * black-and-white images of one capture get different names.
     */
    static File fli(CaptureData c, boolean bw, String prefix, String ext) {
        c = c.clone();
        c.setBW(bw);
        return new File(App.getDir("FLI"), Utils.getFileName(false, prefix, ext, c));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void captureSavesNamedJpegWithConfigAndAdvancesMeasurement() throws Exception {
        // FLI_IMAGE 0 with SAVE_CONFIG on, patient 7 and measurement 3. The image name ends in
        // _P007 and _M3, with the patient number padded to three digits.
        prefs.put(Preferences.FLI_IMAGE, 0);
        prefs.put(Preferences.SAVE_CONFIG, true);
        prefs.put(Preferences.F_PATIENT, 7);
        prefs.put(Preferences.F_MEASUREMENT, 3);
        start();
        // Taken before the click, because after the capture the measurement has moved from 3 to 4.
        CaptureData c = CameraData.getCapData().clone();

        fragment.capture.performClick();
        frames(1, Color.rgb(40, 20, 10));

        File img = fli(c, false, "IMG_", ".jpg");
        assertTrue(img.getName(), img.getName().endsWith("_D000_P007_S1_M3.jpg") && img.length() > 0);
        assertEquals(TestCamera.WIDTH, BitmapFactory.decodeFile(img.getPath()).getWidth());
        // The config file records the focus, exposure, ISO, BW and flash in effect for the
        // capture.
        assertEquals("Focus:25%\nExposure:5ms\nISO:5\nBW:false\nFlash:false\n", read(fli(c, false, "CONFIG_", ".cam")));
        assertEquals(4, CameraData.getCapData().getMeasurement());
        assertEquals(4, prefs.getInt(Preferences.F_MEASUREMENT));
        // CameraData.init stores the capture size that SnippingPreference checks snips against.
        assertEquals(TestCamera.HEIGHT, prefs.getInt(Preferences.CAPTURE_H_RES));
    }

    @Test
    public void fliImage2SavesColourThenBlackAndWhite() {
        // With FLI_IMAGE 2, the first frame saves only the colour image and the measurement stays
        // at 1. The second frame saves the black-and-white image, clears BW and advances the
        // measurement to 2.
        prefs.put(Preferences.FLI_IMAGE, 2);
        start();
        CaptureData c = CameraData.getCapData().clone();

        fragment.capture.performClick();
        frames(1, Color.GRAY);
        assertTrue(fli(c, false, "IMG_", ".jpg").exists());
        assertFalse(fli(c, true, "IMG_", ".jpg").exists());
        assertEquals(1, CameraData.getCapData().getMeasurement());

        frames(1, Color.GRAY);
        assertTrue(fli(c, true, "IMG_", ".jpg").exists());
        assertFalse(fli(c, false, "CONFIG_", ".cam").exists());
        assertFalse(CameraData.getCapData().isBw());
        assertEquals(2, CameraData.getCapData().getMeasurement());
    }

    @Test
    public void extendedExposureSumsItsFramesAndRestoresExposure() throws Exception {
        prefs.put(Preferences.FLI_IMAGE, 2);
        prefs.put(Preferences.SAVE_CONFIG, true);
        // 1500 ms is split into three 500 ms frames whose pixels are summed. Red 40 × 3 = 120,
        // green 20 × 3 = 60 and blue 10 × 3 = 30, each within 3 to allow for JPEG loss.
        prefs.put(Preferences.EXPOSURE, 1500);
        start();
        CaptureData c = CameraData.getCapData().clone();

        fragment.capture.performClick();
        frames(3, Color.rgb(40, 20, 10));
        int px = BitmapFactory.decodeFile(fli(c, false, "IMG_", ".jpg").getPath()).getPixel(5, 5);
        assertEquals(120, Color.red(px), 3);
        assertEquals(60, Color.green(px), 3);
        assertEquals(30, Color.blue(px), 3);
        // After the colour image, the exposure stays at 500 ms for the black-and-white frames. It
        // returns to 1500 only after the pair is saved, and the config file records 500ms.
        assertEquals(500, CameraData.getCapData().getExposureMs());

        frames(3, Color.GRAY);
        assertTrue(read(fli(c, true, "CONFIG_", ".cam")).contains("Exposure:500ms"));
        assertEquals(1500, CameraData.getCapData().getExposureMs());
    }

    @Test
    public void aReturnShowsTheStoredSettingsThatTheCaptureUses() {
        start();
        // Focus, exposure and BW are changed through the listener without being stored. Returning
        // from settings through a full stop and restart brings back the stored 25% and 5ms, an
        // unchecked BW box, and a 5 ms capture exposure.
        fragment.focusBar.setProgress(60);
        fragment.onProgressChanged(fragment.focusBar, 60, true);
        fragment.exposureBar.setProgress(50);
        fragment.onProgressChanged(fragment.exposureBar, fragment.exposureBar.getPosition(50), true);
        fragment.bw.performClick();
        assertEquals("50ms", fragment.exposureText.getText().toString());

        fragment.settings.performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().restart().start().resume();
        assertEquals("25%", fragment.focusText.getText().toString());
        assertEquals("5ms", fragment.exposureText.getText().toString());
        assertFalse(fragment.bw.isChecked());
        assertEquals(5, CameraData.getCapData().getExposureMs());
    }

    @Test
    public void theExposureThumbSitsAtItsSlot() {
        // 100 ms sits at slot 8 of 18, which have 17 gaps, so the thumb's left edge is at round(8
        // × track / 17) of the usable track width.
        prefs.put(Preferences.EXPOSURE, 100);
        start();
        SlottedSeekBar bar = fragment.exposureBar;
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()
                - bar.getThumb().getIntrinsicWidth() + 2 * bar.getThumbOffset();
        // 100 ms is slot 8 of the 18.
        assertEquals(Math.round(8 * track / 17f), bar.getThumb().getBounds().left);
    }

    @Test
    public void aCameraWithoutFocusDistanceOrIsoRangeStillCaptures() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Removes the minimum focus distance and ISO range from camera 0. The CameraData singleton
        // is then cleared so that getInstance reads the characteristics again.
        ShadowCameraCharacteristics s = Shadow.extract(((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics("0"));
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, null);
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, null);
        ReflectionHelpers.setStaticField(CameraData.class, "instance", null);
        CameraData.getInstance(context);
        prefs.put(Preferences.EXPOSURE, 1500);
        start();

        fragment.capture.performClick();
        // Even without those values, a 1500 ms exposure is still split and the capture uses 500
        // ms.
        assertEquals(500, CameraData.getCapData().getExposureMs());
    }

    /** Gives the preview its surface, as the texture view would, and lets the camera thread run. */
    CaptureRequest.Builder openPreview() {
        Camera camera = fragment.camera;
        // Hands the listener a 64x48 surface, then idles the camera's background looper so that
        // the preview setup run there completes before previewBuilder is read.
        camera.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        shadowOf(((Handler) ReflectionHelpers.getField(camera, "backgroundHandler")).getLooper()).idle();
        return ReflectionHelpers.getField(camera, "previewBuilder");
    }

    static MotionEvent pinch(float spread) {
        // Two pointers in one ACTION_MOVE, the first at x 0 and the second at x spread, so a later
        // call with a larger spread reads as a widening pinch.
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[1].x = spread;
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void previewRequestFollowsManualThenAutoSettings() {
        start();
        // Changing ISO before any preview is running only shows the restart toast.
        fragment.onProgressChanged(fragment.isoBar, 300, true);
        assertEquals("Preview needs to be restarted", ShadowToast.getTextOfLatestToast());

        CaptureRequest.Builder b = openPreview();
        fragment.onProgressChanged(fragment.focusBar, 40, true);
        fragment.bw.performClick();
        fragment.mTextureView.dispatchTouchEvent(pinch(100));
        // The pinch widens from 100 to 200, and the request's crop region narrows to 76, 56, 3924,
        // 2944.
        fragment.mTextureView.dispatchTouchEvent(pinch(200));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) b.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(6f, b.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0.001f);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) b.get(CaptureRequest.CONTROL_AE_MODE));
        // The 5 ms manual exposure is set in nanoseconds, as camera2 expects: 5 × 1,000,000 =
        // 5,000,000.
        assertEquals(5000000L, (long) b.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(300, (int) b.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(CaptureRequest.CONTROL_EFFECT_MODE_MONO, (int) b.get(CaptureRequest.CONTROL_EFFECT_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) b.get(CaptureRequest.FLASH_MODE));
        assertEquals(new Rect(76, 56, 3924, 2944), b.get(CaptureRequest.SCALER_CROP_REGION));

        // With auto focus and auto exposure turned on and the screen resumed, the new preview
        // request uses continuous autofocus, turns auto exposure on, sets no exposure time, and
        // disables the ISO bar.
        prefs.put(Preferences.AUTO_FOCUS, true);
        prefs.put(Preferences.AUTO_EXPOSURE, true);
        controller.pause().resume();
        b = openPreview();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) b.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) b.get(CaptureRequest.CONTROL_AE_MODE));
        assertNull(b.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertFalse(fragment.isoBar.isEnabled());
    }
}
