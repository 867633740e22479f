/*
 * Robolectric tests for the home menu: the FLI and DRS buttons are enabled only with a current
 * patient or with skip mode on, and back from the patient screen returns to the menu. start builds
 * the activity and drains the main looper so the first fragment is in place. Tests change
 * preferences or App.patient directly, so they call ModeFragment.reCheck by hand to make the menu
 * read the new state.
 */
package edu.pelralio.mcw.smartme;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import edu.pelralio.mcw.smartme.Patient.Patient;
import edu.pelralio.mcw.smartme.Patient.PatientFragment;
import edu.pelralio.mcw.smartme.Settings.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        // App.patient is static and must start empty so the buttons begin disabled.
        App.patient = null;
    }

    private HomeActivity start() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    @Test
    public void withoutPatientFliAndDrsAreDisabled() {
        HomeActivity a = start();
        assertFalse(a.findViewById(R.id.home_button_fli).isEnabled());
        assertFalse(a.findViewById(R.id.home_button_drs).isEnabled());
        // This exact text is shown when there is neither a patient nor skip mode.
        assertEquals("Please select a patient before preceding",
                ((TextView) a.findViewById(R.id.home_text_patient)).getText().toString());
    }

    @Test
    public void skipModeOrPatientEnablesThem() {
        HomeActivity a = start();
        // Skip mode alone, with App.patient still null, is enough to enable the buttons.
        Preferences.getInstance(a).put(Preferences.PATIENT_SKIP, true);
        ((ModeFragment) a.currentFrag).reCheck();
        assertTrue(a.findViewById(R.id.home_button_fli).isEnabled());
        assertEquals("SKIP MODE, PATIENT NOT REQUIRED",
                ((TextView) a.findViewById(R.id.home_text_patient)).getText().toString());

        // With skip mode off, a patient enables them instead, and its id replaces the message.
        Preferences.getInstance(a).put(Preferences.PATIENT_SKIP, false);
        App.patient = new Patient();
        App.patient.setId("S-12");
        ((ModeFragment) a.currentFrag).reCheck();
        assertTrue(a.findViewById(R.id.home_button_drs).isEnabled());
        assertEquals("S-12", ((TextView) a.findViewById(R.id.home_text_patient)).getText().toString());
    }

    @Test
    public void backFromPatientScreenReturnsToMenu() {
        HomeActivity a = start();
        ((Button) a.findViewById(R.id.home_button_subject)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.currentFrag instanceof PatientFragment);
        // Back pops the patient screen and shows the menu fragment again.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.currentFrag instanceof ModeFragment);
        // isShown needs the button and every parent visible, so the menu's layout is really on
        // screen.
        assertTrue(a.findViewById(R.id.home_button_subject).isShown());
    }
}
