/*
 * Home menu fragment with six buttons that lead to patient selection, the FLI and DRS activities,
 * the gallery, settings and responses. onCreateView inflates the layout and registers this
 * fragment as the single click listener for every button. onClick tells the buttons apart by
 * comparing the clicked view with each stored field. reCheck runs on each onResume, so coming back
 * from patient selection or settings refreshes which modes are enabled and what the patient label
 * says.
 */
package edu.pelralio.mcw.smartme;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import edu.pelralio.mcw.smartme.DRS.DRSActivity;
import edu.pelralio.mcw.smartme.FLI.FLIActivity;
import edu.pelralio.mcw.smartme.Gallery.GalleryActivity;
import edu.pelralio.mcw.smartme.Gallery.ResponseFragment;
import edu.pelralio.mcw.smartme.Patient.PatientFragment;
import edu.pelralio.mcw.smartme.Settings.Preferences;
import edu.pelralio.mcw.smartme.Settings.SettingsActivity;

public class ModeFragment extends Fragment implements View.OnClickListener {

    /**
     * These fields are filled in onCreateView. onClick matches the clicked view against them, so a
     * view that matches none of them does nothing.
     */
    Button subButton;
    Button fliButton;
    Button drsButton;
    Button settings;
    Button gallery;
    Button responses;

    /**
     * The framework recreates fragments through this no-argument constructor, so any state has to
     * come from elsewhere.
     */
    public ModeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_modes, container, false);

        subButton = (Button) v.findViewById(R.id.home_button_subject);
        fliButton = (Button) v.findViewById(R.id.home_button_fli);
        drsButton = (Button) v.findViewById(R.id.home_button_drs);
        settings = (Button) v.findViewById(R.id.home_button_settings);
        gallery = (Button) v.findViewById(R.id.home_button_gallery);
        responses = (Button) v.findViewById(R.id.home_button_responses);

        subButton.setOnClickListener(this);
        fliButton.setOnClickListener(this);
        drsButton.setOnClickListener(this);
        settings.setOnClickListener(this);
        gallery.setOnClickListener(this);
        responses.setOnClickListener(this);


        return v;
    }

    /**
     * This method must run after onCreateView, because it uses the stored buttons and getView().
     * Here it is called only from onResume.
     */
    public void reCheck() {
        Preferences prefs = Preferences.getInstance(getActivity());
        boolean skipVal = prefs.getBoolean(Preferences.PATIENT_SKIP);

        // FLI and DRS become usable once a patient is selected or PATIENT_SKIP is set. For
        // example, no patient with skip set to false disables both buttons, while no patient with
        // skip set to true enables them.
        boolean isEnabled = App.patient != null || skipVal;
        fliButton.setEnabled(isEnabled);

        drsButton.setEnabled(isEnabled);

        TextView tv = (TextView) getView().findViewById(R.id.home_text_patient);
        // A selected patient's id takes priority over the skip message, even when skip is on.
        if(App.patient != null) {
            tv.setText(App.patient.getId());
        }
        else {
            if(skipVal) {
                tv.setText("SKIP MODE, PATIENT NOT REQUIRED");
            }
            else {
                tv.setText("Please select a patient before preceding");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        reCheck();
    }

    @Override
    public void onClick(View v) {
        // The patient and responses buttons replace this fragment inside the host, which is cast
        // to HomeActivity. The other buttons start separate activities on top of it.
        if(v.equals(subButton)) {
            ((HomeActivity)getActivity()).switchTo(new PatientFragment());
        }
        else if(v.equals(fliButton)) {
            startActivity(new Intent(getActivity(), FLIActivity.class));
        }
        else if(v.equals(drsButton)) {
            startActivity(new Intent(getActivity(), DRSActivity.class));
        }
        else if(v.equals(gallery)) {
            // The gallery is opened with an empty file extra and list set to true.
            Intent intent = new Intent(getActivity(), GalleryActivity.class);
            intent.putExtra("file", "");
            intent.putExtra("list", true);
            startActivity(intent);
        }
        else if(v.equals(settings)) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        }
        else if(v.equals(responses)) {
            ((HomeActivity)getActivity()).switchTo(new ResponseFragment());
        }
    }
}
