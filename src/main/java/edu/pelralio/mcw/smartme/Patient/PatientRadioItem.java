package edu.pelralio.mcw.smartme.Patient;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import edu.pelralio.mcw.smartme.R;

/**
 *
 * This class is the radio button item for collecting patient information
 *
 */
public class PatientRadioItem extends PatientItem {

    /**
     *
     RadioGroup
     */
    RadioGroup group;

    /**
     * Creates a new instance of PatientRadioItem
     *
     * @param title Title of the item
     * @param radios Radio button labels
     * @param pTypes Patient types this item corresponds to
     * @param container Container to put this view in
     * @param c Calling activity
     * @param light Should this be highlighted
     */
    public PatientRadioItem(String title, String[] radios, String[] pTypes, ViewGroup container, Activity c, boolean light){
        super(title, R.layout.patient_item_radio, pTypes, container, c, light);

        group = layout.findViewById(R.id.patient_item_group);

        // More than two labels stack vertically; two or fewer sit in one row.
        if(radios.length > 2) {
            group.setOrientation(LinearLayout.VERTICAL);
        }
        else {
            group.setOrientation(LinearLayout.HORIZONTAL);
        }

        for(String label : radios){
            // Buttons are created without IDs. RadioGroup assigns generated IDs as they are added,
            // which getCheckedRadioButtonId and findViewById rely on.
            RadioButton button = new RadioButton(c);
            button.setText(label);
            group.addView(button);
        }
    }

    /**
     * Set the value of this item to the specified string if the patient is loading or something
     *
     * @param value Value to set this item to
     */
    public void setValue(String value){

        // Matches by label text, and no match leaves the selection unchanged. If labels repeat,
        // the last match ends up checked because the group unchecks the others.
        for(int i=0;i<group.getChildCount();i++){
            RadioButton button = (RadioButton) group.getChildAt(i);

            if(button.getText().toString().equals(value)){
                button.setChecked(true);
            }
        }
    }

    /**
     * Gets the value of the selected radio button in the group
     *
     * @return The value of the selected radio button in the group
     */
    public String getValue(){
        int id = group.getCheckedRadioButtonId();

        // -1 means no button is checked.
        if(id < 0)
            return "N/A";

        RadioButton button = layout.findViewById(id);
        return button.getText().toString();
    }

    /**
     * Gets the radio button group
     *
     * @return RadioButton group
     */
    public RadioGroup getGroup(){
        return group;
    }

}
