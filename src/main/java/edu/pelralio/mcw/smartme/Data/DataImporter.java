/*
 * Reads colon-separated "key:value" text files into a Patient or into camera preferences, and
 * builds the patient input items from a comma-separated config text. loadPatientInputConfig splits
 * the config into lines. getItems cuts each line into parts, with braces grouping text that holds
 * commas. produceConfigItem turns the parts into a text, date or radio item. Dependencies are
 * looked up only among items already built, so a dependent line must come after the radio line it
 * names. openPatient reads a value back from App.patient by item title.
 */
package edu.pelralio.mcw.smartme.Data;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Patient.Patient;
import edu.pelralio.mcw.smartme.Patient.PatientDateItem;
import edu.pelralio.mcw.smartme.Patient.PatientItem;
import edu.pelralio.mcw.smartme.Patient.PatientRadioItem;
import edu.pelralio.mcw.smartme.Patient.PatientTextItem;
import edu.pelralio.mcw.smartme.Settings.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataImporter {

    /**
     * Returns null if the file cannot be opened or read.
     */
    public static Patient importPatient(File source) {
        Patient patient = new Patient();
        try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
            String line = null;
            while((line = reader.readLine()) != null) {
                // Only the text between the first and second colon is kept. "Age:42" adds Age=42,
                // and "Note:a:b" keeps only "a".
                String[] items = line.split(":");
                App.log("Loading line: " + line);
                // A line with no colon, or with nothing after it such as "Age:", splits to one
                // element because split drops trailing empty strings, so the line is skipped.
                if (items.length > 1) {
                    // The subject ID is stored through setId instead of among the other
                    // properties, and openPatient reads it back the same way.
                    if (items[0].equals("Subject ID")) {
                        patient.setId(items[1]);
                    } else {
                        patient.addItem(items[0], items[1]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return patient;
    }

    public static void openPatient(PatientItem patientItem) {
        Patient pt = App.patient;
        String name = patientItem.getTitle();
        // Stays "N/A" when no property has the item's title.
        String value = "N/A";
        if (!name.equals("Subject ID")) {
            // A linear scan that stops at the first key equal to the title, with an exact,
            // case-sensitive match.
            for (Map.Entry<String, String> prop : pt.getProps().entrySet()) {
                if (prop.getKey().equals(name)) {
                    value = prop.getValue();
                    break;
                }
            }
        } else {
            value =  pt.getId();
        }
        patientItem.setValue(value);
    }

    /**
     * The fli flag chooses between the FLI preference keys and the DRS_ keys for every value. Keys
     * other than the four handled are ignored, and values already written stay in the preferences
     * if a later line fails.
     */
    public static boolean importCamera(File source, boolean fli) {
        Preferences prefs = Preferences.getInstance();
        try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
            String line = null;
            while((line = reader.readLine()) != null) {
                String[] items = line.split(":");
                if (items.length > 1) {
                    switch(items[0]) {
                        case "Focus":
                            // The percent sign is stripped, so "Focus:50%" stores 50. parseInt
                            // accepts no spaces, and its NumberFormatException is not caught here
                            // but passes to the caller.
                            int focus = Integer.parseInt(items[1].replace("%", ""));
                            if (fli)
                                prefs.put(Preferences.FOCUS, focus);
                            else
                                prefs.put(Preferences.DRS_FOCUS, focus);
                            break;
                        case "ISO":
                            int iso = Integer.parseInt(items[1]);
                            if (fli)
                                prefs.put(Preferences.ISO, iso);
                            else
                                prefs.put(Preferences.DRS_ISO, iso);
                            break;
                        case "Exposure":
                            // The unit is stripped, so "Exposure:100ms" stores 100.
                            int exp = Integer.parseInt(items[1].replace("ms", ""));
                            if (fli)
                                prefs.put(Preferences.EXPOSURE, exp);
                            else
                                prefs.put(Preferences.DRS_EXPOSURE, exp);
                            break;
                        case "BW":
                            // parseBoolean gives true only for "true" in any case, and false for
                            // anything else.
                            boolean bw = Boolean.parseBoolean(items[1]);
                            if (fli)
                                prefs.put(Preferences.BW, bw);
                            else
                                prefs.put(Preferences.DRS_BW, bw);
                            break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the built items in config order, after a leading Subject ID text item.
     */
    public static List<PatientItem> loadPatientInputConfig(String config, ViewGroup viewHolder, Activity activity,
                                                            RadioGroup.OnCheckedChangeListener listener) {
        List<PatientItem> items = new ArrayList<>();
        String[] defaultValid = {"all"};
        // The Subject ID item is always first, accepts "all", and is built with alt set to false.
        PatientTextItem defaultItem = new PatientTextItem("Subject ID", defaultValid, viewHolder, activity, false);
        items.add(defaultItem);
        // alt flips only when an item is actually added, so skipped lines don't break the
        // alternation. The first config item gets true.
        boolean alt = true;
        for (String line : config.split("\n")) {
            List<String> itemParts = getItems(line);
            // An empty line gives one part, so it is skipped along with lines of more than five
            // parts.
            if (itemParts.size() < 3 || itemParts.size() > 5)
                continue;
            PatientItem item = produceConfigItem(itemParts, viewHolder, activity, items, listener, alt);
            if (item != null) {
                items.add(item);
                alt = !alt;
            } else
                App.log("Bad item (null)");
        }
        return items;
    }

    /**
     * Returns the second part of the first line whose first part equals the setting, or null if
     * none matches. A matching line must have at least two parts.
     */
    public static String getPatientSetting(String config, String setting) {
        for (String line : config.split("\n")) {
            List<String> itemParts = getItems(line);
            if (itemParts.get(0).equals(setting))
                return itemParts.get(1);
        }
        return null;
    }

    /**
     * Part 0 is the title, part 1 the comma-separated valid values, and part 2 the type. An option
     * line has its options at part 3 and an optional "Name:value" dependency at part 4. Other
     * types may have the dependency at part 3. For example, "Packs,all,text,Smoker:Yes" makes a
     * text item that depends on the radio item Smoker having the value Yes.
     */
    public static PatientItem produceConfigItem(List<String> parts, ViewGroup viewHolder, Activity activity,
                                                 List<PatientItem> current, RadioGroup.OnCheckedChangeListener radioListener,
                                                 boolean alt) {
        String[] options = null;
        String dependency = null;
        String dependencyValue = null;
        int size = parts.size();
        String title = parts.get(0);
        String[] valid = parts.get(1).split(",");
        String type = parts.get(2);
        PatientItem item = null;
        if (type.equals("option") && size > 3) {
            options = parts.get(3).split(",");
            if (size == 5 && parts.get(4).contains(":")) {
                String[] depParts = parts.get(4).split(":");
                dependency = depParts[0];
                dependencyValue = depParts[1];
            }
            item = new PatientRadioItem(title, options, valid, viewHolder, activity, alt);
        } else {
            if (size == 4 && parts.get(3).contains(":")) {
                String[] depParts = parts.get(3).split(":");
                dependency = depParts[0];
                dependencyValue = depParts[1];
            }
        }
        // For any type other than option, date or text, and for an option line without options,
        // item stays null and the caller skips the line.
        if (type.equals("date"))
            item = new PatientDateItem(title, valid, viewHolder, activity, alt);
        else if (type.equals("text"))
            item = new PatientTextItem(title, valid, viewHolder, activity, alt);

        // A dependency is applied only when an earlier item with that title exists and is a radio
        // item. Otherwise it is silently dropped.
        if (dependency != null && item != null) {
            PatientItem depItem = getItemByName(current, dependency);
            if (depItem instanceof PatientRadioItem)
                item.setDependency((PatientRadioItem)depItem, dependencyValue, radioListener);
        }

        return item;
    }

    /**
     * Returns the first item whose title matches exactly, or null.
     */
    public static PatientItem getItemByName(List<PatientItem> items, String name) {
        for (PatientItem item : items)
            if (item.getTitle().equals(name))
                return item;
        return null;
    }

    /**
     * A two-state scanner. In state 0 a comma ends a part, leading spaces are dropped, and a '{'
     * that opens a part switches to state 1. In state 1 every character, including commas and
     * spaces, is copied until '}'. So "Smoker, {yes,no} ,option" gives ["Smoker", "yes,no ",
     * "option"]. A '{' in the middle of a part is kept as text.
     */
    public static List<String> getItems(String line) {
        List<String> itemParts = new ArrayList<>();
        char[] cline = line.toCharArray();
        String currentItemName = "";
        int state = 0;
        for (char c : cline) {
            if (state == 0) {
                if (c == ',') {
                    itemParts.add(currentItemName);
                    currentItemName = "";
                    continue;
                }
                if (c == '{' && currentItemName.length() == 0) {
                    state = 1;
                    continue;
                }
                if (c != ' ' || currentItemName.length() != 0) {
                    currentItemName += c;
                }
            } else {
                if (c == '}') {
                    state = 0;
                    continue;
                }
                currentItemName += c;
            }
        }
        // Only the last part is trimmed, so earlier parts keep any trailing spaces. A trailing
        // comma yields a final empty part.
        itemParts.add(currentItemName.trim());
        return itemParts;
    }

}
