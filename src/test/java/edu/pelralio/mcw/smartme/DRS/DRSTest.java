/*
 * Drives the DRS screen under Robolectric by starting the activity with a fixed snip, feeding JPEG
 * frames to the camera's processImage, and checking the files, preferences, dialogs and toasts
 * that result. setUp registers the test camera and stores the snip before the activity is built,
 * so every test sees the same crop. The static helpers idle the main looper so that posted work,
 * dialogs and toasts settle before anything is asserted. Expected file names are built from the
 * shared CameraData capture data, so tests compute them before a capture advances the measurement.
 */
package edu.pelralio.mcw.smartme.DRS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Cam.CaptureModes.DRSCaptureMode;
import edu.pelralio.mcw.smartme.Cam.CaptureModes.DRSDarkCaptureMode;
import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.Settings.Preferences;
import edu.pelralio.mcw.smartme.TestCamera;
import edu.pelralio.mcw.smartme.Views.FrameView;
import edu.pelralio.mcw.smartme.Views.GraphView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DRSTest {

    /**
     * Shared Preferences singleton. Values put here before the activity is built are the ones the
     * activity starts with.
     */
    Preferences prefs;
    ActivityController<DRSActivity> controller;
    DRSActivity activity;
    DRSFragment frag;

    @Before
    public void setUp() {
        // The camera is registered before the activity is set up, in the same order the app start
        // uses.
        TestCamera.register();
        prefs = Preferences.getInstance();
        // Uploading is switched off so that captures in these tests only write local files.
        prefs.put(Preferences.SERVER_UPLOAD, false);
        // With the landscape frame cropped from x = FROM_Y and y = FROM_X, this snip spans x 4..64
        // and y 8..48, which exactly fills the 64x48 test frame.
        prefs.put(Preferences.FROM_X, 8);
        prefs.put(Preferences.FROM_Y, 4);
        prefs.put(Preferences.SNIP_WIDTH, 60);
        prefs.put(Preferences.SNIP_HEIGHT, 40);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(DRSActivity.class).setup();
        activity = controller.get();
        // Lets the fragment transaction commit, so that currentFrag is set before it is read
        // below.
        idle();
        frag = (DRSFragment) activity.currentFrag;
    }

    /**
     * Runs every task queued on the main looper, which is where clicks post their follow-up work.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that a dialog shown from posted work already exists, then returns the most
     * recently shown dialog.
     */
    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so that whatever the button's listener posts has finished before the
     * caller asserts.
     */
    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /** A frame as the camera's JPEG reader hands it on. */
    void capture() {
        // Builds a uniform grey frame at the test camera's size and encodes it as quality-100
        // JPEG, so processImage receives the same kind of bytes a real capture delivers.
        Bitmap b = Bitmap.createBitmap(TestCamera.WIDTH, TestCamera.HEIGHT, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        activity.camera.processImage(out.toByteArray());
        idle();
    }

    /**
     * The name depends on the capture data at the moment of the call, so callers take it before
     * capturing, since a capture can advance the measurement.
     */
    File spectra() {
        return Utils.getFile(true, "SPECTRA_", ".csv", CameraData.getCapData(), false);
    }

    @Test
    public void darkCaptureIsKeptUntilALongPress() {
        // A click arms the dark capture and the next frame stores activity.pixels. A long press
        // clears the pixels and shows a toast.
        View dark = activity.findViewById(R.id.drs_button_dark);
        dark.performClick();
        capture();
        assertNotNull(activity.pixels);
        dark.performLongClick();
        assertNull(activity.pixels);
        assertEquals("Removing dark capture", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goWritesTheSpectraSavesTheImageAndAdvancesTheMeasurement() throws Exception {
        // Both names are taken before the capture, because afterwards D_MEASUREMENT has moved on
        // and the names would differ.
        File spectra = spectra();
        File image = Utils.getFile(true, "IMG_", ".jpg", CameraData.getCapData(), false);
        activity.findViewById(R.id.drs_button_go).performClick();
        capture();
        List<String> rows = Files.readAllLines(spectra.toPath());
        // One row per column of the 60x40 snip turned upright.
        assertEquals(41, rows.size());
        assertEquals("Spectra,Wavelength,Exposure", rows.get(0));
        assertTrue(image.length() > 0);
        // After a single go-and-capture, the measurement preference reads 2.
        assertEquals(2, prefs.getInt(Preferences.D_MEASUREMENT));
    }

    @Test
    public void anExistingSpectraIsReplacedOnlyAfterOverwrite() throws Exception {
        prefs.put(Preferences.AUTO_INCREASE, false);
        File spectra = spectra();
        spectra.getParentFile().mkdirs();
        // An empty file now sits at the expected name, so the go click asks before overwriting it.
        spectra.createNewFile();
        View go = activity.findViewById(R.id.drs_button_go);
        go.performClick();
        // Declining leaves go enabled and starts no capture. Accepting disables go until the frame
        // arrives.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(go.isEnabled());
        go.performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(go.isEnabled());
        capture();
        // The formerly empty file now holds the header plus one row per upright column, 41 lines
        // in all.
        assertEquals(41, Files.readAllLines(spectra.toPath()).size());
    }

    @Test
    public void aLongExposureWarnsAndIsSplitIntoFrames() {
        // A 1500 ms exposure is split into three frames, and go sets the capture exposure to 1500
        // / 3 = 500 ms.
        frag.exposureBar.setProgress(1500);
        assertEquals("Capture will require 3 exposures.",
                ((TextView) activity.findViewById(R.id.drs_text_warning)).getText().toString());
        activity.findViewById(R.id.drs_button_go).performClick();
        assertEquals(500, CameraData.getCapData().getExposureMs());
        // Only two of the three frames are handed in, so no spectra file is expected.
        capture();
        capture();
        // Legacy graphics keep no pixels for turned frames, which the Blend stand-in cannot read,
        // so the third frame is not handed in.
        assertFalse(spectra().exists());
    }

    @Test
    public void calibrateShowsTheCroppedFrameAndFitsTheEnteredLines() throws Exception {
        View calibrate = activity.findViewById(R.id.drs_button_calibrate);
        calibrate.performClick();
        capture();
        AlertDialog d = dialog();
        // The dialog shows the cropped snip, turned upright.
        BitmapDrawable image = (BitmapDrawable) ((ImageView) d.findViewById(R.id.calibrate_image)).getDrawable();
        // The 60x40 snip turned upright, not the 64x48 frame.
        assertEquals(40, image.getBitmap().getWidth());
        int[] fields = {R.id.calibrate_edit_1, R.id.calibrate_edit_2, R.id.calibrate_edit_3, R.id.calibrate_edit_4};
        // Only three of the four fields are filled, so storing is refused with a toast and
        // WAVELENGTH_A keeps its value of 1.
        for (int i = 0; i < 3; i++) ((EditText) d.findViewById(fields[i])).setText("500");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please enter all four wavelengths", ShadowToast.getTextOfLatestToast());
        assertEquals(1f, prefs.getFloat(Preferences.WAVELENGTH_A), 0f);

        calibrate.performClick();
        capture();
        d = dialog();
        // The four fields get 400, 450, 500 and 550.
        for (int i = 0; i < 4; i++) ((EditText) d.findViewById(fields[i])).setText("" + (400 + 50 * i));
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The fit finishes off the main thread. The loop alternates real 10 ms sleeps with 100 ms
        // of looper time until the toast appears, giving up after 100 rounds.
        for (int i = 0; i < 100 && !"Calibration stored".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("Calibration stored", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calibrationFitsTheFourLinesLeftToRight() throws Exception {
        // Four one-pixel-wide vertical lines at columns 10, 30, 55 and 80, each darker than the
        // one to its left, with wavelengths listed in the same left-to-right order.
        int[] cols = {10, 30, 55, 80};
        int[] waves = {405, 487, 546, 611};
        Bitmap bmp = Bitmap.createBitmap(100, 5, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 4; i++)
            for (int y = 0; y < 5; y++)
                bmp.setPixel(cols[i], y, Color.rgb(250 - 50 * i, 200 - 40 * i, 150 - 30 * i));
        WavelengthCalibrator c = new WavelengthCalibrator(bmp, waves);
        while (!c.isDone()) Thread.sleep(10);
        for (int i = 0; i < 4; i++) {
            double x = cols[i];
            // A cubic a·x³ + b·x² + c·x + d through four points is fully determined, so each
            // column must map back to its wavelength within 0.01, while E stays 0.
            assertEquals(waves[i], x * x * x * prefs.getFloat(Preferences.WAVELENGTH_A)
                    + x * x * prefs.getFloat(Preferences.WAVELENGTH_B) + x * prefs.getFloat(Preferences.WAVELENGTH_C)
                    + prefs.getFloat(Preferences.WAVELENGTH_D), 0.01);
        }
        assertEquals(0f, prefs.getFloat(Preferences.WAVELENGTH_E), 0f);
    }

    @Test
    public void darkPixelsAreSubtractedAndEveryColumnIsARow() throws Exception {
        // With A and B at 0, C at 2, D at 400 and E at 5, column x comes out as 405 + 2x, giving
        // 405, 407, 409 and 411 for the four columns.
        prefs.put(Preferences.MIN_VALUE_CHECK, 30);
        prefs.put(Preferences.WAVELENGTH_A, 0f);
        prefs.put(Preferences.WAVELENGTH_B, 0f);
        prefs.put(Preferences.WAVELENGTH_C, 2f);
        prefs.put(Preferences.WAVELENGTH_D, 400f);
        prefs.put(Preferences.WAVELENGTH_E, 5f);
        // The dark frame is a dim 2,2,2 everywhere except one pixel of blue 40. The dark mode
        // keeps only that pixel, as the size-1 assertion expects.
        Bitmap dark = Bitmap.createBitmap(4, 30, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.rgb(2, 2, 2));
        dark.setPixel(1, 15, Color.rgb(0, 0, 40));
        List<Pixel> px = (List<Pixel>) new DRSDarkCaptureMode(frag).subProcessCapture(dark, CameraData.getCapData(), activity.camera);
        assertEquals(1, px.size());

        // Row 15 traced through the code: column 0 has blue 100 and no dark pixel, giving 100.
        // Column 1 has 100 minus the dark 40, giving 60. Column 2 has 10 + 10 = 20, which is under
        // MIN_VALUE_CHECK 30 and so gives 0. Column 3 is white, giving 3 × 255 = 765.
        Bitmap bmp = Bitmap.createBitmap(4, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        bmp.setPixel(0, 15, Color.rgb(0, 0, 100));
        bmp.setPixel(1, 15, Color.rgb(0, 0, 100));
        bmp.setPixel(2, 15, Color.rgb(10, 10, 0));
        bmp.setPixel(3, 15, Color.WHITE);
        File f = spectra();
        new DRSCaptureMode(frag, px).subProcessCapture(bmp, CameraData.getCapData(), activity.camera);
        idle();
        assertEquals(Arrays.asList("Spectra,Wavelength,Exposure", "100.0,405.0,2", "60.0,407.0,2", "0.0,409.0,2", "765.0,411.0,2"),
                Files.readAllLines(f.toPath()));
        // The pixel that fell under MIN_VALUE_CHECK is also blacked out in the bitmap itself.
        assertEquals(Color.BLACK, bmp.getPixel(2, 15));
        assertEquals("Capture is 1.19% over-saturated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addSpectraDrawsTheCheckedFilesInTheirColours() throws Exception {
        // Two spectra CSVs and one JPEG are written. The dialog lists only the two CSVs.
        File dir = App.getDir("DRS");
        dir.mkdirs();
        for (String name : new String[]{"SPECTRA_a.csv", "SPECTRA_b.csv", "IMG_a.jpg"}) {
            FileWriter w = new FileWriter(new File(dir, name));
            w.write("Spectra,Wavelength,Exposure\n1.0,2.0,3");
            w.close();
        }
        final List<SpectraContainer> read = new ArrayList<>();
        // The GraphView subclass records every container passed to read, then delegates to the
        // real read.
        frag.graphView = new GraphView(activity) {
            @Override
            public void read(SpectraContainer container) {
                read.add(container);
                super.read(container);
            }
        };
        activity.findViewById(R.id.drs_button_addspectra).performClick();
        AlertDialog d = dialog();
        LinearLayout list = d.findViewById(R.id.add_spectra_list);
        assertEquals(2, list.getChildCount());
        CheckBox b = (CheckBox) list.getChildAt(1);
        // Each listed file gets its own text colour, and the checked file's colour is the one
        // carried into its container.
        assertNotEquals(((CheckBox) list.getChildAt(0)).getCurrentTextColor(), b.getCurrentTextColor());
        b.setChecked(true);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, read.size());
        assertEquals("SPECTRA_b.csv", read.get(0).getFile().getName());
        assertEquals(b.getCurrentTextColor(), read.get(0).getColor());
    }

    @Test
    public void anAddedSpectraKeepsItsRowsBeforeABlankLine() throws Exception {
        File dir = App.getDir("DRS");
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, "SPECTRA_a.csv"));
        // The file has two data rows followed by blank lines. The largest spectra value before the
        // blank is 2.0, and the graph's first drawn text reports it.
        w.write("Spectra,Wavelength,Exposure\n1.0,2.0,3\n2.0,4.0,3\n\n");
        w.close();
        activity.findViewById(R.id.drs_button_addspectra).performClick();
        AlertDialog d = dialog();
        ((CheckBox) ((LinearLayout) d.findViewById(R.id.add_spectra_list)).getChildAt(0)).setChecked(true);
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Gives the graph a non-zero size so that draw() has an area to paint.
        frag.graphView.layout(0, 0, 200, 100);
        Canvas canvas = new Canvas();
        frag.graphView.draw(canvas);
        assertEquals("Max: 2.0", ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnTextEvent(0).text);
    }

    @Test
    public void cameraScreenShowsTheSnipAndSavesTheConfig() {
        // For the camera screen the snip is 32x16 at FROM_X 4, FROM_Y 8.
        prefs.put(Preferences.FROM_X, 4);
        prefs.put(Preferences.FROM_Y, 8);
        prefs.put(Preferences.SNIP_WIDTH, 32);
        prefs.put(Preferences.SNIP_HEIGHT, 16);
        activity.findViewById(R.id.drs_button_camera).performClick();
        idle();
        DRSPreviewFragment p = (DRSPreviewFragment) activity.currentFrag;
        FrameView frame = activity.findViewById(R.id.drs_layout_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        // A 640x480 view shows the 64x48 frame at ten times scale. The crop starts at x = FROM_Y 8
        // → 80 and y = FROM_X 4 → 40, and spans 320x160, giving the rect 80, 40, 400, 200.
        frame.layout(0, 0, 640, 480);
        Canvas canvas = new Canvas();
        frame.draw(canvas);
        ShadowCanvas.RectPaintHistoryEvent r = ((ShadowLegacyCanvas) Shadow.extract(canvas)).getLastDrawnRect();
        // A landscape frame is cropped from x = FROM_Y, y = FROM_X.
        assertEquals(new RectF(80, 40, 400, 200), new RectF(r.left, r.top, r.right, r.bottom));

        // The hide button toggles its own label to Show.
        p.hide.performClick();
        assertEquals("Show", p.hide.getText().toString());

        // The config dialog opens with focus 25. Confirming writes focus into the capture data and
        // exposure and ISO into the DRS preferences, and updates the focus bar and exposure text.
        p.save.performClick();
        AlertDialog d = dialog();
        EditText focus = d.findViewById(R.id.config_edit_focus);
        assertEquals("25", focus.getText().toString());
        focus.setText("40");
        ((EditText) d.findViewById(R.id.config_edit_exposure)).setText("100");
        ((EditText) d.findViewById(R.id.config_edit_iso)).setText("400");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(40, CameraData.getCapData().getFocusPercent());
        assertEquals(100, prefs.getInt(Preferences.DRS_EXPOSURE));
        assertEquals(400, prefs.getInt(Preferences.DRS_ISO));
        assertEquals(40, p.focusBar.getProgress());
        assertEquals("100ms", p.exposureText.getText().toString());

        p.save.performClick();
        d = dialog();
        ((EditText) d.findViewById(R.id.config_edit_iso)).setText("200");
        // Cancelling leaves the capture ISO at the saved 400.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(400, CameraData.getCapData().getISOValue());

        // Ticks and drags that were not saved give way to the stored values on a return.
        p.bw.performClick();
        p.exposureBar.setProgress(200);
        // The listener is called by hand, as a user drag would, with the slot position of 200 ms.
        p.onProgressChanged(p.exposureBar, p.exposureBar.getPosition(200), true);
        // A pause and resume reloads the stored values, undoing the unsaved tick and drag.
        controller.pause().resume();
        assertFalse(p.bw.isChecked());
        assertEquals("100ms", p.exposureText.getText().toString());

        // Back returns to DRSFragment and hides the frame overlay.
        activity.onBackPressed();
        idle();
        assertTrue(activity.currentFrag instanceof DRSFragment);
        assertEquals(View.GONE, frame.getVisibility());
    }
}
