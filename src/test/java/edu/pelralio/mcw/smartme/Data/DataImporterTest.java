/*
 * Checks how DataImporter reads configuration text: it splits config lines on commas outside
 * braces, builds patient input items with type filters and option dependencies, and fills camera
 * preference keys from a .cam file. The item and camera tests build a HomeActivity to get a
 * context, and the camera test creates the Preferences instance from it before importing.
 */
package edu.pelralio.mcw.smartme.Data;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import edu.pelralio.mcw.smartme.HomeActivity;
import edu.pelralio.mcw.smartme.Patient.PatientItem;
import edu.pelralio.mcw.smartme.Patient.PatientRadioItem;
import edu.pelralio.mcw.smartme.Settings.Preferences;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataImporterTest {

    @Test
    public void configLinesSplitOnCommasOutsideBraces() {
        // Items are trimmed, and a braced group becomes one item without its braces. An empty line
        // gives one empty item. getPatientSetting returns the unbraced value that follows the
        // named key.
        assertEquals(Arrays.asList("Sex", "all", "option", "M,F", "Type:Person"),
                DataImporter.getItems("Sex, all, option, {M,F}, Type:Person"));
        assertEquals(Arrays.asList("Notes", "A,B", "text"), DataImporter.getItems("Notes,{A,B},text "));
        assertEquals(Arrays.asList(""), DataImporter.getItems(""));
        assertEquals("Person,Animal", DataImporter.getPatientSetting("x, y\ntypes, {Person,Animal}", "types"));
    }

    @Test
    public void dependentItemsFollowTheirOptionParent() {
        Activity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String config = "Sex, all, option, {M,F}\n"
                + "Pregnant, {Person}, option, {Y,N}, Sex:F\n"
                + "Notes, all, text, Sex:M\n"
                + "Weight, all, text, Notes:x\n"
                + "Odd, all, slider\n";
        // A Subject ID item comes first. Only five items are expected, so Sex, Pregnant, Notes and
        // Weight fill places 1 to 4 and the slider line yields no item.
        List<PatientItem> items = DataImporter.loadPatientInputConfig(config, new LinearLayout(a), a, null);

        assertEquals(5, items.size());
        assertEquals("Subject ID", items.get(0).getTitle());
        assertTrue(items.get(1) instanceof PatientRadioItem);
        assertTrue(items.get(2).showType("Person"));
        assertFalse(items.get(2).showType("Animal"));
        assertFalse(items.get(2).shouldBeVisible());
        // A dependency on an item that is not an option is ignored.
        assertTrue(items.get(4).shouldBeVisible());

        ((RadioButton) ((PatientRadioItem) items.get(1)).getGroup().getChildAt(1)).setChecked(true);
        assertTrue(items.get(2).shouldBeVisible());
        assertFalse(items.get(3).shouldBeVisible());
    }

    @Test
    public void cameraFileFillsTheKeysOfItsMode() throws Exception {
        Preferences p = Preferences.createInstance(Robolectric.buildActivity(HomeActivity.class).setup().get());
        File f = File.createTempFile("CONFIG_", ".cam");
        FileWriter w = new FileWriter(f);
        // BW is given as TRUE and still reads as true. With false as the second argument, the DRS
        // keys are filled while BW stays false and FOCUS keeps 25.
        w.write("Focus:60%\nExposure:125ms\nISO:300\nBW:TRUE\nFlash:true\nPatientID:S1\n");
        w.close();

        assertTrue(DataImporter.importCamera(f, false));
        assertEquals(60, p.getInt(Preferences.DRS_FOCUS));
        assertEquals(125, p.getInt(Preferences.DRS_EXPOSURE));
        assertEquals(300, p.getInt(Preferences.DRS_ISO));
        assertTrue(p.getBoolean(Preferences.DRS_BW));
        assertFalse(p.getBoolean(Preferences.BW));
        assertEquals(25, p.getInt(Preferences.FOCUS));
        // A file that does not exist makes importCamera return false.
        assertFalse(DataImporter.importCamera(new File(f.getPath() + ".gone"), true));
    }
}
