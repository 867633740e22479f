package edu.pelralio.mcw.smartme.Patient;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Data.DataImporter;
import edu.pelralio.mcw.smartme.HomeActivity;
import edu.pelralio.mcw.smartme.ModeFragment;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.Settings.Preferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 *
 *
 * This is the patient information fragment
 *
 */
public class PatientFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /** List of patient items we are collecting from this page */
    List<PatientItem> items;

    /** Complete button that moves to the next page */
    Button complete;

    /** Patient Type dropdown */
    Spinner type;

    /** List of patient types */
    String[] types = {"Person", "Animal"};

    /** Current type of patient */
    String ctype;

    /**
     *
     * Called to have the fragment instantiate its user interface view.
     *
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to.
     *    The fragment should not add the view itself, but this can be used to generate the
     *    LayoutParams of the view.
     * @param savedInstanceState  If non-null, this fragment is being re-constructed from a previous saved state
     *    as given here.
     *
     * @return Return the View for the fragment's UI, or null. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_patient, container, false);

        // importConfig below replaces this list with the items it loads.
        items = new ArrayList<PatientItem>();

        type = view.findViewById(R.id.patient_spinner_type);
        LinearLayout linearLayout = view.findViewById(R.id.patient_item_container);
        // Runs before the spinner adapter is built because it may replace types with the config's
        // list. The adapter uses whatever array types holds at that point.
        importConfig(linearLayout, false);


        //Set listener and move onto next activity
        complete = view.findViewById(R.id.patient_button_cont);
        complete.setOnClickListener(this);

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, types);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        type.setAdapter(dataAdapter);
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // position indexes the same types array that the adapter was built from.
                updateVisibilities(types[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Runs after the items exist, so the saved values can fill them.
        if(App.patient != null)
            loadPatient();

        return view;
    }

    /**
     * This draws the necessary views and assigns listeners and what not
     *
     * @param linearLayout Linear layout to add the items to
     * @param useDefault Should we load the default config
     */
    public void importConfig(LinearLayout linearLayout, boolean useDefault){
        // Stays empty when the file cannot be opened, and the lookups below then run on empty
        // text.
        String config = "";

        try {
            File file = new File(App.getDir("Patients").getPath() + "/config.cfg");

            //If the file doesn't exist, load the resource
            Scanner scanner;

            // A config file in the Patients directory takes precedence unless useDefault is set;
            // otherwise the bundled raw resource is read.
            if(file.exists() && !useDefault)
                scanner = new Scanner(file);
            else
                scanner = new Scanner(getResources().openRawResource(R.raw.patient_config));

            // The "\\Z" delimiter returns the whole input as one token. An empty file has none and
            // leaves config empty.
            try {
                config = scanner.useDelimiter("\\Z").next();
            } finally {
                scanner.close();
            }
        } catch (FileNotFoundException | NoSuchElementException e) {
            e.printStackTrace();
        }

        String ptypes = DataImporter.getPatientSetting(config, "types");

        if(ptypes != null && ptypes.length() > 0) {
            // The spinner choices become the comma-separated list from the config.
            types = ptypes.split(",");
            items = DataImporter.loadPatientInputConfig(config, linearLayout, getActivity(), this);

            App.log("Found " + items.size() + " items");

            // Success needs both a non-empty types setting and at least one item.
            if(items.size() > 0)
                return;
        }

        //If we are loading custom config and it fails, just load the default
        Toast.makeText(getActivity(), "Failed to load custom config, loading default.", Toast.LENGTH_LONG).show();
        // Tries again with the bundled resource and ignores the custom file.
        importConfig(linearLayout, true);
    }

    /**
     * Loads the contents of a patient
     */
    public void loadPatient(){
        for(PatientItem item : items){
            DataImporter.openPatient(item);
        }
    }

    /**
     * Have all required fields been completed
     *
     * @return All required fields have been completed
     */
    public boolean isComplete(){

        for(PatientItem item : items){

            // An item counts as missing only when it is empty and is currently shown for ctype and
            // its dependency. Until a type is selected, ctype is null, and only items marked "all"
            // match.
            if(item.getValue().equals("N/A") && item.shouldBeVisible() && item.showType(ctype)) {
                App.log(item.getTitle() + " incomplete");
                return false;
            }

        }

        return true;
    }


    /**
     * Called when a view has been clicked.
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.patient_button_cont) {
            //If all items are completed or we say we can skip, then move on
            if(Preferences.getInstance(getActivity()).getBoolean(Preferences.PATIENT_SKIP) || isComplete()) {
                // A patient that could not be saved keeps the form open.
                if(savePatient())
                    ((HomeActivity) getActivity()).switchTo(new ModeFragment());
                else
                    Toast.makeText(getActivity(), "Failed to save patient", Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(getActivity(), "All fields must be completed", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * This is called when a radio button has changed
     * @param group The radio button group that changed this value
     * @param checkID ID of the now selected radio button
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkID) {
        // A radio change can change dependent items, so all visibilities are recomputed for the
        // selected type.
        updateVisibilities(types[type.getSelectedItemPosition()]);
    }

    /**
     * This function saves the patient info to a file
     *
     * @return The file was written and read back into App.patient
     */
    private boolean savePatient(){
        File path = App.getDir("Patients");

        if(!path.exists())
            path.mkdirs();

        // The file is named after the Subject ID value, so an empty ID gives "N/A.pat". Saving the
        // same ID again overwrites that file.
        File f = new File(path.getPath() + File.separator + DataImporter.getItemByName(items, "Subject ID").getValue() + ".pat");

        try {
            if(!f.exists()) {
                App.log("Creating file");
                f.createNewFile();
            }

            String type = types[this.type.getSelectedItemPosition()];
            App.log("Writing patient data to:" + f.toString());
            // FileWriter opens without append, so any earlier contents are replaced.
            BufferedWriter writer = new BufferedWriter(new FileWriter(f));

            try {
                // The first line is the patient type, followed by one "title:value" line per item
                // in list order.
                writer.write(getString(R.string.patient_type) + ":" + type + "\n");

                //Write each item
                for(PatientItem item : items) {
                    writer.write(item.getSaveString() + "\n");
                }
            } finally {
                writer.close();
            }

            // App.patient is read back from the file just written, so it reflects exactly what was
            // saved.
            App.patient = DataImporter.importPatient(f);
            return App.patient != null;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e){
            e.printStackTrace();
        }
        return false;

    }

    /**
     * This function updates the visibilities of all the items based on the dependency of another item
     *
     * @param type Current patient type
     */
    public void updateVisibilities(String type){
        // Stored so that isComplete checks against the same type that is shown.
        ctype = type;

        for(PatientItem item : items){
            // An item is shown only if its type matches and its dependency is satisfied.
            item.setVisible(item.showType(type) && item.shouldBeVisible());
        }
    }
}
