package edu.pelralio.mcw.smartme.Patient;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import edu.pelralio.mcw.smartme.R;

/**
 *
 * This class is a generic patient information item
 *
 */
public abstract class PatientItem {

    /** Layout of this item */
    LinearLayout layout;

    /** Title of this item */
    String title;

    /** Patient types that can be used with this item */
    String pTypes[];

    /** This item is dependent on */
    PatientItem dependentOn;

    /** Value required to be visible */
    String dependentValue;


    /**
     * Creates a new instance of PatientItem
     *
     * @param title Title to be displayed with the item
     * @param layoutID ID of the layout to be used for this item
     * @param pTypes Patient types that should use this item
     * @param container Container to put this item in
     * @param c Activity context
     * @param light Should this item be highlighted
     */
    public PatientItem(String title, int layoutID, String[] pTypes, ViewGroup container, Activity c, boolean light){
        this.title = title;
        this.pTypes = pTypes;

        //Inflate the layout
        LayoutInflater inflater = LayoutInflater.from(c);
        // Inflated without a parent, so layout_ attributes on the XML root are not applied.
        layout = (LinearLayout) inflater.inflate(layoutID, null);

        // Items appear in the container in the order they are constructed.
        container.addView(layout);

        //Check for light layout
        if(light){
            layout.setBackgroundColor(Color.parseColor("#F5F5F5"));
        }

        TextView text = layout.findViewById(R.id.patient_item_title);
        // The colon is for display only; getSaveString uses the bare title.
        text.setText(title + ":");
    }

    /**
     * This function is called to set this items dependency to another items value
     *
     * @param item Item to set as this dependency
     * @param value Value this item should equal to be visible
     * @param lis On this item change listener
     */
    public void setDependency(PatientRadioItem item, String value, RadioGroup.OnCheckedChangeListener lis){
        dependentOn = item;
        dependentValue = value;
        // Visibility is applied immediately from the dependency's current value.
        setVisible(shouldBeVisible());

        // This replaces any listener already on that group. Only one listener survives per group,
        // so lis must re-evaluate every item, not only this one.
        item.group.setOnCheckedChangeListener(lis);
    }


    /**
     * Gets the value of this item
     * @return Value of this item, or N/A if none is set
     */
    public abstract String getValue();

    /**
     * Set the value of this item to the specified string if the patient is loading or something
     *
     * @param value Value to set this item to
     */
    public abstract void setValue(String value);

    /**
     * Return the title of this item
     *
     * @return Title of the item
     */
    public String getTitle(){
        return title;
    }

    /**
     * Gets the string to save the patient info to a file
     *
     * @return String for saving to a file
     */
    public String getSaveString(){
        // For example, "Subject ID:N/A" when the item is empty.
        return title + ":" + getValue();
    }

    /**
     * Sets the visibility of this item
     *
     * @param visible Should I be visible
     */
    public void setVisible(boolean visible){

        // GONE rather than INVISIBLE, so hidden items take up no space.
        if(visible)
            layout.setVisibility(View.VISIBLE);
        else
            layout.setVisibility(View.GONE);

    }

    /**
     * Should this item be visible or not
     *
     * @return Should this be visible
     */
    public boolean shouldBeVisible(){
        if(dependentOn == null)
            return true;

        // Compares against the dependency's label text. With nothing selected that text is "N/A",
        // so the item stays hidden unless dependentValue is "N/A".
        return dependentOn.getValue().equals(dependentValue);
    }

    /**
     * Gets if this item should be shown to the type of patient
     *
     * @param type Patient type
     *
     * @return True if this should be shown, false otherwise
     */
    public boolean showType(String type){

        // "all" matches any type, including null.
        for(String pType : pTypes){
            if(pType.equals(type) || pType.equals("all")) {
                return true;
            }
        }

        return false;
    }

}
