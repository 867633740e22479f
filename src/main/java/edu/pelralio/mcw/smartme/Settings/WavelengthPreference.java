package edu.pelralio.mcw.smartme.Settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

// SKELETON (issue 5)
public class WavelengthPreference extends DialogPreference {
    public WavelengthPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onClicked() {
    }
}
