package edu.pelralio.mcw.smartme.Patient;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import edu.pelralio.mcw.smartme.R;

/**
 *
 * This class is the text box item for collecting patient information
 *
 */
public class PatientTextItem extends PatientItem {

    /**
     * Edit text for this item
     */
    EditText editText;

    /**
     * Creates a new instance of PatientTextItem
     *
     * @param title Title of the item
     * @param pTypes Patient types this item corresponds to
     * @param container Container to put this item in
     * @param c Calling activity
     * @param light Should this item be highlighted
     */
    public PatientTextItem(String title, String[] pTypes, ViewGroup container, Activity c, boolean light){
        super(title, R.layout.patient_item_text, pTypes, container, c, light);

        editText = layout.findViewById(R.id.patient_item_edit);
    }

    /**
     * Set the value of this item to the specified string if the patient is loading or something
     *
     * @param value Value to set this item to
     */
    public void setValue(String value){
        // Text is stored as given, so a loaded "N/A" reads back as empty in getValue.
        editText.setText(value);
    }

    /**
     * Gets the text entered in this item
     *
     * @return The entered text, or N/A if empty
     */
    public String getValue(){

        // Whitespace-only text counts as entered.
        if(editText.getText().length() > 0){
            return editText.getText().toString();
        }
        else
            return "N/A";
    }

}
