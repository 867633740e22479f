/*
 * Builds a row from the measurement_value layout with a label, increase and decrease buttons and
 * an editable number, and writes each change of that number into the CaptureData from CameraData.
 * type picks both the label from types and the CaptureData setter: patient, site or measurement.
 * Buttons, setValue and typing all change value and then call updateMeta, and drs is passed on to
 * each setter.
 */
package edu.pelralio.mcw.smartme.Views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.R;

public class MeasurementValue implements View.OnClickListener, TextWatcher{

    Button increase;
    Button decrease;
    TextView title;
    EditText text;
    LinearLayout view;
    /**
     * 0 for patient, 1 for site, 2 for measurement, matching the order of types.
     */
    int type;
    int value;
    boolean drs;
    public static final String[] types = new String[] { "Patient", "Site", "Measurement" };

    public MeasurementValue(int measureType, Context context, int value, boolean drs){
        type = measureType;
        this.drs = drs;
        view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.measurement_value, null);
        increase = (Button) view.findViewById(R.id.mv_button_increase);
        decrease = (Button) view.findViewById(R.id.mv_button_decrease);
        title = (TextView) view.findViewById(R.id.mv_text_type);
        text = (EditText) view.findViewById(R.id.mv_edit_value);

        increase.setOnClickListener(this);
        decrease.setOnClickListener(this);

        title.setText(types[measureType]);
        // The watcher is added before the first setText, so construction already pushes value into
        // CaptureData through onTextChanged.
        text.addTextChangedListener(this);
        this.value = value;
        text.setText("" + value);
    }

    public LinearLayout getView(){
        return view;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        text.setText("" + value);
        updateMeta();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(increase)){
            value ++;
        } else if (view.equals(decrease)){
            // Decrease stops at 0; increase has no upper bound.
            value --;

            if (value < 0)
                value = 0;
        }
        // setText also fires onTextChanged, which parses the same number and calls updateMeta, so
        // the value is written twice.
        text.setText("" + value);
        updateMeta();
    }

    private void updateMeta(){
        CaptureData d = CameraData.getCapData();
        switch(type){
            case 0:
                d.setPatient(value, drs);
                break;
            case 1:
                d.setSite(value, drs);
                break;
            case 2:
                d.setMeasurement(value, drs);
                break;
        }
    }

    public void setEnabled(boolean enabled){
        decrease.setEnabled(enabled);
        text.setEnabled(enabled);
        increase.setEnabled(enabled);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Empty text leaves value unchanged, so clearing the field keeps the last number.
        if (charSequence.length() > 0) {
            value = Integer.parseInt(charSequence.toString());
            updateMeta();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
