package edu.pelralio.mcw.smartme.Patient;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import edu.pelralio.mcw.smartme.R;

/**
 *
 * This class is the date item for collecting patient information
 *
 */
public class PatientDateItem extends PatientItem {

    /** Month text box */
    EditText month;

    /** Day text box */
    EditText day;

    /** Year text box */
    EditText year;

    /**
     * Creates an instance of the PatientDateItem
     *
     * @param title Title of the item
     * @param pTypes Patient types this item corresponds to
     * @param container Container to put this item in
     * @param c Calling activity
     * @param light Should this item be highlighted
     */
    public PatientDateItem(String title, String[] pTypes, ViewGroup container, Activity c, boolean light){
        super(title, R.layout.patient_item_date, pTypes, container, c, light);

        month = layout.findViewById(R.id.patient_item_month);
        day = layout.findViewById(R.id.patient_item_day);
        year = layout.findViewById(R.id.patient_item_year);
    }

    /**
     * Set the value of this item to the specified string if the patient is loading or something
     *
     * @param value Value to set this item to
     */
    public void setValue(String value){

        // Expects month/day/year. Any value that does not split into exactly three parts leaves
        // the fields as they are; "N/A" splits into two parts, so a saved empty date stays blank.
        String[] splitDate = value.split("/");

        if(splitDate.length == 3){
            month.setText(splitDate[0]);
            day.setText(splitDate[1]);
            year.setText(splitDate[2]);
        }
    }

    /**
     * Gets the date entered in this item
     *
     * @return The date as month/day/year, or N/A if any part is empty
     */
    public String getValue(){

        // All three parts must be non-empty, and their contents are not checked as numbers. "N/A"
        // makes PatientFragment.isComplete treat the item as missing.
        if(month.getText().length() > 0 && day.getText().length() > 0 && year.getText().length() > 0) {
            return "" + month.getText().toString() + "/" + day.getText().toString() + "/" + year.getText().toString();
        }

        return "N/A";
    }

}
