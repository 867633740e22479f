/*
 * Robolectric tests of the settings screen: each entry is clicked as the list would click it, its
 * dialog is filled and confirmed, and the stored value is read back through Preferences, the same
 * object the rest of the app reads. setUp makes a fresh Preferences instance from the application,
 * and each test opens its own SettingsActivity. click, typeInto, choose and ok wrap entry clicks,
 * edit-text entry, list choice and the positive button, each draining the main looper. Tests cover
 * check boxes, numeric parsing and limits, server address schemes, wavelength and snipping
 * dialogs, and reset.
 */
package edu.pelralio.mcw.smartme.Settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.Cam.CaptureModes.DRSBaseCaptureMode;
import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.HomeActivity;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.TestCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    SettingsActivity activity;
    PreferenceFragment frag;
    Preferences prefs;

    @Before
    public void setUp() {
        App.patient = null;
        // A fresh instance per test, so values set by one test do not reach the next through a
        // cached object.
        prefs = Preferences.createInstance(RuntimeEnvironment.getApplication());
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference fragment fills android.R.id.content of the activity.
        frag = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks an entry the way the list does: its own onClick, then the fragment's listener. */
    private Preference click(String key) {
        Preference p = frag.findPreference(key);
        p.performClick(frag.getPreferenceScreen());
        idle();
        return p;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void setText(AlertDialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private void typeInto(String key, String text) {
        EditTextPreference p = (EditTextPreference) click(key);
        p.getEditText().setText(text);
        // The positive button stores the typed text through the preference's own checks; refused
        // text leaves the old value.
        ok((AlertDialog) p.getDialog());
    }

    private void choose(String key, int position) {
        ListPreference p = (ListPreference) click(key);
        ((AlertDialog) p.getDialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    @Test
    public void settingsFromHomeStoreWhereTheAppReads() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        home.get().findViewById(R.id.home_button_settings).performClick();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        // The home button opens SettingsActivity by an explicit intent.
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        open(next);

        String[] boxes = {"auto_focus", "auto_exposure", "save_config", "auto_increase", "auto_fill", "upload", "patient_skip"};
        Pref[] boxPrefs = {Preferences.AUTO_FOCUS, Preferences.AUTO_EXPOSURE, Preferences.SAVE_CONFIG,
                Preferences.AUTO_INCREASE, Preferences.AUTO_FILL_MEASUREMENTS, Preferences.SERVER_UPLOAD,
                Preferences.PATIENT_SKIP};
        for (int i = 0; i < boxes.length; i++) {
            // Each box is expected to flip whatever it was, so the check holds whatever the
            // defaults are.
            boolean was = prefs.getBoolean(boxPrefs[i]);
            assertEquals(boxes[i], !was, ((CheckBoxPreference) click(boxes[i])).isChecked());
            assertEquals(boxes[i], !was, prefs.getBoolean(boxPrefs[i]));
        }
        // Pausing and resuming home makes it read the settings again; with no patient set, the
        // enabled buttons show skip mode came on from the flips.
        home.pause().resume();
        assertTrue(home.get().findViewById(R.id.home_button_fli).isEnabled());
        assertTrue(home.get().findViewById(R.id.home_button_drs).isEnabled());

        typeInto("saturation_check", "200");
        typeInto("min_value", "12");
        typeInto("device_id", "7");
        assertEquals(200, prefs.getInt(Preferences.SATURATION_CHECK));
        assertEquals(12, prefs.getInt(Preferences.MIN_VALUE_CHECK));
        // The device id is stored as three digits with leading zeros: 7 becomes 007.
        assertEquals("007", prefs.getString(Preferences.DEVICE_ID));
        TestCamera.register();
        CaptureData data = new CaptureData(5, 100, 25, false, false, false, false, 1, 1, 1, "T");
        // Generated file names carry the stored device id as D007.
        assertTrue(Utils.getFileName(false, "", ".jpg", data).contains("_D007_P001"));

        // The fourth sample type entry maps to the code P.
        choose("sample_type", 3);
        choose("fli_image", 1);
        choose("drs_image", 0);
        assertEquals("P", Utils.getSampleType(prefs.getInt(Preferences.SAMPLE_TYPE)));
        assertEquals(1, prefs.getInt(Preferences.FLI_IMAGE));
        assertEquals(0, prefs.getInt(Preferences.DRS_IMAGE));

        // Seeded so the dialog's first field must show the stored 0.5.
        prefs.put(Preferences.WAVELENGTH_A, 0.5f);
        DialogPreference wave = (DialogPreference) click("wavelength");
        AlertDialog d = (AlertDialog) wave.getDialog();
        assertEquals("0.5", ((EditText) d.findViewById(R.id.wave_edit_a)).getText().toString());
        // Scientific notation is accepted: 1.5E-7 is stored as 1.5e-7.
        setText(d, R.id.wave_edit_a, "1.5E-7");
        setText(d, R.id.wave_edit_e, "400");
        ok(d);
        assertEquals(1.5e-7f, prefs.getFloat(Preferences.WAVELENGTH_A), 0f);
        // Fields left as they were keep their values; B stays at 1.
        assertEquals(1f, prefs.getFloat(Preferences.WAVELENGTH_B), 0f);
        assertEquals(400f, prefs.getFloat(Preferences.WAVELENGTH_E), 0f);

        assertEquals("(13) 3 Update 4", frag.findPreference("version").getSummary().toString());

        click("server_address");
        d = ShadowAlertDialog.getLatestAlertDialog();
        setText(d, R.id.string_edit, "localhost:8080");
        ok(d);
        assertEquals("http://localhost:8080", prefs.getString(Preferences.SERVER_ADDRESS));
        click("server_email");
        d = ShadowAlertDialog.getLatestAlertDialog();
        setText(d, R.id.string_edit, "lab@example.org");
        ok(d);
        assertEquals("lab@example.org", prefs.getString(Preferences.SERVER_EMAIL));
    }

    @Test
    public void deviceIdIsClampedToThreeDigits() {
        open(null);
        typeInto("device_id", "1234");
        // Values outside three digits are clamped: 1234 becomes 999 and -5 becomes 000.
        assertEquals("999", prefs.getString(Preferences.DEVICE_ID));
        typeInto("device_id", "-5");
        assertEquals("000", prefs.getString(Preferences.DEVICE_ID));
    }

    @Test
    public void deviceIdTooLongForAnIntIsClampedAndAnEmptyOneRefused() {
        open(null);
        // A number too large for an int still clamps to 999, and an empty entry is refused,
        // leaving 999.
        typeInto("device_id", "99999999999");
        assertEquals("999", prefs.getString(Preferences.DEVICE_ID));
        typeInto("device_id", "");
        assertEquals("999", prefs.getString(Preferences.DEVICE_ID));
    }

    @Test
    public void detectionLevelsRefuseTextThatIsNotANumber() {
        open(null);
        typeInto("saturation_check", "200");
        typeInto("saturation_check", "");
        typeInto("min_value", "abc");
        // Empty text leaves 200 both in the store and in the entry's own text; abc leaves the
        // minimum value at the 0 it held.
        assertEquals(200, prefs.getInt(Preferences.SATURATION_CHECK));
        assertEquals("200", ((EditTextPreference) frag.findPreference("saturation_check")).getText());
        assertEquals(0, prefs.getInt(Preferences.MIN_VALUE_CHECK));
    }

    @Test
    public void httpsServerAddressKeepsItsScheme() {
        open(null);
        click("server_address");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        setText(d, R.id.string_edit, "https://lab.example.org");
        ok(d);
        assertEquals("https://lab.example.org", prefs.getString(Preferences.SERVER_ADDRESS));
    }

    @Test
    public void snippingMustFitInsideTheCaptureSize() {
        prefs.put(Preferences.CAPTURE_W_RES, 64);
        prefs.put(Preferences.CAPTURE_H_RES, 48);
        open(null);
        AlertDialog d = (AlertDialog) ((DialogPreference) click("image_snipping")).getDialog();
        // The dialog shows the stored capture size as its limit.
        assertEquals("Max Resolution: 64x48",
                ((TextView) d.findViewById(R.id.snip_text_msg)).getText().toString());
        setText(d, R.id.snip_edit_x, "2");
        setText(d, R.id.snip_edit_y, "20");
        setText(d, R.id.snip_edit_width, "40");
        setText(d, R.id.snip_edit_height, "30");
        ok(d);
        assertEquals(2, prefs.getInt(Preferences.FROM_X));
        assertEquals(30, prefs.getInt(Preferences.SNIP_HEIGHT));
        // A landscape capture is cut from x = FROM_Y, y = FROM_X, then turned upright.
        Bitmap cut = (Bitmap) new DRSBaseCaptureMode(null).processCapture(
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), null, null);
        // The 64x48 capture is cut at x 20, y 2 into a 40x30 piece and turned upright, so the
        // result is 30 wide.
        assertEquals(30, cut.getWidth());

        d = (AlertDialog) ((DialogPreference) click("image_snipping")).getDialog();
        setText(d, R.id.snip_edit_x, "20");
        setText(d, R.id.snip_edit_y, "2");
        // With x and y swapped the piece no longer fits the capture size, so the dialog is refused
        // and FROM_X stays 2.
        ok(d);
        assertEquals("Invalid Parameters!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs.getInt(Preferences.FROM_X));
    }

    @Test
    public void aClearedDialogFieldIsRefusedAndNothingStored() {
        open(null);
        AlertDialog d = (AlertDialog) ((DialogPreference) click("image_snipping")).getDialog();
        // A single cleared field refuses the whole dialog, and SNIP_HEIGHT keeps its 1000.
        setText(d, R.id.snip_edit_height, "");
        ok(d);
        assertEquals("Invalid Parameters!", ShadowToast.getTextOfLatestToast());
        assertEquals(1000, prefs.getInt(Preferences.SNIP_HEIGHT));

        d = (AlertDialog) ((DialogPreference) click("wavelength")).getDialog();
        setText(d, R.id.wave_edit_a, "2");
        setText(d, R.id.wave_edit_c, "");
        ok(d);
        // A stays at 1 although 2 was typed, because C was cleared and nothing from the dialog is
        // stored.
        assertEquals(1f, prefs.getFloat(Preferences.WAVELENGTH_A), 0f);
    }

    @Test
    public void resetBringsDefaultsBackAndCancelKeepsValues() {
        prefs.put(Preferences.PATIENT_SKIP, true);
        prefs.put(Preferences.DEVICE_ID, "042");
        prefs.put(Preferences.CAPTURE_W_RES, 64);
        open(null);
        click("reset");
        // Cancel leaves every value as it was, so the device id stays 042.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("042", prefs.getString(Preferences.DEVICE_ID));

        click("reset");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // OK restores defaults: device id 000 and skip mode off.
        assertEquals("000", prefs.getString(Preferences.DEVICE_ID));
        assertFalse(prefs.getBoolean(Preferences.PATIENT_SKIP));
        // The camera's capture size stays, and the open screen shows the defaults at once.
        assertEquals(64, prefs.getInt(Preferences.CAPTURE_W_RES));
        // Fetched again so the checks read the fragment now in the container.
        frag = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertFalse(((CheckBoxPreference) frag.findPreference("patient_skip")).isChecked());
        assertEquals("000", ((EditTextPreference) frag.findPreference("device_id")).getText());
        // Writes after a reset are stored as usual, and the reset values they do not touch stay.
        prefs.put(Preferences.SATURATION_CHECK, 100);
        assertEquals(100, prefs.getInt(Preferences.SATURATION_CHECK));
        assertFalse(prefs.getBoolean(Preferences.PATIENT_SKIP));
    }
}
