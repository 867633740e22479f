/*
 * Robolectric tests of the patient form opened from the home menu. open clicks the subject button
 * and takes the fragment from the container; fill sets an item by its title, clicking the matching
 * radio button for radio items so the group's listeners run, and calling setValue for the rest.
 * Tests check that an incomplete form is refused, that a saved patient is written to Patients as
 * <id>.pat and becomes current, that items show or hide by type and sex, and that a config.cfg in
 * Patients replaces the default items, with a fallback to the six defaults when it cannot be read.
 */
package edu.pelralio.mcw.smartme.Patient;

import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.HomeActivity;
import edu.pelralio.mcw.smartme.ModeFragment;
import edu.pelralio.mcw.smartme.R;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import static edu.pelralio.mcw.smartme.Data.DataImporter.getItemByName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatientFragmentTest {

    HomeActivity home;

    @Before
    public void setUp() {
        // App.patient is static and must start empty for the saved patient and the failure case to
        // be checked.
        App.patient = null;
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    PatientFragment open() {
        home.findViewById(R.id.home_button_subject).performClick();
        idle();
        // The form is placed in R.id.container, the same slot the menu fragment uses.
        return (PatientFragment) home.getFragmentManager().findFragmentById(R.id.container);
    }

    static void fill(PatientFragment f, String title, String value) {
        PatientItem item = getItemByName(f.items, title);
        if (item instanceof PatientRadioItem) {
            RadioGroup g = ((PatientRadioItem) item).getGroup();
            for (int i = 0; i < g.getChildCount(); i++)
                if (((RadioButton) g.getChildAt(i)).getText().toString().equals(value))
                    ((RadioButton) g.getChildAt(i)).performClick();
        } else {
            item.setValue(value);
        }
    }

    @Test
    public void enteringAPatientSavesItAndEnablesCaptures() throws Exception {
        PatientFragment f = open();
        // An empty form is refused and nothing is saved.
        f.complete.performClick();
        assertEquals("All fields must be completed", ShadowToast.getTextOfLatestToast());

        fill(f, "Subject ID", "S7");
        fill(f, "Name", "Ann");
        fill(f, "Date of Birth", "01/02/1990");
        fill(f, "Sex", "Male");
        f.complete.performClick();
        idle();

        File pat = new File(App.getDir("Patients"), "S7.pat");
        // The file has Patient Type, then one Title:Value line per item in form order; hidden
        // items are written as N/A.
        assertEquals("Patient Type:Person\nSubject ID:S7\nName:Ann\nDate of Birth:01/02/1990\nSex:Male\n"
                + "Pregnant:N/A\nSpecies:N/A\n", new String(Files.readAllBytes(pat.toPath()), "UTF-8"));
        assertEquals("S7", App.patient.getId());
        // A successful save returns to the menu, which shows the id and enables captures.
        assertTrue(home.getFragmentManager().findFragmentById(R.id.container) instanceof ModeFragment);
        assertEquals("S7", ((TextView) home.findViewById(R.id.home_text_patient)).getText().toString());
        assertTrue(home.findViewById(R.id.home_button_fli).isEnabled());

        // Opening the form again fills it from the current patient.
        f = open();
        assertEquals("Ann", getItemByName(f.items, "Name").getValue());
        assertEquals("Male", getItemByName(f.items, "Sex").getValue());
    }

    @Test
    public void aPatientThatCannotBeSavedKeepsTheForm() {
        PatientFragment f = open();
        // The ID becomes the file name, as S7.pat shows; this one's slash points into a Patients
        // subfolder that is not there, so the write fails.
        fill(f, "Subject ID", "2024/17");
        fill(f, "Name", "Ann");
        fill(f, "Date of Birth", "01/02/1990");
        fill(f, "Sex", "Male");
        f.complete.performClick();
        idle();
        assertEquals("Failed to save patient", ShadowToast.getTextOfLatestToast());
        assertTrue(home.getFragmentManager().findFragmentById(R.id.container) instanceof PatientFragment);
        // On a failed save the current patient stays unset.
        assertNull(App.patient);
    }

    @Test
    public void typesAndDependenciesShowOnlyTheirItems() {
        PatientFragment f = open();
        View pregnant = getItemByName(f.items, "Pregnant").layout;
        View species = getItemByName(f.items, "Species").layout;
        // At first Sex is unset and the second type is not chosen, so both dependent items are
        // hidden.
        assertEquals(View.GONE, pregnant.getVisibility());
        assertEquals(View.GONE, species.getVisibility());
        fill(f, "Sex", "Female");
        // Choosing Female shows Pregnant.
        assertEquals(View.VISIBLE, pregnant.getVisibility());

        Spinner type = home.findViewById(R.id.patient_spinner_type);
        type.setSelection(1);
        idle();
        // The second type in the spinner hides Pregnant and shows Species.
        assertEquals(View.GONE, pregnant.getVisibility());
        assertEquals(View.VISIBLE, species.getVisibility());
    }

    @Test
    public void customConfigIsUsedAndABrokenOneFallsBack() throws Exception {
        File dir = App.getDir("Patients");
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, "config.cfg"));
        // The first line lists the types in braces; the next declares a text item Colour for all
        // types, giving two items with Colour second.
        w.write("types, {Horse}\nColour, all, text\n");
        w.close();
        PatientFragment f = open();
        assertEquals(2, f.items.size());
        assertEquals("Colour", f.items.get(1).getTitle());

        w = new FileWriter(new File(dir, "config.cfg"));
        // A line that cannot be parsed makes the form toast and load the six default items.
        w.write("nothing useful\n");
        w.close();
        // Back and reopen so the form reads config.cfg again.
        home.onBackPressed();
        idle();
        f = open();
        assertEquals("Failed to load custom config, loading default.", ShadowToast.getTextOfLatestToast());
        assertEquals(6, f.items.size());
        // Removed so a later open does not pick up the broken file.
        new File(dir, "config.cfg").delete();
    }

    @Test
    public void anEmptyCustomConfigFallsBack() throws Exception {
        File dir = App.getDir("Patients");
        dir.mkdirs();
        // An empty config file is treated like a broken one.
        new File(dir, "config.cfg").createNewFile();
        PatientFragment f = open();
        assertEquals("Failed to load custom config, loading default.", ShadowToast.getTextOfLatestToast());
        assertEquals(6, f.items.size());
        new File(dir, "config.cfg").delete();
    }
}
